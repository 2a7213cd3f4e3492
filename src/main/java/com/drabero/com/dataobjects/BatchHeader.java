package com.drabero.com.dataobjects;

public class BatchHeader {
	public long HeaderID, Count, StartSeq, EndSeq, IsamID;
	
	public BatchHeader(long[] data){
		this(data,0);
	}
	/**
	 * Reads five values from startpos in the order HeaderID, Count, StartSeq, EndSeq, IsamID.
	 */
	public BatchHeader(long[] data,int startpos ){
		int i=startpos;
		this.HeaderID=data[i++];
		this.Count=data[i++];
		this.StartSeq=data[i++];
		this.EndSeq=data[i++];
		this.IsamID=data[i++];
	}
	/**
	 * Sized for the five fields read above.
	 */
	public static long[] getLongs(){
		return new long[5];
	}
}
