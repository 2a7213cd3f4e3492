/*
 * Unpacks one added entry from a flat long array filled natively: two dates, then the directory
 * entry shorts, then an instance ID.
 */
package com.drabero.com.houskeeping;

import com.drabero.com.dataobjects.BF_TIMESTAMP;
import com.drabero.com.dataobjects.DirEntryData;
import com.drabero.com.dataobjects.IpeInstanceID;

import java.util.Date;

public class Action15AddData {

	public DirEntryData DirEntry;
	public IpeInstanceID InstID;
	public Date mStartData;
	public Date mEndDate;
	
	public Action15AddData(){
		
	}
	
	
	public static long[] getNativeArray(){
		// Two date slots come first, then one slot per DirEntryData short, then the IpeInstanceID
		// longs.
		int lenght = 2 + DirEntryData.getShorts().length + IpeInstanceID.getLongs().length;
		return new long[lenght];
	}
	
	public static Action15AddData fromNativeArray(long[] vals){
		
		Action15AddData res = new Action15AddData();
		// A zero first slot leaves both dates null, and the second slot is read only when the
		// first is non-zero.
		if(vals[0] !=0){
			res.mStartData = BF_TIMESTAMP.ITSO_DateToBFTime((int)vals[0]);
			res.mEndDate = BF_TIMESTAMP.ITSO_DateToBFTime((int)vals[1]);
		}
		short[] tmpAry = DirEntryData.getShorts();
		int i = 0;
		for(; i < tmpAry.length; i++){
			tmpAry[i] = (short)vals[i+2];
		}
		
		res.DirEntry = new DirEntryData(tmpAry);
		
		// i ends at the shorts count, so the instance ID starts at index count + 2.
		res.InstID = new IpeInstanceID(vals, i + 2);
		
		return res;
	}
	
}
