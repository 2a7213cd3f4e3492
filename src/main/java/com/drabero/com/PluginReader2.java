/*
 * Adds error checking to PluginReader. Each overridden operation first runs the parent version,
 * then asks the reader for its last recorded error. If there is one, the operation throws it
 * instead of returning the result. An IOException passes through unchanged, and any other error is
 * wrapped in an IOException. checkError leaves the stored error in place, so clearing it goes
 * through clearLastError.
 */
package com.drabero.com;

import com.drabero.com.cardreaders.NFCCardReader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginReader2 extends PluginReader {
    public PluginReader2(NFCCardReader reader) {
        super(reader);
    }

    /**
     * Throws the reader's recorded error if there is one, otherwise does nothing.
     */
    public void checkError() throws IOException {
        Exception lastError = mReader.getLastError();
        if (lastError != null)
        {
            if (lastError instanceof IOException)
                throw (IOException) lastError;
            else
                throw new IOException(lastError);
        }
    }

    @Override
    public JSONObject dumpCard() throws IOException, JSONException {
        JSONObject res = super.dumpCard();
        checkError();

        return res;
    }

    /**
     * Returns the same value as the parent, with no error check.
     */
    @Override
    public String getVersionName() {
        return super.getVersionName();
    }

    @Override
    public String readSector(int aSector) throws IOException{
        String res = super.readSector(aSector);
        checkError();
        return res;
    }

    @Override
    public JSONObject readSectors(int[] aSectorList) throws IOException, JSONException {
        JSONObject res = super.readSectors(aSectorList);
        checkError();
        return res;
    }

    @Override
    public JSONObject doHandshake2(String handshake1) throws IOException, JSONException {
        JSONObject res = super.doHandshake2(handshake1);
        checkError();
        return res;
    }

    @Override
    public void commitChanges(boolean hasDirChanges, short dirSectorToWrite, JSONObject dirChanges,
                              JSONArray sectors,
                              String sessionData) throws IOException, JSONException {
        super.commitChanges(hasDirChanges, dirSectorToWrite, dirChanges, sectors, sessionData);
        checkError();
    }

    @Override
    public JSONObject getCardData() throws Exception {
        JSONObject res = super.getCardData();
        checkError();
        return res;
    }

    /**
     * Both pass straight through to the reader, without checking or throwing.
     */
    public Exception getLastError() {
        return mReader.getLastError();
    }

    public void clearLastError()
    {
        mReader.clearError();
    }

    public boolean isCardRemovedError() {
        return mReader.isCardRemovedError();
    }
}
