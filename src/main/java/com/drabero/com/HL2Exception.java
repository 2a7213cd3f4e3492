/*
 * Checked exception that carries a numeric code and an optional group, which stays 0 when the
 * one-argument constructor is used.
 */
package com.drabero.com;

public class HL2Exception extends Exception {
	int mCode;
	int mGroup;
	
	public HL2Exception(int aCode)
	{
		super();
		mCode = aCode;	
	}

	public HL2Exception(int aGroup, int aCode)
	{
		super();
		mCode = aCode;	
		mGroup = aGroup;	
	}

	public int getHL2Code()
	{
		return mCode;
	}
	
	public int getGroup()
	{
		return mGroup;
	}
}
