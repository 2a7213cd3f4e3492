/*
 * Numeric list types passed to the native search and release calls.
 */
package com.drabero.com.houskeeping;

public enum ListType {
	eHotlistItem (1),
	eActionlistItem (2);

	private int mVal;

	ListType(int val){
		mVal = val;
	}

	public int getValue(){
		return mVal;
	}
}
