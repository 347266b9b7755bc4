package com.zenlevio.imuscle.wolengine.BinaryParser;

public class UID extends NSObject {

    private final byte[] mBytes;

    UID(byte[] bytes) {
        this.mBytes = bytes;
    }

    // The index into $objects: the bytes as an unsigned big-endian number.
    public int getInt() {
        int value = 0;
        for (byte b : this.mBytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
