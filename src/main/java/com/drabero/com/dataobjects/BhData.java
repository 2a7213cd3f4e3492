package com.drabero.com.dataobjects;

public class BhData {
    public int StartSeq;
    public int EndSeq;
    public int Count;
    public int HeaderID;
    public int IsamID;
    public byte bState;
    
    public static long[] getLongs(){
		return new long[6];
	}
    public BhData(long[] nativeData){
    	this(nativeData,0);
    }
    /**
     * The order differs from BatchHeader: StartSeq, EndSeq, Count, HeaderID, IsamID, bState. The
     * casts keep only the low bits.
     */
    public BhData(long[] nativeData,int startpos){
    	int i=startpos;
    	
    	this.StartSeq=(int)nativeData[i++];
		this.EndSeq=(int)nativeData[i++];
		this.Count=(int)nativeData[i++];
		this.HeaderID=(int)nativeData[i++];
		this.IsamID=(int)nativeData[i++];
		this.bState=(byte)nativeData[i++];
	}
}
