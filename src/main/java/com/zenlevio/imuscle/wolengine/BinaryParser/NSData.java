/*
 * Wraps a dd-plist data object and passes each call straight to it.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.nio.ByteBuffer;

public class NSData extends NSObject {

    /**
     * Package-visible so that PropertyListParser.toPlist can hand this same object back to
     * dd-plist when writing.
     */
    final com.dd.plist.NSData mData;

    NSData(com.dd.plist.NSData data) {
        this.mData = data;
    }

    public byte[] bytes() {
        return this.mData.bytes();
    }

    public int length() {
        return this.mData.length();
    }

    public void getBytes(ByteBuffer buf, int length) {
        this.mData.getBytes(buf, length);
    }

    public void getBytes(ByteBuffer buf, int rangeStart, int rangeStop) {
        this.mData.getBytes(buf, rangeStart, rangeStop);
    }
}
