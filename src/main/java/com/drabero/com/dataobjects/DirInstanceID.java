package com.drabero.com.dataobjects;

public class DirInstanceID {
	public short KID;
	public short INS;
	public long ISAMID;

	/**
	 * Expects KID, INS and ISAMID at indices 0 to 2, as sized by getLongs().
	 */
	public DirInstanceID(long[] data) {
		this.KID = (short)data[0];
		this.INS = (short)data[1];
		this.ISAMID = data[2];
	}

	public static long[] getLongs() {
		return new long[3];
	}
}
