package com.drabero.com.tlv;

import java.io.IOException;
import java.util.Arrays;

/**
 * One BER element: its tag, value bytes and the total encoded length (tag, length and value, plus
 * two end bytes in indefinite form).
 */
class TLVData {
    int mBytesSize;
    Tag mTag;
    byte[] mValue; // Please, for the love of God, don't mutate...

    /* Constructor(s) */
    private TLVData(int bytes_size, Tag tag, byte[] value) {
        mBytesSize = bytes_size;
        mTag = tag;
        mValue = value;
    }

    /* Public */
    public TLVData() {
        // Empty element: universal primitive tag 0, no value, raw length 0.
        this(0, new Tag(), new byte[0]);
    }

    public boolean isPrimitive() {
        return mTag.isPrimitive();
    }

    void setPrimitive(boolean primitive) {
        mTag.setPrimitive(primitive);
    }

    public long getTagNum() {
        return mTag.getTagNum();
    }

    public void setTagNum(long tagNum) {
        mTag.setTagNum(tagNum);
    }

    public long getTagNumWithClass() {
        return mTag.getTagNumWithClass();
    }

    public void setTagNumWithClass(long tagNumWithClass) throws Exception {
        mTag.setTagNumWithClass(tagNumWithClass);
    }

    public void setTagNumWithClass(byte[] tagBytes) throws Exception {
        mTag = Tag.fromBER(tagBytes);
    }

    public int getValueLength() {
        return mValue.length;
    }

    public byte[] getValue() {
        return mValue;
    }

    public void setValue(byte[] value) {
        mValue = value;
    }

    /* Internal */
    // Length of (Header bytes + Value bytes)
    int getRawLength() {
        return mBytesSize;
    }

    // Returns the bytes that follow this TLV's raw encoding in the given array.
    byte[] extractRest(byte[] fullBer) {
        // Relies on mBytesSize, which only fromBER sets; for a default-constructed instance it
        // returns the whole array.
        return Arrays.copyOfRange(fullBer, getRawLength(), fullBer.length);
    }

    /**
     * Parses only the first element at the start of fullBer; later bytes are ignored here and
     * reached via extractRest. Throws IOException if the header or value runs past the array.
     */
    static TLVData fromBER(byte[] fullBer) throws IOException {
        /*
        Tag Bytes, Length Bytes, List of Value Bytes
         */

        int BitsInByte = Byte.SIZE;
        int LongBitsInData = Long.SIZE;

        final int tagBytesSize;
        Tag tag;

        /* Tag reading */
        tag = Tag.fromBER(fullBer);
        tagBytesSize = tag.mBytes;

        /* Length reading */
        int lenBytes, valueStartIndex, valueLen, totalLen;
        boolean usesIndefiniteForm;
        usesIndefiniteForm = false;
        // At least one length byte must follow the tag.
        if (fullBer.length <= tagBytesSize) {
            throw new IOException("");
        }
        valueLen = fullBer[tagBytesSize]; // First length byte
        // Top bit clear: short form, the byte itself is the length (0..127), e.g. 0x05 means 5.
        if ((valueLen >> 7  & 1) == 0) {
            valueStartIndex = tagBytesSize + 1;
            // Short form are only valid to encode ints between 0 and 127, so I don't need to do anything special like in the Long form
        } else if ((valueLen & 0x7F) == 0) {
            usesIndefiniteForm = true;

            // The value ends at the first two consecutive zero bytes, wherever they occur,
            // including inside nested content.
            int bytesSearched = 0;
            boolean foundEnding = false;
            boolean prevByteWasNull = false;
            valueStartIndex = tagBytesSize + 1;
            // Scan for the two terminating zero bytes
            while (!(foundEnding)) {
                if (!(fullBer.length > valueStartIndex + bytesSearched)) {
                    throw new IOException("");
                }

                if (fullBer[valueStartIndex + bytesSearched] == 0) {
                    if (prevByteWasNull) {
                        foundEnding = true;
                    } else {
                        prevByteWasNull = true;
                    }
                } else {
                    prevByteWasNull = false;
                }
                bytesSearched += 1;
            }

            // E.g. bytes 01 02 00 00 after the header: bytesSearched is 4, so valueLen is 2.
            valueLen = bytesSearched - 2; // Exclude the two terminating zero bytes
        } else {
            // Long form: the low 7 bits count the big-endian length bytes that follow, e.g. 82 01
            // 2C means 300.
            lenBytes = valueLen & 0x7F;

            valueLen = 0;
            valueStartIndex = tagBytesSize + 1;
            for (int i=0; i<lenBytes; i++) {
                // Caps how many length bytes are read; a sum that wraps to a negative int is
                // rejected by the valueLen < 0 check below.
                if (i*BitsInByte > (LongBitsInData/2)) {
                    throw new IOException(""); // Too many length bytes
                }
                if (!(fullBer.length >= i + valueStartIndex + 1)) {
                    throw new IOException("");
                }

                int lengthPart = fullBer[valueStartIndex + i];

                // Java bytes are signed; adding 256 maps -128..-1 back to 128..255, e.g. 0xC8
                // (-56) becomes 200.
                if (lengthPart < 0) { // AKA: lengthPart is greater than 127
                    valueLen = (valueLen << BitsInByte) | (256 + lengthPart); // cause we're counting from 0 not negitive 128
                } else {
                    valueLen = (valueLen << BitsInByte) | lengthPart;
                }
            }
            valueStartIndex += lenBytes; // Value starts after the length bytes
        }

        /* Value reading */
        if (valueLen < 0 || valueLen > fullBer.length - valueStartIndex) {
            throw new IOException(""); // Length exceeds available data
        }
        int finalIndex = valueStartIndex + valueLen;
        byte[] valueBytes = Arrays.copyOfRange(fullBer, valueStartIndex, finalIndex); // Excludes byte at finalIndex, includes byte at valueStart Index.

        // Indefinite form: account for the two terminating zero bytes
        if (usesIndefiniteForm) {
            // Counting the two 00 end bytes lets extractRest skip past them.
            totalLen = finalIndex + 2;
        } else {
            totalLen = finalIndex;
        }
        return new TLVData(
                totalLen,
                tag,
                valueBytes
        );
    }
}
