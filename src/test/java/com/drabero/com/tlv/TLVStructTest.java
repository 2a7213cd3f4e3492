/*
 * Exercises BER parsing of hex input into linked TLVStruct siblings. Constructed values are
 * searched at any depth. Multi-byte tags are kept as their raw big-endian bytes. Lengths may be
 * long-form or indefinite. Truncated input raises IOException, while empty input gives null.
 * TLVParser walks a sibling chain and hands out each element without its next link.
 */
package com.drabero.com.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drabero.com.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class TLVStructTest {

    private static TLVStruct parse(String hex) throws IOException {
        return TLVStruct.fromBER(Utils.fromHexString(hex));
    }

    @Test
    public void findsTagsAtAnyDepthOfConstructedElements() throws IOException {
        // 6F { 84 (name), A5 { BF0C { C7 (serial) }, E0 { C1, C4 } } }
        TLVStruct fci = parse("6F18" + "8402A000" + "A512" + "BF0C04C7021234" + "E009C10403010203C40120");
        // 6F18 covers 4 bytes of 84 plus A512's 2 + 18. A5's 18 bytes are BF0C's 7 and E0's 11.
        TLVStruct a5 = fci.findChildTag(0xa5);
        assertArrayEquals(Utils.fromHexString("03010203"), a5.findChildTag(0xc1).getValue());
        assertArrayEquals(Utils.fromHexString("1234"), fci.findChildTag(0xc7).getValue());
        assertArrayEquals(new byte[]{0x20}, a5.findChildTag(0xe0).findChildTag(0xc4).getValue());
        // A tag that is absent at every depth gives null. A search also never matches the element
        // it starts from.
        assertNull(fci.findChildTag(0xc5));
        assertNull(a5.findChildTag(0x6f));
    }

    @Test
    public void multiByteTagIdentifiersKeepBerOrder() throws Exception {
        // The tag keeps its raw identifier bytes in order, 1F 82 01.
        assertEquals(0x1F8201L, Tag.fromBER(Utils.fromHexString("1F8201")).getTagNumWithClass());
        assertArrayEquals(new byte[]{(byte) 0x99}, parse("E0051F82010199").findChildTag(0x1F8201).getValue());
        Tag tag = new Tag();
        // 5F carries class bits 01, which is APPLICATION, and a clear constructed bit. Its low
        // five bits are all set, so the number comes from the next byte, 0x20, which is 32.
        tag.setTagNumWithClass(0x5F20);
        assertEquals(Arrays.asList(Tag.TagClass.APPLICATION, true, 32L),
                Arrays.asList(tag.getTagClass(), tag.isPrimitive(), tag.getTagNum()));
    }

    @Test
    public void longAndIndefiniteLengthsAndSiblings() throws IOException {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 200; i++) value.append("AB");
        // 81C8 is the long form of a one-byte length, 200. E080 opens an indefinite length that is
        // closed by 0000, and 0C0199 is the following sibling.
        TLVStruct first = parse("C181C8" + value + "E080C1011100000C0199");
        assertEquals(200, first.getValue().length);
        TLVStruct indefinite = first.getNext();
        // The value of the indefinite element excludes the 0000 end-of-contents marker.
        assertArrayEquals(Utils.fromHexString("C10111"), indefinite.getValue());
        assertArrayEquals(new byte[]{0x11}, indefinite.findChildTag(0xc1).getValue());
        assertArrayEquals(new byte[]{(byte) 0x99}, indefinite.getNext().getValue());
        assertFalse(indefinite.getNext().hasNext());
    }

    @Test
    public void truncatedOrEmptyInput() throws IOException {
        // Empty input yields null rather than an exception.
        assertNull(TLVStruct.fromBER(new byte[0]));
        // In order, these cases are a value shorter than its length and a child overrunning its
        // parent's 3 bytes. Then come a tag with no length and a two-byte long-form length with
        // only one byte present.
        assertThrows(IOException.class, () -> parse("C105010203"));
        assertThrows(IOException.class, () -> parse("A503C10401"));
        assertThrows(IOException.class, () -> parse("C1"));
        assertThrows(IOException.class, () -> parse("C18201"));
    }

    @Test
    public void parserSkipsSiblingsAndHandsOutUnlinkedCopies() throws IOException {
        TLVParser parser = new TLVParser(parse("C10101C20102C30103C40104"));
        // Skipping one sibling returns C2. The copy is returned unlinked, and the parser advances
        // past it.
        TLVStruct second = parser.next(1);
        assertArrayEquals(new byte[]{2}, second.getValue());
        assertFalse(second.hasNext());
        assertArrayEquals(new byte[]{3}, parser.next(0).getValue());
        // After C3 only C4 is left, so skipping one leaves nothing and null comes back.
        assertNull(parser.next(1));
        assertNull(parser.next(-1));
    }
}
