/*
 * Sector update record built from JSON fields. dump formats it for the debug log.
 */
package com.drabero.com;

import org.json.JSONObject;

public class SectorDataEx2 {

	public short mDataOffset;   
	//Offset to data
	public short mSectorNumber;     //Sector number, parsed from hex
	public byte[] SectorData;
	public byte[] SectorKey;
	/**
	 * The sector number is read as hex, so "1A" becomes 26, and text that is not hex throws
	 * NumberFormatException. mDataOffset becomes 0 when that field is absent.
	 */
	public static SectorDataEx2 fromJSON(JSONObject aItem) {
		SectorDataEx2 res = new SectorDataEx2();
		res.mDataOffset = (short)aItem.optInt("mDataOffset");
		res.mSectorNumber = (short)Integer.parseInt(aItem.optString("mSectorNumber"), 16);
		res.SectorData = Utils.fromHexString(aItem.optString("SectorData"));
		res.SectorKey = Utils.fromHexString(aItem.optString("SectorKey"));
		return res;
	}
	public String dump()
	{
		return 
				"\nDataOffset = " + mDataOffset +
				"\nmSectorNumber = " + mSectorNumber +
				"\nSectorDat = " + Utils.toHexString(SectorData) +
				"\nSectorKey = " + Utils.toHexString(SectorKey);
	}

		
}
