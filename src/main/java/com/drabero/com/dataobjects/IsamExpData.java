package com.drabero.com.dataobjects;

import java.util.Date;

/**
 * mExpDate is null until it is set.
 */
public class IsamExpData {
	public Date mExpDate;
	public short mMaxDate;
}
