package com.zenlevio.imuscle.shadows;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands for the device's GPU and GL thread behind GLSurfaceView: the renderer's onSurfaceCreated and
 * onSurfaceChanged are called on the main looper once the view has a size, queueEvent work runs there,
 * and onDrawFrame is called every FRAME_MS of looper time while rendering is continuous (once per
 * requestRender otherwise). Nothing is rendered. Advance the looper with idleFor: continuous rendering
 * never leaves it empty.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    public static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView mRealView;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = this::drawFrame;
    private GLSurfaceView.Renderer mRenderer;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mPaused;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // A second call is accepted here, while GLSurfaceView throws IllegalStateException.
        this.mRenderer = renderer;
        this.mRealView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> this.mHandler.post(this::sizeSurface));
        this.mHandler.post(this::sizeSurface);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.mRenderMode = renderMode;
        requestRender();
    }

    @Implementation
    protected int getRenderMode() {
        return this.mRenderMode;
    }

    @Implementation
    protected void requestRender() {
        this.mHandler.removeCallbacks(this.mFrame);
        this.mHandler.post(this.mFrame);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        this.mHandler.post(r);
    }

    @Implementation
    protected void onPause() {
        this.mPaused = true;
    }

    @Implementation
    protected void onResume() {
        this.mPaused = false;
        requestRender();
    }

    private void sizeSurface() {
        int width = this.mRealView.getWidth();
        int height = this.mRealView.getHeight();
        if (width == 0 || height == 0 || (width == this.mWidth && height == this.mHeight)) {
            return;
        }
        if (this.mWidth == 0) {
            // The renderer gets a null GL10 and EGLConfig. GLSurfaceView passes its thread's GL
            // and the chosen config.
            this.mRenderer.onSurfaceCreated(null, null);
        }
        this.mWidth = width;
        this.mHeight = height;
        this.mRenderer.onSurfaceChanged(null, width, height);
        requestRender();
    }

    private void drawFrame() {
        if (this.mPaused || this.mWidth == 0) {
            return;
        }
        this.mRenderer.onDrawFrame(null);
        if (this.mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            this.mHandler.postDelayed(this.mFrame, FRAME_MS);
        }
    }
}
