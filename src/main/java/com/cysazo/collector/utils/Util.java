package com.cysazo.collector.utils;

import android.content.Context;

import com.drabero.com.FilesUtils;
import com.drabero.com.Utils;

import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * Returns the text of an asset, line by line.
     */
    public static String getAssetFile(String fileName, Context context) throws IOException {
        return Utils.GetAppFile(context, fileName);
    }

    /**
     * Reads the stream to its end and closes it; keepLines keeps a line break after each line.
     */
    public static String getTxtFileByLine(InputStream stream, boolean keepLines) throws IOException {
        return FilesUtils.readStream(stream, keepLines);
    }
}
