/*
 * Checks PluginReader2.commitChanges and SectorDataEx2 parsing against an ISO card from Host. Each
 * failing commit must throw an IOException with a given message and leave purse sector 3 and
 * directory sector 7 as they were.
 */
package com.drabero.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cysazo.collector.example.Host;
import com.drabero.com.cardreaders.NFCCardReader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.CardImage;

@RunWith(RobolectricTestRunner.class)
public class PluginReaderTest {
    private final CardImage card = Host.card(false);
    /**
     * Copies taken before any commit, to compare against after a failure.
     */
    private final byte[] purse = card.sector(3).clone(), dir = card.sector(7).clone();

    private PluginReader2 connect() throws Exception {
        NFCCardReader reader = new NFCCardReader();
        reader.setIsoDep(NFCCard.getFromTag(card.tag()));
        PluginReader2 plugin = new PluginReader2(reader);
        // Card data is read first, as the module's remote session does before a handshake.
        plugin.getCardData();
        return plugin;
    }

    private static JSONObject sector(String number, String data) throws Exception {
        return new JSONObject(Host.sector(number, data, "0011223344556677").toHashMap());
    }

    private void assertCommitFails(String message, JSONObject dirChanges, JSONObject... sectors) throws Exception {
        PluginReader2 plugin = connect();
        IOException e = assertThrows(IOException.class,
                () -> plugin.commitChanges(true, (short) 7, dirChanges, new JSONArray(sectors), "01"));
        assertEquals(message, e.getMessage());
        assertArrayEquals(purse, card.sector(3));
        assertArrayEquals(dir, card.sector(7));
    }

    @Test
    public void commitRejectsAnEmptyDirectoryOrSectorBeforeWriting() throws Exception {
        assertCommitFails("empty dir!", sector("7", ""), sector("3", "0106"));
        // Nothing is written even when only the last sector in the array is empty.
        assertCommitFails("empty sector 1", sector("7", "0151"), sector("3", "0106"), sector("2", ""));
    }

    @Test
    public void cardErrorStatusStopsTheCommit() throws Exception {
        // Twenty bytes with the first one set to 1; the card answers status 6700, which becomes
        // the exception message.
        assertCommitFails("6700", sector("7", "0151"), sector("3", Utils.toHexString(new byte[20]).replaceFirst("00", "01")));
    }

    @Test
    public void sectorFromJson() throws Exception {
        // mSectorNumber is parsed as hex, so "1A" becomes 26; the missing offset and key default
        // to 0 and to an empty array.
        SectorDataEx2 s = SectorDataEx2.fromJSON(new JSONObject("{\"mSectorNumber\":\"1A\",\"SectorData\":\"0102\"}"));
        assertEquals(26, s.mSectorNumber);
        assertEquals(0, s.mDataOffset);
        assertArrayEquals(new byte[]{1, 2}, s.SectorData);
        assertArrayEquals(new byte[0], s.SectorKey);
    }
}
