/*
 * Exposes the native lz4lib decompressor, loaded at class initialisation, as one static call.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import java.nio.ByteBuffer;

public class LZ4Lib {
    static {
        System.loadLibrary("lz4lib");
    }
    public static native void LZ4decompressFast(ByteBuffer src, ByteBuffer dst, int len);
}
