package com.drabero.com.dataobjects;

/**
 * Two byte values, both 0 until set.
 */
public class RevertVGResult {
	public byte mPassesAfter;
	public byte mPassesBefore;
}
