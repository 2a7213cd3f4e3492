/*
 * Pairs the class-3 native return code with the result XML it produced.
 */
package com.drabero.com.houskeeping;

public class Class3Result {

	public int mResult;
	public String mResultXML;
	
	public Class3Result(int res, String resXML){
		mResult = res;
		mResultXML = resXML;
	}
}
