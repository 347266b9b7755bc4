/*
 * Turns touch input on an OpenGL surface into commands on a RenderScene. One finger rotates the
 * model. A quick tap picks the object under the finger, or, when it comes within 300 ms of the
 * previous tap, triggers the renderer's double-tap action. Two fingers pan the camera by the
 * movement of their midpoint, and a pinch zooms through a ScaleGestureDetector. Each event goes to
 * the detector first; onTouchEvent then branches on pointer count, with fields carrying gesture
 * state between events. Picking is queued onto the GL thread, while the other renderer calls are
 * made directly from the touch handlers.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class WOLGLSurfaceView extends GLSurfaceView{


    /**
     * The same instance is installed on GLSurfaceView by setRenderer and called by every gesture
     * handler.
     */
    private RenderScene renderer;

    /**
     * Last one-finger position, stored after each one-pointer event so the next move can take its
     * delta.
     */
    private float previousX;
    private float previousY;
    private float previosTouchesDistance;
    /**
     * Previous two-finger midpoint in screen pixels, the start point of the next pan.
     */
    private float previousDX;
    private float previousDY;
    /**
     * Tap position kept in fields for the pick task, which runs later on the GL thread.
     */
    private int picX;
    private int picY;
    private float scale = 0;
    private ScaleGestureDetector detector;
    private boolean firstMove;
    /**
     * True from a one-finger down until a second pointer shows up; only then do moves rotate and
     * lifts count as taps.
     */
    private boolean singleTouch;
    /**
     * Stays true only until the first move, so a lift with no move is always a tap.
     */
    private boolean pickTouch;
    /**
     * Id of the first finger down, so the two-finger code keeps a stable index order.
     */
    private int touchPointerID;
    /**
     * Divides drag deltas and scales the tap tolerance, so it must be nonzero before drags arrive.
     */
    private float density;

    /**
     * Zoom limits on the renderer's distance to the rotation center.
     */
    public float minZoomDistance = 40;
    public float maxZoomDistance = 200;

    private int dragCount =0;
    private long lastTapTime = 0;
    private long lastDoubleFingersTapTime = 0;

    /**
     * Set when a finger leaves a multi-finger gesture, so the next two-finger event re-reads the
     * tracked id.
     */
    private boolean needReloadPointer = false;

    /**
     * When false, gestures are skipped and events go to the default GLSurfaceView handling.
     */
    private boolean mInteractionEnabled = true;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float const_scale =  1.0f;
            float currentDistance = renderer.translateDistanceToRotationCenter();
            // Relative change of this step: a factor of 1.1 gives 0.1, and 0.9 gives -0.1.
            float s = (detector.getScaleFactor() - 1) * const_scale;
            // Zoom-in is refused when closer than minZoomDistance, and zoom-out when farther than
            // maxZoomDistance; returning true still consumes the step.
            if ((s > 0) && (currentDistance < minZoomDistance)) return true;
            if ((s < 0) && (currentDistance > maxZoomDistance)) return true;

            // The step grows with distance: 0.1 at distance 100 becomes 0.1 * 100 * 0.6 = 6.
            s *= currentDistance*0.6;

            scale += s;

            PointF focus = new PointF();
            focus.set(detector.getFocusX(), detector.getFocusY());
            renderer.scaleWithPoint(s, focus);

            return  true;
        }
    }

    public WOLGLSurfaceView(Context context)
    {
        super(context);

        detector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public float getDensity()
    {
        return density;
    }

    public void setDensity(float density)
    {
        this.density = density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, even when interaction is disabled.
        detector.onTouchEvent(event);

        if ( mInteractionEnabled == false)
            return  super.onTouchEvent(event);

        if (event != null) {
            if (event.getPointerCount() == 1) {

                float x = event.getX();
                float y = event.getY();

                final int PIC_X = (int)x;
                final int PIC_Y = (int)y;



                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:

                        if (renderer != null && singleTouch) {

                            dragCount++;
                            float dx = x - previousX;
                            // The vertical delta is inverted so that an upward drag is positive;
                            // both deltas are halved and divided by density, so 40 px at density 2
                            // gives 10.
                            float dy = (previousY - y)/density/2;
                            pickTouch = false;
                            renderer.setRotateModelXY(dx/density/2, dy);

                        }

                        break;
                    case MotionEvent.ACTION_DOWN: {
                        this.needReloadPointer = false;
                        singleTouch = true;
                        firstMove = true;
                        pickTouch = true;
                        touchPointerID = event.getPointerId(0);
                    }break;
                    case MotionEvent.ACTION_UP:{

                        // A lift is a tap if the finger never moved or moved in fewer than
                        // density*3 events, for example fewer than 6 at density 2.
                        if (singleTouch && pickTouch || singleTouch && dragCount < (density*3)) {

                            if (System.currentTimeMillis() - lastTapTime < 300) {
                                renderer.doubleTapAction();
                            } else {
                                picX = PIC_X;
                                picY = PIC_Y;
                                // queueEvent runs the pick on the GL thread; the FutureTask's
                                // result is never read.
                                this.queueEvent(new FutureTask<Void>(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        renderer.pickObjectAtPoint(picX, picY);
                                        return null;
                                    }

                                }));
                            }
                            // Set after both branches, so each tap opens a new 300 ms window.
                            lastTapTime = System.currentTimeMillis();
                        }
                        dragCount =0;
                    } break;
                }

                // Also stored on down, so the first move measures from the touch-down point.
                previousX = x;
                previousY = y;

            } else if (event.getPointerCount() == 2) {
                if (needReloadPointer)
                {
                    // After a finger lifted, whichever pointer now sits at index 0 becomes the
                    // tracked one.
                    touchPointerID = event.getPointerId(0);
                }
                singleTouch = false;
                int iFirstUsefulPointerIndex = event.findPointerIndex(touchPointerID);
                // With two pointers the indices are 0 and 1, so the other finger is 1 minus the
                // tracked index.
                int iSecondUsefulPointerIndex = 1 - iFirstUsefulPointerIndex;
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                {

                } break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        float x1 = event.getX(iFirstUsefulPointerIndex);
                        float x2 = event.getX(iSecondUsefulPointerIndex);
                        float y1 = event.getY(iFirstUsefulPointerIndex);
                        float y2 = event.getY(iSecondUsefulPointerIndex);
                        float midPointX = (x1+x2)*0.5f;
                        float midPointY = (y1+y2)*0.5f;
                        float dX = x1 - x2;
                        float dY = y1 - y2;
                        float distanceInPx = (float) Math.sqrt(dX * dX + dY * dY);

                        // The first two-finger move only records the baseline midpoint and
                        // distance, so the pan starts without a jump.
                        if (firstMove) {
                            previosTouchesDistance = distanceInPx;
                            firstMove = false;
                            previousDX = midPointX;
                            previousDY = midPointY;
                            break;
                        }

                        PointF posPointFrom = new PointF();
                        posPointFrom.set(previousDX, previousDY);

                        PointF posPointTo = new PointF();
                        posPointTo.set(midPointX, midPointY);

                        // Pans by the midpoint step, so moving both fingers 10 px right pans by
                        // those 10 px.
                        renderer.panCameraFromPointToPoint(posPointFrom, posPointTo);

                        previousDX = midPointX;
                        previousDY = midPointY;

                        previosTouchesDistance = distanceInPx;

                    }break;
                    case  MotionEvent.ACTION_POINTER_UP:
                    {
                        needReloadPointer = true;

                        // Two pointer lifts within 300 ms, as in two quick two-finger taps, zoom
                        // out.
                        if (System.currentTimeMillis() - lastDoubleFingersTapTime < 300) {
                            renderer.doubleFingersTapToZoomOut();
                        }

                        lastDoubleFingersTapTime = System.currentTimeMillis();

                    }break;
                }

            } else {
                // With three or more pointers, rotation stops and the event goes to default
                // handling.
                singleTouch = false;
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) needReloadPointer = true;
                return super.onTouchEvent(event);
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }


    public RenderScene getRenderer()  {
        return renderer;
    }

    /**
     * Keeps the renderer for the gesture code and installs it on GLSurfaceView, which accepts a
     * renderer only once per view.
     */
    public void setRenderer(RenderScene renderer) {
        this.renderer = renderer;
        super.setRenderer(renderer);
    }

public void setInteractionEnabled(boolean value)
{
    mInteractionEnabled = value;

}

    /**
     * True redraws every frame; false draws only when a render is requested. setRenderer must run
     * before this.
     */
    public void setRenderEnabled(boolean value)
    {
        if (value)
        {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }else
        {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }
}
