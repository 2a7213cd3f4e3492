/*
 * Helpers for hex conversion, the app's storage folder, and reading streams or asset files as
 * text.
 */
package com.drabero.com;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

	/**
	 * Each output byte comes from two characters, so an odd trailing character is dropped: "ABC"
	 * gives one byte, 0xAB. Non-hex pairs throw NumberFormatException.
	 */
	public static byte[] fromHexString(String s) {
	    int len = s.length()/2;
	    byte[] data = new byte[len];
	    for (int i = 0; i < len; i++) {
	        data[i] = (byte)
	        Integer.parseInt(s.substring(i*2, i*2 + 2), 16);
	    }
	    return data;
	}
	
	public static String toHexString(byte[] data) 
	{
		StringBuilder res = new StringBuilder();
		for(byte value : data) {
		    res.append(String.format("%02x", value & 0xFF));
		}
		
		return res.toString().toUpperCase();	
	}	

	/**
	 * Converts aCount bytes starting at offset, so the range must lie inside data.
	 */
	public static String toHexString(byte[] data, int offset, int aCount) 
	{
		StringBuilder res = new StringBuilder();
		for(int i=0;i<aCount;i++) {
		    res.append(String.format("%02x", data[offset+i] & 0xFF));
		}
		
		return res.toString().toUpperCase();	
	}

	public static File getAppFolder() {
		File dir;
		// Tries mkdir, then mkdirs if the folder is still missing. It returns the File even if
		// neither call created it.
		dir = new File(Environment.getExternalStorageDirectory(), "UC_DIR");
		if(!dir.exists())
			dir.mkdir();
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * Lines are joined without separators, so "a\nb" reads back as "ab". The stream is closed even
	 * when reading fails.
	 */
	public static String readStream(InputStream stream) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
		StringBuilder result = new StringBuilder();
		String line = "";
		try {
			while((line = rd.readLine()) != null)
				result.append(line);
		} finally {
			stream.close();
		}
		return result.toString();
	}


	/**
	 * Opens the named asset from the app's resources and passes the stream to
	 * FilesUtils.readStream.
	 */
	public static String GetAppFile(Context ctx, String fname) throws IOException {
		Resources res = ctx.getResources();
		InputStream stream = res.getAssets().open(fname);
		return FilesUtils.readStream(stream, true);
	}
}
