package com.drabero.com.tlv;

import java.io.IOException;

/**
 * A BER-TLV tree: each element holds its TLVData, the first of its children when it is
 * constructed, and the next element at its own level in mNext.
 */
public class TLVStruct {
    TLVData mData;
    TLVStruct mChild;
    TLVStruct mNext;

    private TLVStruct(TLVData data) {
        mData = data;
    }

    /**
     * Copies the element with its children and the link to its next sibling.
     */
    public TLVStruct(TLVStruct other) {
        mData = other.mData;
        mChild = other.mChild;
        mNext = other.mNext;
    }

    /**
     * Parses every element of ber, and the children of constructed elements. Returns null for no
     * bytes and throws IOException for truncated input.
     */
    public static TLVStruct fromBER(byte[] ber) throws IOException {
        if (ber == null || ber.length == 0)
            return null;
        TLVData data = TLVData.fromBER(ber);
        TLVStruct res = new TLVStruct(data);
        if (!data.isPrimitive())
            res.mChild = fromBER(data.getValue());
        res.mNext = fromBER(data.extractRest(ber));
        return res;
    }

    /**
     * Finds the first element below this one, at any depth, whose tag with class is tagNumWithClass
     * (e.g. 0xA5 or 0xC1); null when there is none.
     */
    public TLVStruct findChildTag(int tagNumWithClass) {
        for (TLVStruct child = mChild; child != null; child = child.mNext) {
            if (child.mData.getTagNumWithClass() == tagNumWithClass)
                return child;
            TLVStruct found = child.findChildTag(tagNumWithClass);
            if (found != null)
                return found;
        }
        return null;
    }

    public byte[] getValue() {
        return mData.getValue();
    }

    public boolean hasNext() {
        return mNext != null;
    }

    public TLVStruct getNext() {
        return mNext;
    }
}
