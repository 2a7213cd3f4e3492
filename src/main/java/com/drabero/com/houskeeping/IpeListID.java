/*
 * List-entry identity read from six consecutive longs, each narrowed to its field type.
 */
package com.drabero.com.houskeeping;

public class IpeListID {

	public short IPE_TYP;
	public short IPE_PTYP;
	public long IPE_ISAMID_Creator;
	public long IPE_ISAMSnumber_Creator;
	public short IPE_INPnumber;
	public int IPE_OID;

	/**
	 * Reads res[inx] through res[inx+5], so res needs at least inx + 6 entries.
	 */
	public IpeListID(long[] res, int inx){
		int i = inx;

		IPE_TYP = (short)res[i++];
		IPE_PTYP = (short)res[i++];
		IPE_ISAMID_Creator = res[i++];
		IPE_ISAMSnumber_Creator = res[i++];
		IPE_INPnumber = (short)res[i++];
		IPE_OID = (int)res[i++];

	}

	public static long[] getLongs(){
		return new long[6];
	}
}
