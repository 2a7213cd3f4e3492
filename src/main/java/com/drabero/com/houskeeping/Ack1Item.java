/*
 * Holds one acknowledgement, a sequence number plus delete-parameter bytes, that toBytes
 * serialises as one record of a batch header.
 */
package com.drabero.com.houskeeping;

import com.drabero.com.Utils;

public class Ack1Item {

	public int m_lSeqNum;
	public byte[] m_abDeleteParams = new byte[8];
	
	public Ack1Item(){
	}
	
	public String dump(){
		return "Batch# : " + m_lSeqNum + "\nDelete paramters : "+Utils.toHexString(m_abDeleteParams);
	}

	/**
	 * converts this to byte array;
	 * @return
	 */
	public byte[] toBytes(){
		// Packs the low 24 bits of m_lSeqNum big-endian and then appends m_abDeleteParams; e.g.
		// 0x012345 gives 01 23 45, so eight params make 11 bytes and bits above 24 are dropped.
		byte [] batch = new byte[3];
		batch[2] = (byte) (m_lSeqNum & 0xFF);
		batch[1] = (byte)((m_lSeqNum & 0xFF00) >> 8);
		batch[0] = (byte)((m_lSeqNum & 0xFF0000) >> 16);
		byte[] newAry = new byte[batch.length + m_abDeleteParams.length];
		System.arraycopy(batch, 0, newAry, 0, batch.length);
		System.arraycopy(m_abDeleteParams, 0, newAry, batch.length, m_abDeleteParams.length);
		return newAry;
	}
}
