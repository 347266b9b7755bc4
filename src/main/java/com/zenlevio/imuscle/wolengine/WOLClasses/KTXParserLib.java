/*
 * Bridges to the native ktxparser library, loaded once at class initialisation; textures are built
 * in native code from a byte buffer or a path.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class KTXParserLib {
    static {
        System.loadLibrary("ktxparser");
    }

    private static native String stringFromJNI();
    public static native WOLTexture loadTextureFromBuffer(ByteBuffer buffer, int length);
    public static native WOLTexture parseTextureWithPath(String path);
    public static native void createAssetManager(AssetManager assetManager);
}
