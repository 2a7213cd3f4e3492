package com.drabero.com.dataobjects;

public class IpeInstanceID {
	
	public short KID;
	public short INS;
	public long ISAMID;
	public long ISAMS;

	public IpeInstanceID(long[] data) {
		this(data,0);
		
	}
	/**
	 * Reads four values from offset: KID, INS, ISAMID, ISAMS.
	 */
	public IpeInstanceID(long[] data, int offset) {
		int idx=offset;
		this.KID = (short)data[idx++];
		this.INS = (short)data[idx++];
		this.ISAMID = data[idx++];
		this.ISAMS = data[idx++];
		
	}
	/**
	 * The parameter type makes this an overload of Object.equals, so HashMap and List.contains
	 * still compare by identity.
	 */
	public boolean equals(IpeInstanceID id2){
		if (id2==null) return false; 
		if (KID!=id2.KID) return false;
		if (INS!=id2.INS) return false;
		if (ISAMID!=id2.ISAMID) return false;
		if (ISAMS!=id2.ISAMS) return false;
		return true;
		
	}
	public static long[] getLongs() {
		return new long[4];
	}

}
