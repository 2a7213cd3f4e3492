/*
 * One negative acknowledgement: its sequence number and a one-byte reason code.
 */
package com.drabero.com.houskeeping;

public class Nack1Item {

	public byte mReason;
	public int mSeqNum;
		
	public Nack1Item(){
		
	}
}
