/*
 * Checks the packed forms these data objects read and write. The directory entry's four shorts are
 * traced word by word. ITSO day and second counts are checked against calendar fields. The shell's
 * and the instance ID's long arrays are unpacked by position. The shell's expiry reuses the day
 * count from the date test, so those tests share one fixed point.
 */
package com.drabero.com.dataobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {

    @Test
    public void dirEntryPacksToAndFromTheNativeForm() {
        DirEntryData entry = new DirEntryData();
        entry.mOID = (short) 0xbeef;
        entry.mType = 23;
        entry.mPType = 1;
        entry.mHasVG = true;
        entry.setIINFlag();
        entry.mExpDate = 0x1ffff;
        short[] data = entry.toNative();
        // Word 1 is type then PType, 0x17 and 0x01. Word 2 holds VG as 0x100 and IIN as 0x001. The
        // expiry 0x1ffff keeps only its low 16 bits, 0xffff.
        assertArrayEquals(new short[]{(short) 0xbeef, 0x1701, 0x101, (short) 0xffff}, data);
        DirEntryData back = new DirEntryData(data);
        assertEquals(Arrays.asList((short) 0xbeef, (byte) 23, (byte) 1, true, true, 0xffff),
                Arrays.asList(back.mOID, back.mType, back.mPType, back.mHasVG, back.mIINFlag, back.mExpDate));
        // The constructor that takes a null expiry leaves mExpDate at 0.
        assertEquals(0, new DirEntryData((short) 1, (byte) 2, (byte) 3, false, null).mExpDate);
        // A PType of 0x81 stays in the low byte and does not sign-extend over the type byte 0x17.
        assertEquals(0x1781, new DirEntryData((short) 1, (byte) 23, (byte) 0x81, false, null).toNative()[1]);
    }

    @Test
    public void itsoDatesCountFromTheStartOf1997() {
        assertEquals(0, BF_TIMESTAMP.ITSO_BFTimeToDate(BF_TIMESTAMP.getITSOStartDate()));
        // Day 31 counted from 1 January 1997 falls on 1 February.
        BF_TIMESTAMP feb = BF_TIMESTAMP.fromItsoDate(31);
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (short) 1997), Arrays.asList(feb.dd, feb.mm, feb.yyyy));
        // 1997 has 365 days, so 366 days lands on 2 January 1998. The extra 3661 seconds are 1 h 1
        // min 1 s.
        int dts = 366 * 86400 + 3661;
        Date date = BF_TIMESTAMP.ITSO_DTSToBFTime(dts);
        BF_TIMESTAMP ts = new BF_TIMESTAMP(date);
        assertEquals(Arrays.asList((byte) 2, (byte) 1, (short) 1998, (byte) 1, (byte) 1, (byte) 1),
                Arrays.asList(ts.dd, ts.mm, ts.yyyy, ts.HH, ts.MM, ts.SS));
        assertEquals(dts, BF_TIMESTAMP.ITSO_BFTimeToDTS(date));
    }

    @Test
    public void shellAndInstanceIdsUnpackInOrder() {
        // Index 0 gives the full-shell flag and index 1 the revision. Indexes 2 to 4 are IIN, OID
        // and ISSN, and indexes 10 to 14 are B, S, E, SCTL and SECRC. Index 15 is the expiry, 31,
        // which is 1 February 1997.
        ShellData shell = new ShellData(new long[]{1, 2, 633597, 4, 12345678, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 31}, new byte[]{1});
        assertTrue(shell.isFullITSOShell);
        assertEquals(Arrays.asList(2, 633597, 4, 12345678L, 11, 12, 13, 14, 15), Arrays.asList((int) shell.ShellFormatRevision,
                shell.IIN, shell.OID, shell.ISSN, shell.B, shell.S, shell.E, shell.SCTL, shell.SECRC));
        assertEquals(Arrays.asList((byte) 1, (byte) 2), Arrays.asList(shell.EXP.dd, shell.EXP.mm));
        assertFalse(new ShellData(new long[16], null).isFullITSOShell);
        // The offset 2 skips the two leading 9s, so both IDs compare the same four values. The
        // third ID differs only in its last value.
        IpeInstanceID id = new IpeInstanceID(new long[]{9, 9, 1, 2, 123456, 101}, 2);
        assertTrue(id.equals(new IpeInstanceID(new long[]{1, 2, 123456, 101})));
        assertFalse(id.equals(new IpeInstanceID(new long[]{1, 2, 123456, 102})));
    }
}
