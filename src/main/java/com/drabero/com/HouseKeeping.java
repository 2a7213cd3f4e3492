/*
 * Declares the native entry points for housekeeping work: message file processing, hotlist and
 * action list searches, SAM import and acknowledgement handling, and session closing. Nothing here
 * loads a library, so the library holding these methods must be loaded before the first call, or
 * the JVM throws UnsatisfiedLinkError. The long values returned by fastImportSAMHandle and
 * ParseAction1ItsoData have the same type as the long session and handle parameters that most
 * other methods take first. Array parameters give the native side buffers that it can fill
 * alongside the int result.
 */
package com.drabero.com;

import com.drabero.com.houskeeping.Ack1Item;

public class HouseKeeping {


public static native int parseClass0MsgFile(long sesh, String fileName, int[] retSecurity);

public static native int processClass0Msg(long sesh, String msg, int[] retSecurity);

public static native int processClass2MsgFile(long sesh, String fileName, int[] retSecurity, String aesKey);

public static native int processClass3MsgFile(long sesh, String fileName);

public native static int searchHotactionListsGivenShell(
		long pReferredShellHandle, 
		int ShellList,
		byte shellStatus,
		byte MinListStatus,
		short ShellDirVersion,
		int listType,
		byte Field9_INVERTE
		);


public native static int searchHotactionListsIPERelatedUnkShell(
		long pReferredShellHandle, 
		 int ShellList,
		byte Field7_b,
		int iperel,
		int aValue);


public static native byte[] getActionlistItem
	(long pReferredShellHandle, 
		 int aItemIndex, 
		 int[] iperel,
		 long[] aACKLine
		 );

/**
 * Takes the same shell handle that searchHotactionListsGivenShell and getActionlistItem take.
 */
public static native void releaseFoundHotactionLists(long shellHandle, int shellId);

public static native int getHotlistItem(long shellHandle, int aItemIndex, long[] aHLHandle);

public native static long fastImportSAMHandle(long sesh, String samFile, String domainKey);

public native static int getSAMIRN(long sesh, byte[] irn);

public native static int getSAMSeqNumber(long sesh, int[] seq);

public native static int getAckAndNackLen(long sesh);

public native static int getAckAndNack(long sesh, byte[] ack);

public native static void processHousekeepingAckAndNack(long sesh);

public native static int getAck1Item(long sesh, int ind, Ack1Item item);

public native static int getNack1Item(long sesh, int ind, long[] lErrorHandle, byte[] bLine);

public native static int isSAMConnected(long nHandle);

public native static int GetAction1ItsoData(long sesh, long hturn, byte[] itemBytes);

public native static long ParseAction1ItsoData(long shandle, byte[] ITSOData, short[] pnActionCode);

public native static int markActionItemAsApplied(long sesh, int itemIndex);

public static native void CloseSession(long sesh);

public native static void getLastHousekeepingError(long tnHandle, int[] error);


public native static int SAMCreateBatchHeader(long tnHandle, byte[] files);
	
}
