package com.drabero.com.dataobjects;

/**
 * Plain holder. All three ints start at 0.
 */
public class NodeIDSettings {
	public int mHopsOID;
	public int mHopsSerial;
	public int mHopsIIN;
}
