package com.drabero.com.dataobjects;

/**
 * bRouteCode is preallocated to 5 bytes. The other fields start at 0.
 */
public class TL2TransParams {

	public byte bValidyCode;
	public byte bTodayCode;
	public byte bRouteCode[]=new byte[5];
	public short m_NowFlags;

}
