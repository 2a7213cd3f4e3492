package com.drabero.com.dataobjects;

public class ShellData {
	public  short ShellFormatRevision;
	public  int IIN;
	public  int OID;
	public  long ISSN;
	public  int CHD;
	public  int FVC;
	public  int KSC;
	public  int KVC;
	public  int RFU;
	public  int B;
	public  int S;
	public  int E;
	public  int SCTL;
	public  int SECRC;
	public  BF_TIMESTAMP EXP;
	public byte MCRN[];
	
	public boolean isFullITSOShell;
	/**
	 * shdat[0] > 0 marks a full shell, and 15 fields follow, with the ITSO expiry date last. MCRN
	 * is stored as passed in.
	 */
	public ShellData(long[] shdat,byte[] MCRN) {
		int i=0;
		this.isFullITSOShell = shdat[i++]>0;
		this.ShellFormatRevision = (short)shdat[i++];
		this.IIN = (int)shdat[i++];
		this.OID = (int)shdat[i++];
		this.ISSN = shdat[i++];
		this.CHD = (int)shdat[i++];
		this.FVC = (int)shdat[i++];
		this.KSC = (int)shdat[i++];
		this.KVC = (int)shdat[i++];
		this.RFU = (int)shdat[i++];
		this.B = (int)shdat[i++];
		this.S = (int)shdat[i++];
		this.E = (int)shdat[i++];
		this.SCTL = (int)shdat[i++];
		this.SECRC = (int)shdat[i++];
		this.EXP = BF_TIMESTAMP.fromItsoDate((int)shdat[i++]);
		this.MCRN = MCRN;
	}
	/**
	 * One flag slot plus the 15 fields.
	 */
	public static long[] getLongs(){
		return new long[1+15];
	}
}
