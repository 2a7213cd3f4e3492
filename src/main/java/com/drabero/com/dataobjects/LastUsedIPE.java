package com.drabero.com.dataobjects;

import java.util.Date;

/**
 * mLastTransDTS is null until set. The other fields start at 0.
 */
public class LastUsedIPE {

	public byte DirEntryNumber;
	public short PassBackValue;
	public Date mLastTransDTS;
}
