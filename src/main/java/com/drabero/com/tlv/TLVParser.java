package com.drabero.com.tlv;

public class TLVParser {
    TLVStruct mTLVStruct;
    TLVStruct mNext;

    public TLVParser(TLVStruct tlvStruct) {
        mTLVStruct = tlvStruct;
        mNext = mTLVStruct;
    }

    /**
     * Skips siblingsToSkip siblings from the current position and returns that element
     * unlinked. Later calls resume after it. Returns null for a negative count or past the end.
     */
    public TLVStruct next(int siblingsToSkip) {
        TLVStruct currentChild;

        if (mNext == null || siblingsToSkip < 0) {
            return null;
        }

        currentChild = mNext;
        while (siblingsToSkip != 0) {
            if (currentChild.hasNext()) {
                currentChild = currentChild.getNext();
            } else {
                return null;
            }
            siblingsToSkip -= 1;
        }

        mNext = currentChild.getNext();
        TLVStruct copy = new TLVStruct(currentChild);
        copy.mNext = null;
        return copy;
    }
}
