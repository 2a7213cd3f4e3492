/*
 * Checks which directory copy NFCCardReader picks on ISO cards, and DESFire reads and writes
 * longer than one frame. dir builds a directory sector with only its revision and version bytes
 * set. version reads byte 24 of what CMD2_ReadDir returns, which shows which copy was picked.
 */
package com.drabero.com.cardreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cysazo.collector.example.Host;
import com.drabero.com.NFCCard;
import com.drabero.com.SectorDataEx2;
import com.drabero.com.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.CardImage;

@RunWith(RobolectricTestRunner.class)
public class NFCCardReaderTest {

    private static NFCCardReader connect(CardImage card) throws Exception {
        NFCCardReader reader = new NFCCardReader();
        reader.setIsoDep(NFCCard.getFromTag(card.tag()));
        reader.connectCard();
        reader.getCard();
        return reader;
    }

    /** A directory sector with its revision at [1] and, for E 4 and SCTL 2, its version at [24]. */
    private static byte[] dir(int revision, int version) {
        byte[] dir = new byte[32];
        // The revision sits in the low bits of byte 1, next to 0x50.
        dir[1] = (byte) (0x50 | revision);
        dir[24] = (byte) version;
        return dir;
    }

    private static int version(NFCCardReader reader, boolean pickNewest) throws IOException {
        return reader.CMD2_ReadDir(pickNewest)[24] & 0xff;
    }

    @Test
    public void cmd2DirectoryChoiceByRevisionAndVersion() throws Exception {
        // With param 0xc5 set, both sectors 6 and 7 are considered; without it, as the next test
        // shows, sector 7 is read alone.
        CardImage card = Host.card(false).param(0xc5, new byte[]{1}).sector(6, dir(1, 5)).sector(7, dir(1, 4));
        NFCCardReader reader = connect(card);
        // Both copies have the same revision: pickNewest takes version 5 from sector 6, otherwise
        // sector 7's version 4 is used.
        assertEquals(5, version(reader, true));
        assertEquals(4, version(reader, false));
        card.sector(6, dir(1, 0)).sector(7, dir(1, 0xff));
        // With versions 0 and 0xff, pickNewest takes 0, so the version counts as wrapping past
        // 0xff.
        assertEquals(0, version(reader, true));
        card.sector(6, dir(2, 9)).sector(7, dir(1, 3));
        // Sector 6 with revision 2 and version 9 loses to sector 7 with revision 1, so the result
        // is 3.
        assertEquals(3, version(reader, true));
        card.sector(7, dir(0, 9));
        // Revision 0 in sector 7 makes the read throw.
        assertThrows(IOException.class, () -> reader.CMD2_ReadDir(true));
    }

    @Test
    public void cmd2DirectoryWithAntiTearIsTheLastSectorOnly() throws Exception {
        NFCCardReader reader = connect(Host.card(false).sector(6, dir(1, 5)).sector(7, dir(1, 4)));
        assertEquals(4, version(reader, true));
    }

    @Test
    public void desfireFramesChainInReadsAndWrites() throws Exception {
        byte[] data = new byte[130];
        // Each byte holds its own index, so any chunk that lands in the wrong place is caught by
        // the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        NFCCardReader reader = connect(Host.card(true).sector(4, data));
        assertArrayEquals(data, reader.readSector((short) 4));
        reader.DoHandshake2(Utils.fromHexString("00112233445566778899AABBCCDDEEFF"));
        SectorDataEx2 sector = new SectorDataEx2();
        sector.mSectorNumber = 4;
        byte[] written = new byte[130];
        Arrays.fill(written, (byte) 0x5a);
        // The data is eight bytes longer than the 130 written, and the read-back holds only the
        // 130.
        sector.SectorData = Arrays.copyOf(written, 138);
        reader.WriteSector(sector);
        assertArrayEquals(written, reader.readSector((short) 4));
        assertNull(reader.getLastError());
    }
}
