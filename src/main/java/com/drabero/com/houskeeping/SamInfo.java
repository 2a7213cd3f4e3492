/*
 * Node identifier string and OID returned together by HK2.getSamInfo.
 */
package com.drabero.com.houskeeping;

public class SamInfo{
	public String mNodeID;
	public int mOID;
}
