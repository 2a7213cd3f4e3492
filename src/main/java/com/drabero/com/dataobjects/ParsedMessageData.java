package com.drabero.com.dataobjects;

import java.util.Date;

public class ParsedMessageData {
	public int MsgCode;
	public Date MsgDTS;
	
	static public class FrameIpeData{
		public long IIN;
		public int OID;
		public byte TYP;
		public byte PTYP;
	}
	static public class FrameCommonParmaters{
		public byte RecordFormatRevision;
		public Date TransactionDateTime;
		public int TransactionInformation;
		public byte[] StaffID;
		public byte SupplementalInformation;
		public byte FormatVersionCode;
		public byte KeyStrategyVersion;
		public byte KeyVersion;
		public FrameIpeData IpeID;
		public byte Shell_IterationNumber;
	}

	
	public FrameCommonParmaters CommonParams;

	/**
	 * Fifteen slots, one for each value the constructor reads.
	 */
	public static long[] getLongs(){
		return new long[15];
	}
	
	/**
	 * The order is fixed and NativeData needs at least 15 values. Both date slots go through HL2's
	 * DTS conversion.
	 */
	public  ParsedMessageData(long[] NativeData) {
		int i=0;

		this.MsgCode=(int)NativeData[i++];
		this.MsgDTS = BF_TIMESTAMP.ITSO_DTSToBFTime((int)NativeData[i++]);
		this.CommonParams= new FrameCommonParmaters();
		this.CommonParams.RecordFormatRevision=(byte)NativeData[i++];
		
		this.CommonParams.TransactionDateTime = BF_TIMESTAMP.ITSO_DTSToBFTime((int)NativeData[i++]);
		
		this.CommonParams.TransactionInformation = (int)NativeData[i++];

		// staff ID is packed big-endian into one value
		this.CommonParams.StaffID = new byte[4];
		// Only the low 32 bits are used: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
		long staffint= NativeData[i++];
		this.CommonParams.StaffID[0] = (byte)(staffint>>24);
		this.CommonParams.StaffID[1] = (byte)(staffint>>16);
		this.CommonParams.StaffID[2] = (byte)(staffint>>8);
		this.CommonParams.StaffID[3] = (byte)(staffint);
		
		this.CommonParams.SupplementalInformation=(byte)NativeData[i++];
		this.CommonParams.FormatVersionCode=(byte)NativeData[i++];
		this.CommonParams.KeyStrategyVersion=(byte)NativeData[i++];
		this.CommonParams.KeyVersion=(byte)NativeData[i++];
		this.CommonParams.IpeID=new FrameIpeData();
		this.CommonParams.IpeID.IIN=(int)NativeData[i++];
		this.CommonParams.IpeID.OID=(int)NativeData[i++];
		this.CommonParams.IpeID.TYP=(byte)NativeData[i++];
		this.CommonParams.IpeID.PTYP=(byte)NativeData[i++];
		this.CommonParams.Shell_IterationNumber=(byte)NativeData[i++];
		
	}
}
