/*
 * Adapts an NFCCardReader to string and JSON inputs and outputs. Hex strings become bytes and are
 * passed to the reader, and sector bytes come back as uppercase hex. commitChanges parses JSON
 * into a RemoteChanges and checks it before handing it to the reader. Debug text builds up in the
 * reader's mDbg, and getDump reads it back.
 */
package com.drabero.com;

import com.drabero.com.cardreaders.NFCCardReader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginReader {
    NFCCardReader mReader;

    public PluginReader(NFCCardReader aReader){
        mReader = aReader;
    }

    public JSONObject dumpCard() throws IOException, JSONException {
        return mReader.dumpCard();
    }

    public String readSector(int aSector) throws IOException{
        // Masks to 16 bits before the short cast, so 70000 (0x11170) becomes sector 0x1170, which
        // is 4464.
        byte[] sector = mReader.readSector((short )(aSector&0xFFFF));
        return Utils.toHexString(sector);
    }

    public JSONObject readSectors(int[] aSectorList) throws IOException, JSONException {
        JSONObject result = new JSONObject();

        // Sector hex strings are joined in list order with single spaces. An empty list gives an
        // empty string.
        String res = "";
        for (int i=0;i<aSectorList.length;i++) {
            short sectorNum = (short)(aSectorList[i] & 0xFFFF);
            byte[] sectorData = mReader.readSector(sectorNum);
            if (i > 0)
                res += " ";

            res += Utils.toHexString(sectorData);
        }

        result.put("SectorsData", res);
        return result;
    }

    public JSONObject doHandshake2(String handshake1) throws IOException, JSONException {
        byte[] handshake1Bytes = Utils.fromHexString(handshake1);
        return mReader.DoHandshake2(handshake1Bytes);
    }

    public void commitChanges(boolean hasDirChanges, short dirSectorToWrite, JSONObject dirChanges,
                              JSONArray sectors,
                              String sessionData) throws IOException, JSONException {
        // The debug text is added to mReader.mDbg only after every check passes, so a rejected
        // commit leaves no trace there.
        StringBuilder dbg =
                new StringBuilder()
                        .append("\nCommitChanges:")
                        .append("\nHasDirChanges = ")
                        .append(hasDirChanges)
                        .append("\ndirSectorToWrite = ")
                        .append((int) dirSectorToWrite)
                        .append("\ndirChanges = ")
                        .append(dirChanges.toString(1))
                        .append("\nsectors = ")
                        .append(sectors.toString(1));


        RemoteChanges changes = new RemoteChanges();
        changes.mHasDirChanges = hasDirChanges;
        changes.UpdateDirSector = dirSectorToWrite;
        changes.pDirChanges = SectorDataEx2.fromJSON(dirChanges);
        dbg.append("\n dir data = " + changes.pDirChanges.dump());
        changes.pUpdatedSectors = new SectorDataEx2[sectors.length()];
        // Directory data is required only when hasDirChanges is true. Each updated sector must
        // have non-empty data, or the IOException names the failing index.
        if (changes.mHasDirChanges && ((changes.pDirChanges.SectorData == null) || (changes.pDirChanges.SectorData.length == 0))) {
            dbg.append("empty dir detected");
            throw new IOException("empty dir!");
        }

        for (int i = 0; i < changes.pUpdatedSectors.length; i++)
        {
            changes.pUpdatedSectors[i] = SectorDataEx2.fromJSON(sectors.getJSONObject(i));
            dbg.append("\n i = " + i + changes.pUpdatedSectors[i].dump());
            if ((changes.pUpdatedSectors[i].SectorData == null) || (changes.pUpdatedSectors[i].SectorData.length == 0))
            {
                dbg.append("empty sector detected");
                throw new IOException("empty sector " + i);

            }
        }

        mReader.mDbg.append(dbg.toString());
        // The session data is parsed only after validation, right before the reader commits.
        changes.SessionExtraData = Utils.fromHexString(sessionData);
        mReader.commitChanges(changes);
    }

    public JSONObject getCardData() throws Exception {
        // The card is connected before its data is read.
        mReader.connectCard();
        return mReader.getCard();
    }

    public String getDump() {
        String res = "";
        // Returns null if reading the debug buffer throws.
        try {
            res = mReader.mDbg.toString();
        }
        catch(Exception e)
        {
            res = null;
        }
        return res;
    }

    public String getVersionName() {
        return "TEST";
    }

}
