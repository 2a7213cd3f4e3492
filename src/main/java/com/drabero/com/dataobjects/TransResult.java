package com.drabero.com.dataobjects;

public class TransResult {
	public String mMsgXML;
	public BatchHeader mBatchHeader;
	
	public TransResult(String xml, long[] vals) {
		this.mMsgXML=xml;
		this.mBatchHeader= new BatchHeader(vals);
	}

	/**
	 * Parts are joined with no separator: millis 1000, HeaderID 7 and StartSeq 12 give
	 * "1000712.xml".
	 */
	public String getFileName() {
		return 	
		""+System.currentTimeMillis()+
		mBatchHeader.HeaderID+
		mBatchHeader.StartSeq+
		".xml";
				
	}
}
