/*
 * Native functions that create, read, set and free handle-based string data.
 */
package com.drabero.com;

public class StrDataHandle {
	public native static long STRDATA_Create(String nPrefill);
	public native static String STRDATA_GetDataPtr(long nHandle);
	public native static int STRDATA_Set(long nHandle, String nData);
	public native static int STRDATA_Free(long nHandle); 
}
