/*
 * Drains the GL error queue, logging each code in hex under the tag wolengine, until glGetError
 * returns GL_NO_ERROR.
 */
package com.zenlevio.imuscle.wolengine;

import android.opengl.GLES20;
import android.util.Log;

public class OpenGLESUtils {

    // Logs every pending GL error.
    public static void openGLES20CheckError() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("wolengine", "GL error 0x" + Integer.toHexString(error));
        }
    }
}
