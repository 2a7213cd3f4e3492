/*
 * Ack and nack items unpacked from one class-0 message by processCls0MsgEx.
 */
package com.drabero.com.houskeeping;

public class Cls0Result {

	public Ack1Item[] mAcks;
	public Nack1Item[] mNacks;
	
	public Cls0Result(){
		
	}
}
