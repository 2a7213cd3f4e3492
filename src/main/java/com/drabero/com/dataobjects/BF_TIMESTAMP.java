package com.drabero.com.dataobjects;

import com.drabero.com.HL2;

import java.util.Calendar;
import java.util.Date;

public class BF_TIMESTAMP {
	public byte dd;
	public byte mm;
	public short yyyy;
	public byte HH;
	public byte MM;
	public byte SS;
	
	public BF_TIMESTAMP(){
	
	}
	
	/**
	 * tsdata must hold at least six values in the order dd, mm, yyyy, HH, MM, SS, the same order
	 * toNativeData() produces.
	 */
	public BF_TIMESTAMP(short[] tsdata){
		this.dd=(byte) tsdata[0];
		this.mm=(byte)tsdata[1];
		this.yyyy=tsdata[2];
		this.HH=(byte)tsdata[3];
		this.MM=(byte)tsdata[4];
		this.SS=(byte)tsdata[5];
	}
	
	public short[] toNativeData(){
		return new short[]{dd,mm,yyyy,HH,MM,SS};
	}

	/**
	 * Uses the default time zone, and keeps the current milliseconds because MILLISECOND is never
	 * set here. mm is 1-based, hence the -1.
	 */
	public Date toJavaDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, dd);
		cal.set(Calendar.MONTH, mm-1);
		cal.set(Calendar.YEAR, yyyy);
		cal.set(Calendar.HOUR_OF_DAY, HH);
		cal.set(Calendar.MINUTE, MM);
		cal.set(Calendar.SECOND, SS);
		return cal.getTime();
	}

	
	/**
	 * Sends the fields to HL2.ITSO_BFTimeToDateN and returns its int result.
	 */
	static public int ITSO_BFTimeToDate(Date d){
		BF_TIMESTAMP ts=new BF_TIMESTAMP(d);
		return HL2.ITSO_BFTimeToDateN(ts.toNativeData());
	}
	
	static public Date ITSO_DateToBFTime(int ITSO_DateTime){
		short[] tsdata= HL2.ITSO_DateToBFTimeN(ITSO_DateTime);
		BF_TIMESTAMP ts=new BF_TIMESTAMP(tsdata);
		return ts.toJavaDate();
	}
	/**
	 * Goes through a Date, so the result has the same fields a Date would give back.
	 */
	static public BF_TIMESTAMP fromItsoDate(int ITSO_DateTime){
		return new BF_TIMESTAMP(ITSO_DateToBFTime(ITSO_DateTime));
	}

	public BF_TIMESTAMP(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		this.dd=(byte)cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are 0-based, so +1 keeps mm in 1..12 to match toJavaDate().
		this.mm=(byte)(cal.get(Calendar.MONTH)+1);
		this.yyyy=(short)cal.get(Calendar.YEAR);
		this.HH=(byte)cal.get(Calendar.HOUR_OF_DAY);
		this.MM=(byte)cal.get(Calendar.MINUTE);
		this.SS=(byte)cal.get(Calendar.SECOND);
	}
	
	/**
	 * Midnight, 1 Jan 1997, in local time, with milliseconds cleared.
	 */
	static public Date getITSOStartDate(){
			Calendar cal = Calendar.getInstance();
			
			//Calendar.MONTH =0  == Jan!
			cal.set(1997, 0, 1, 0,0,0);
			cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	static public int ITSO_BFTimeToDTS(Date d){
		BF_TIMESTAMP ts=new BF_TIMESTAMP(d);
		return HL2.ITSO_BFTimeToDTSN(ts.toNativeData());
	}
	static public Date ITSO_DTSToBFTime(int dts){
		short[] tsdata= HL2.ITSO_DTSToBFTimeN(dts);
		BF_TIMESTAMP ts=new BF_TIMESTAMP(tsdata);
		return ts.toJavaDate();
	}
}
