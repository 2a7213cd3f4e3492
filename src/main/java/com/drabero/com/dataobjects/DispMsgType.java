package com.drabero.com.dataobjects;

public enum DispMsgType {
	UserDefined("UserDefined",100),d2cTransMsg("d2cTransMsg",1),d2cClass2("d2cClass2",2),d2cClass2Ack("d2cClass2Ack",3),d2cClass3Ack("d2cClass3Ack",4),c2dClass0("c2dClass0",5),c2dClass2("c2dClass2",6),c2dClass3("c2dClass3",7),
	HOPS2DeviceMessage("HOPS2DeviceMessage",8),LogMessage("LogMessage",9),UpdateSecurityCredentials("UpdateSecurityCredentials",10),DispatcherStoredMessage("DispatcherStoredMessage",11),
	TerminalStoredMessage("TerminalStoredMessage",12),TerminalStorageProblem("TerminalStorageProblem",13),ITSORelatedProblem("ITSORelatedProblem",14),ITSOProcessedClass0("ITSOProcessedClass0",15),
	ITSOProcessingClass0Error("ITSOProcessingClass0Error",16),NewDeviceDetected("NewDeviceDetected",17),UpdateISAM("UpdateISAM",18),EMVMessage("EMVMessage",19), 
	ServiceMessage("ServiceMessage",20),ZippedBtach("ZippedBtach",21), PAX_TEST_MSG("PAX_TEST_MSG",22),
	/**
	 * Zipped codes are 30 plus the base code (35, 36, 37). ZippedHopsMsg and the bases must be
	 * declared before these, or their mVal is read too early.
	 */
	ZippedHopsMsg("ZippedHopsMsg",30),ZIP_c2dClass0("ZIP_c2dClass0",ZippedHopsMsg.mVal+c2dClass0.mVal),ZIP_c2dClass2("ZIP_c2dClass2",ZippedHopsMsg.mVal+c2dClass2.mVal),ZIP_c2dClass3("ZIP_c2dClass3",ZippedHopsMsg.mVal+c2dClass3.mVal),
	/**
	 * Uploaded codes are 40 plus the base code: 45, 46 and 47.
	 */
	UploadedHopsMsg("UploadedHopsMsg",40),UP_c2dClass0("UP_c2dClass0",UploadedHopsMsg.mVal+c2dClass0.mVal),UP_c2dClass2("UP_c2dClass2",UploadedHopsMsg.mVal+c2dClass2.mVal),UP_c2dClass3("UP_c2dClass3",UploadedHopsMsg.mVal+c2dClass3.mVal),
	;

	private int mVal;
	private String mName;
	private DispMsgType(String name,int val){
		mName=name;
		mVal=val;
	}
	/**
	 * The wire code, which differs from ordinal(). UserDefined is 100.
	 */
	public int getValue(){
		return mVal;
	}
	public String getName(){
		return mName;
	}
}
