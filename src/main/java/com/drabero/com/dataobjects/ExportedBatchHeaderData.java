package com.drabero.com.dataobjects;

/**
 * Plain holder. mData stays null and the counts stay 0 until a caller sets them.
 */
public class ExportedBatchHeaderData {
	public byte[] mData;
	public int mProcssed;
	public int mTotal;

}
