package com.drabero.com.dataobjects;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DirEntryData {
	
	public final static int STATE_UNKNOWN = -1;
	public final static int STATE_VIRGIN = 0; 
	public final static int STATE_BLOCKED = 1; 
	public final static int STATE_NORMAL = 2;
	public final static int STATE_EMPTY = 3;
	public short mOID;
	public byte mType;
	public byte mPType;
	public boolean mHasVG;
	public boolean mIINFlag;
	/**
	 * No constructor here sets mState, so it stays 0 (STATE_VIRGIN) until assigned.
	 */
	public int mState;
	public int mExpDate;

	public DirEntryData(){
		mOID=0;
		mType=0;
		mPType=0;
		mHasVG=false;
		mIINFlag=false;
		mExpDate=0;
	}
	
	/**
	 * A null expD stores 0. The IIN flag always starts cleared.
	 */
	public DirEntryData(short oID, byte type, byte pType, boolean hasVG, Date expD) {
		mOID = oID;
		mType = type;
		mPType = pType;
		mHasVG = hasVG;
		mIINFlag = false;
		if (expD==null){
			mExpDate=0;
		}else{
			mExpDate = BF_TIMESTAMP.ITSO_BFTimeToDate(expD);
		}
	}

	public DirEntryData(short[] data) {
		this(data,0);
	}
	
	/**
	 * Four shorts: OID; type in the high byte with PType in the low byte (0x0102 gives 1 and 2);
	 * the VG flag high and the IIN flag low; the expiry read as unsigned 16 bits.
	 */
	public DirEntryData(short[] data, int startPos) {
		int i=startPos;
		mOID = data[i++];
		short t= data[i++];
		mType=(byte)(t>>8);
		mPType=(byte)(t&0xFF);
		t= data[i++];
		mHasVG=(t>>8)!=0;
		mIINFlag=(t&0xff)!=0;
		mExpDate=data[i++]&0xFFFF;
	}

	public void setIINFlag() {
		mIINFlag=true;
	}

	public short[] toNative() {
		int i=0;
		short[] returned=new short[4];
		returned[i++]=mOID;
		returned[i++]=(short)((mType<<8)|(mPType&0xFF));
		// VG sets 0x100 and IIN ORs in 1, so with both set the word is 0x101. The index moves on
		// only after both.
		if (mHasVG) returned[i]=0x100;
		if (mIINFlag) returned[i]|=1;
		i++;
		// Only the low 16 bits of mExpDate are kept.
		returned[i++]=(short)(mExpDate&0xFFFF);
		return returned;
	}
	/**
	 * return array of shorts big enough to hold the native entry data
	 */
	public static short[] getShorts() {
		return new short[4];
	}
	/**
	 * parse data returned from Native call
	 * 
	 */
	public void parseNative(short[] data) {
		// Same layout as the array constructor, but it always starts at index 0.
		int i=0;
		mOID = data[i++];
		short t= data[i++];
		mType=(byte)(t>>8);
		mPType=(byte)(t&0xFF);
		t= data[i++];
		mHasVG=(t>>8)!=0;
		mIINFlag=(t&0xff)!=0;
		mExpDate=data[i++]&0xFFFF;
	}

	public String dump() {
		return 
			String.format("OID = %d (%x)\n",mOID,mOID)+
			String.format("TYP = %d \n",mType)+
			String.format("PTYP = %d \n",mPType)+
			String.format("HAS VG = %d\n",mHasVG?1:0)+
			String.format("IIN FLAG = %d\n",mIINFlag?1:0)+
			String.format("EXP DATE = %d (%x)\n",mExpDate,mExpDate)+
			(new SimpleDateFormat("dd-MMM-yyyy")).format(BF_TIMESTAMP.ITSO_DateToBFTime(mExpDate));
		
	}

	public Date getExpDate() {
		return BF_TIMESTAMP.ITSO_DateToBFTime(mExpDate);
	}
	
}
