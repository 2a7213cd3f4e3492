/*
 * Bundle of directory and sector updates passed to commitChanges.
 */
package com.drabero.com;

public class RemoteChanges {
	public boolean mHasDirChanges;
	public short UpdateDirSector;
	public SectorDataEx2 pDirChanges;
	public SectorDataEx2[] pUpdatedSectors;
	public byte [] SessionExtraData;	
}
