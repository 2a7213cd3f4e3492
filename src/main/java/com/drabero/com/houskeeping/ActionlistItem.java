/*
 * One action-list entry: the action bytes and the list identity from the native store.
 */
package com.drabero.com.houskeeping;

public class ActionlistItem {

	public short ActionToTake;
	public byte[] mActionData;
	public IpeListID ipeID;

}
