package com.drabero.com.cardreaders;

import java.io.IOException;

public interface ITSOReader {
	public final static String TAG = "UK-BB-TEST";
	/**
	 * Reader kind codes, 1 to 9, one per reader kind; compare against getReaderType().
	 */
	public final static int ANDROID_NFC = 1;
	public final static int WIZ_NATIVE = 2;
	public final static int WIZ_JAVA = 3;
	public final static int PDION1 = 4;
	public final static int PDION2 = 5;
	public final static int PAX_INTERNAL = 6;
	public final static int PAX_EXTERNAL = 7;
	public final static int GEMTAG_ON_PAX = 8;
	public final static int BLE_READER = 9;

	public boolean isCardRemovedError();
	
	public int open() throws IOException;
	public int close() throws IOException;
	
	// Check for A card
	public byte[] checkForCard();
	public byte[] checkForCardB();
	
	// Desfire support
	public byte[] sendAPDU(byte[] cmd);
	public byte[] DF_SendNativeCMD(byte[] cmd);
	
	public int haltCard();
	
	// Mifare UL support
	public byte[] readULPage(int page);
	public byte[] writeULPage(int page, byte[] data);
	
	
	public int getReaderType();
	/**
	 * Returns the last stored exception, so callers can check it after a call that returns null or
	 * an error code.
	 */
	public Exception getLastError();
	public byte[] checkForCardInternal() throws IOException;
}
