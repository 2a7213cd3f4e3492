package com.drabero.com.tlv;

import java.io.IOException;

/**
 * BER identifier. mTagNumWithClass caches the encoded identifier bytes as a big-endian long, e.g.
 * context class, constructed, number 1 gives 0xA1.
 */
public class Tag {

    /**
     * An enumeration for the TLV tag classes.
     */
    public enum TagClass {
        UNIVERSAL((byte) 0),
        APPLICATION((byte) 1),
        CONTEXT((byte) 2),
        PRIVATE((byte) 3);

        public final byte num;

        TagClass(byte num) {
            this.num = num;
        }

        public static TagClass getTagClass(byte tagFirstByte) {
            // Class sits in the top two bits; the & 3 removes sign extension from the shift.
            byte rawTagClass = (byte) ((tagFirstByte >> 6) & (byte) 3);

            switch (rawTagClass) {
                case 0: return UNIVERSAL;
                case 1: return APPLICATION;
                case 2: return CONTEXT;
                case 3: return PRIVATE;
                default: return null;
            }
        }
    }

    /**
     * Identifier bytes consumed by fromBER; it stays 0 for tags built by the constructors.
     */
    protected int mBytes = 0;
    private TagClass mTagClass;
    private boolean mPrimitive;
    private long mTagNum;
    private long mTagNumWithClass;

    public Tag(TagClass tagClass, boolean primitive, long tagNum) {
        mTagClass = tagClass;
        mPrimitive = primitive;
        mTagNum = tagNum;
        calculateTagNumWithClass();
    }

    public Tag() {
        this(TagClass.UNIVERSAL, true, 0);
    }

    /* Static methods */
    public static Tag fromBER(byte[] tagBytes) throws IOException {
        int NumBytes = 0;
        long TagNum;

        int LongBitsInData = Long.SIZE;

        // tagBytes must hold at least one byte; index 0 is read unchecked.
        TagClass tagClass = TagClass.getTagClass(tagBytes[0]);

        // Bit 0x20 clear means primitive.
        boolean primitive = ((tagBytes[0] >> 5) & 1) == 0;
        byte tagByte = (byte) (tagBytes[0] & 0x1f); // Select last 5 bits of first byte by AND'ing with 0001 1111 (and some data cleaning)

        // Numbers 0..30 fit in the first byte; 31 marks base-128 bytes that follow, each with a
        // continuation top bit, e.g. 5F 20 gives application, primitive, 32.
        if (tagByte <= 30) {
            TagNum = tagByte;
            NumBytes = 1;
        } else { // Long tag number (tag byte field was set to 11111 thus uh oh)
            TagNum = 0L;
            NumBytes = 1; // Additional tag bytes start after the first byte

            boolean moreBytes = true;
            while (moreBytes) {
                // Allows at most nine following bytes (63 bits) before giving up.
                if (NumBytes*7 > LongBitsInData) { // AKA the worst taggiest element of TLV of the year
                    throw new IOException("");
                } else {
                    if (tagBytes.length <= NumBytes) {
                        throw new IOException("");
                    }
                }

                byte additionalByte = tagBytes[NumBytes];
                NumBytes = NumBytes + 1;
                TagNum = (TagNum << 7) | ((byte) (additionalByte & 0x7F)); // 0x7F => 0111 1111

                moreBytes = ((additionalByte >> 7) & 1) == 1; // Check for more bytes
            }
        }

        Tag tag = new Tag(
                tagClass,
                primitive,
                TagNum
        );
        tag.mBytes = NumBytes;
        return tag;
    }

    public static byte[] toByteArray(long data) {
        return toByteArray(data, 8);
    }

    // Splits data into NumBits-wide chunks, most significant chunk first, as BER writes them
    public static byte[] toByteArray(long data, int NumBits) {
        if (NumBits <= 0 || NumBits > 8) {
            throw new IllegalArgumentException("Numbits must be between 0 and 8.");
        }

        byte[] byteArray = null;

        // Zero gives one zero byte; otherwise leading zero chunks are dropped.
        if (data == 0) {
            return new byte[1]; // Zero initalized
        }

        int byteIndex;

        // Get number of bytes needed
        int LongBitsInData = Long.SIZE; // 64
        // E.g. NumBits 7: 64/7 is 9 chunks with 1 bit left over, so 10 chunks.
        int NumBytes = (LongBitsInData / NumBits); //number of bytes to create
        int extraBits = LongBitsInData - (NumBytes * NumBits); // overflow bits

        if (extraBits > 0) {
            NumBytes = NumBytes + 1; // long + extra bits needs a byte lol
        }

        byte _byte;
        byteIndex = 0;
        for(int i=NumBytes-1; i>=0; --i) {
            if (extraBits > 0 && i == NumBytes-1) { // short byte (like 1 byte short)
                _byte = (byte) (data >> (NumBits * (i-1) + extraBits));
                _byte = (byte) (_byte & numBitsToMask((byte) (extraBits))); // make sure we don't add junk past the last byte
            } else {
                _byte = (byte) (data >> (NumBits * i));
                _byte = (byte) (_byte & numBitsToMask((byte) (NumBits)));
            }

            // The array is sized at the first nonzero chunk, so leading zero chunks are never
            // stored.
            if (byteArray == null && _byte != 0) {
                byteArray = new byte[i+1]; // remember to account for multiple lead 000...s and set to zero.
            } else if (byteArray == null) { // No data found yet
                continue; // aka: still start at the most significant bit!
            }

            byteArray[byteIndex] = _byte;
            byteIndex += 1;
        }
        // Chunks were collected most significant first, e.g. 0x1234 with 8 bits gives {0x12, 0x34}.

        return byteArray;

    }

    /**
     * A null operand returns the other array itself, not a new one.
     */
    public static byte[] concatenate(byte[] a, byte[] b) {
        if (a == null) { return b; }
        if (b == null) { return a; }

        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] concatenate(byte a, byte[] b) {
        byte[] a_ = new byte[1];
        a_[0] = a;
        return concatenate(a_, b);
    }

    public static byte[] concatenate(byte a, byte b) {
        byte[] a_ = new byte[1];
        a_[0] = a;

        byte[] b_ = new byte[1];
        b_[0] = b;
        return concatenate(a_, b_);
    }


    /**
     * Big-endian: data[0] is most significant, e.g. {0x5F, 0x20} gives 0x5F20. Accepts 1 to 8
     * bytes.
     */
    public static long toLong(byte[] data) {
        if (data.length > 8 || data.length < 1) { // 8 is 64-bit long
            throw new IllegalArgumentException("");
        }

        long value = 0;
        for(int i=0; i<data.length;i++) {
            value = value | ((data[data.length-1-i] & 0xFFL) << (i*8));
        }
        return value;
    }

    public static byte[] reverse(byte[] bytes) {
        byte[] reversed = null;
        if (bytes == null) { return null; }
        else { reversed = new byte[bytes.length]; }
        for(int i=0; i<bytes.length; i++) {
            reversed[reversed.length-1-i] = bytes[i];
        }
        return reversed;
    }

    /* Public methods */
    public TagClass getTagClass() {
        return mTagClass;
    }

    /**
     * Every setter recomputes the cached encoding so getTagNumWithClass stays in step.
     */
    public void setTagClass(TagClass tagClass) {
        mTagClass = tagClass;
        calculateTagNumWithClass();
    }

    public boolean isPrimitive() {
        return mPrimitive;
    }

    void setPrimitive(boolean primitive) {
        mPrimitive = primitive;
        calculateTagNumWithClass();
    }

    public long getTagNum() {
        return mTagNum;
    }

    public void setTagNum(long tagNum) {
        mTagNum = tagNum;
        calculateTagNumWithClass();
    }

    public long getTagNumWithClass() {
        return mTagNumWithClass;
    }

    public void setTagNumWithClass(long tagNumWithClass) throws Exception {
        Tag tag = Tag.fromBER(toByteArray(tagNumWithClass));
        mTagClass = tag.mTagClass;
        mPrimitive = tag.mPrimitive;
        mTagNum = tag.mTagNum;
        mTagNumWithClass = tagNumWithClass;
    }

    private void calculateTagNumWithClass() {
        byte[] extraTagBytes;
        // Class and constructed bit form three bits, shifted to the top of the first byte below.
        byte firstByte = (byte) ((mTagClass.num << 1) | (mPrimitive ? (byte) 0 : (byte) 1));

        // Matches fromBER: 31 and above need the 0x1F marker plus extra bytes.
        if (mTagNum >= 31) { // Need extra bytes lol
            firstByte = (byte) ((firstByte << 5) | 31);

            extraTagBytes = toByteArray(mTagNum, 7); // Each byte takes up 7-bits worth of space of the tag number.
            // Every chunk but the last gets the continuation bit.
            for(int i=0; i<extraTagBytes.length-1;i++) {
                extraTagBytes[i] = (byte) (extraTagBytes[i] | (byte) (1 << 7)); // Set the continuation bit
            }
        } else {
            firstByte = (byte) ((firstByte << 5) | mTagNum);
            extraTagBytes = new byte[0];
        }
        // Numbers needing more than seven 7-bit chunks exceed 8 bytes here, and toLong throws
        // IllegalArgumentException.
        mTagNumWithClass = toLong(Tag.concatenate(firstByte, extraTagBytes));
    }

    /* Util methods */
    @Override
    public boolean equals(Object obj) {
        // Equality compares only the encoded identifier; mBytes is ignored.
        return (obj instanceof Tag) && (getTagNumWithClass() == ((Tag) obj).getTagNumWithClass());
    }

    /**
     * Low numBits set, e.g. 7 gives 0x7F.
     */
    private static byte numBitsToMask(byte numBits) {

        byte mask = 0x00;
        for(byte i=0;i<numBits;i++) {
            mask = (byte) ((mask << 1) | 1);
        }
        return mask;

    }

}
