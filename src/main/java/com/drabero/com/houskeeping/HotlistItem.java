/*
 * Hot-list entry decoded from a flat long array filled by the native getHotlistItem call.
 */
package com.drabero.com.houskeeping;

public class HotlistItem {
	
	public short	usHotListID;	//  HOTLIST 
	public short	usHotOID;		//  OID of creator
	public short	usOrgHotList;	//  Hotlist on which this entry was originally received 
	public short	HotType;
	public short	HotAction;
	public short	DispositionType;
	public IpeListID ipeID;
	
	
	public static long[] getLongs(){
		return new long[6 + IpeListID.getLongs().length];
	}
	
	public HotlistItem(long[] res){
		usHotListID = (short)res[0];
		usHotOID = (short)res[1];
		usOrgHotList = (short)res[2];
		HotType = (short)res[3];
		HotAction = (short)res[4];
		DispositionType = (short)res[5];
		// Slot 6 equal to 0xFF leaves ipeID null; otherwise slots 6 to 11 form the IpeListID.
		if(res[6] != 0xFF){
			ipeID = new IpeListID(res, 6);
		}
	}
	
}
