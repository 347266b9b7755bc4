/*
 * Builds one GL program from the raw vertex and fragment sources, prefixing both with a NORMAL_MAP
 * define for type 1. It binds the attribute slots from WOLConstants before linking, then caches
 * the matrix and selection uniform locations. Compile and link failures are only logged, so a
 * broken shader still yields a program handle. The constructor and useProgram make GL calls, so
 * they need a current GL context on the calling thread.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.the3d4medical.imuscle2.smartphones.R;

import java.io.IOException;
import java.io.InputStream;

public class WOLShader {

    public int shaderType;
    public int mProgramHandle;
    public int mMVPMatrixHandle;
    public int mNormalMatrixHandler;
    public int selected;

    // type 0: lighting and a colour texture; type 1: also tangents and a normal texture
    public WOLShader(Context context, int type) {
        this.shaderType = type;
        // The define goes ahead of the whole source, so code in either file under #ifdef
        // NORMAL_MAP is compiled only for type 1.
        String defines = type == 1 ? "#define NORMAL_MAP\n" : "";

        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, defines + read(context, R.raw.wol_vertex));
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, defines + read(context, R.raw.wol_fragment));

        this.mProgramHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.mProgramHandle, vertexShader);
        GLES20.glAttachShader(this.mProgramHandle, fragmentShader);
        // Attribute bindings take effect only at link time, which is why they come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(this.mProgramHandle, WOLConstants.WOL_VERTEX_POSITION, "position");
        GLES20.glBindAttribLocation(this.mProgramHandle, WOLConstants.WOL_VERTEX_NORMAL, "normal");
        GLES20.glBindAttribLocation(this.mProgramHandle, WOLConstants.WOL_VERTEX_TANGENT, "tangent");
        GLES20.glBindAttribLocation(this.mProgramHandle, WOLConstants.WOL_TEXTURE_COORDINATES, "texCoord");
        GLES20.glLinkProgram(this.mProgramHandle);

        int[] status = new int[1];
        GLES20.glGetProgramiv(this.mProgramHandle, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("wolengine", "shader link: " + GLES20.glGetProgramInfoLog(this.mProgramHandle));
        }

        // glGetUniformLocation gives -1 for a name the linked program lacks or doesn't use, and GL
        // ignores uploads to location -1.
        this.mMVPMatrixHandle = GLES20.glGetUniformLocation(this.mProgramHandle, "modelViewProjectionMatrix");
        this.mNormalMatrixHandler = GLES20.glGetUniformLocation(this.mProgramHandle, "normalMatrix");
        this.selected = GLES20.glGetUniformLocation(this.mProgramHandle, "selected");
    }

    public void useProgram() {
        GLES20.glUseProgram(this.mProgramHandle);
    }

    /**
     * Returns the shader handle even when compilation failed, after logging the info log.
     */
    private static int compile(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("wolengine", "shader compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static String read(Context context, int rawId) {
        try (InputStream is = context.getResources().openRawResource(rawId)) {
            // The raw bytes are decoded as UTF-8. A read error is rethrown as RuntimeException,
            // and a missing resource throws Resources.NotFoundException from openRawResource.
            return new String(WOLUtils.readBytes(is), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
