/*
 * Robolectric tests for CircleControlView, the dial inside HeartPicker, driven with synthetic
 * touches placed on a circle around the view's centre. drag starts each gesture on the handle at
 * the angle for a value, mapping 50 to 200 onto one clockwise turn from the top. The tests check
 * that drags are reported through the listeners, that setCurrentValue reports nothing, and that
 * the value stops at the top instead of wrapping.
 */
package com.zenlevio.imuscle.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.pickers.HeartPicker;
import com.the3d4medical.imuscle2.smartphones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The heart-rate dial: dragging its handle, the 50-200 range across the top, and values set from code. */
@RunWith(RobolectricTestRunner.class)
public class CircleControlViewTest {
    /**
     * Touch distance from the centre. The second test also uses it as the handle radius, so the
     * touches land on the handle.
     */
    private static final int RADIUS = 55;

    private Activity mActivity;
    /**
     * One down time is shared by every event of a gesture, as MotionEvent expects.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void touch(CircleControlView view, int action, double degrees, double radius) {
        // x uses sin and y uses minus cos, so 0° is the top and 90° the right side, because screen
        // y grows downward.
        float x = (float)(view.getWidth() / 2 + radius * Math.sin(Math.toRadians(degrees)));
        float y = (float)(view.getHeight() / 2 - radius * Math.cos(Math.toRadians(degrees)));
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = SystemClock.uptimeMillis();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Drags the handle from its place (at the angle of value) through the given angles. */
    private void drag(CircleControlView view, int value, double... degrees) {
        // The start angle for a value: 120 gives 360 × 70 / 150 = 168°.
        touch(view, MotionEvent.ACTION_DOWN, 360.0 * (value - 50) / 150, RADIUS);
        for (double angle : degrees) {
            touch(view, MotionEvent.ACTION_MOVE, angle, RADIUS);
        }
        touch(view, MotionEvent.ACTION_UP, degrees[degrees.length - 1], RADIUS);
    }

    @Test
    public void draggingTheHeartPickerHandleSelectsTheRate() {
        HeartPicker picker = new HeartPicker(mActivity);
        final List<Integer> selected = new ArrayList<Integer>();
        picker.setHeartPickerListener(new HeartPicker.HeartPickerListener() {
            @Override
            public void onSelect(int value) {
                selected.add(value);
            }
        });
        mActivity.setContentView(picker);
        ShadowLooper.idleMainLooper();

        // The gesture goes from 168° back through 150° and 120° to 90°. By the same mapping a
        // quarter turn is 50 + 37.5, and the dial shows 88.
        drag((CircleControlView)picker.findViewById(R.id.circle_control), 120, 150, 120, 90);
        assertEquals("88", ((TextView)picker.findViewById(R.id.value)).getText().toString());

        // The value is reported only when done is pressed, and only once.
        picker.findViewById(R.id.done_button).performClick();
        assertEquals(Arrays.asList(88), selected);
    }

    @Test
    public void theHandleStopsAtTheTopAndValuesFromCodeAreNotReported() {
        CircleControlView view = new CircleControlView(mActivity, null);
        view.setMinValue(50);
        view.setMaxValue(200);
        view.setHandleRadius(RADIUS);
        final List<Integer> values = new ArrayList<Integer>();
        view.setCircleControlViewListener(new CircleControlView.CircleControlViewListener() {
            @Override
            public void onValueChange(int value) {
                values.add(value);
            }
        });
        mActivity.setContentView(view, new ViewGroup.LayoutParams(160, 160));
        ShadowLooper.idleMainLooper();

        // An out-of-range value and then 185 are set from code; neither reaches the listener.
        view.setCurrentValue(500);
        view.setCurrentValue(185);
        assertEquals(Arrays.asList(), values);

        // a touch off the handle moves nothing
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 90, RADIUS);
        touch(view, MotionEvent.ACTION_UP, 90, RADIUS);
        assertEquals(Arrays.asList(), values);

        // clockwise across the top stays at the maximum, and back counter-clockwise leaves it
        drag(view, 185, 348, 12, 60);
        drag(view, 200, 330);
        assertEquals(Arrays.asList(195, 200, 188), values);

        // counter-clockwise across the top from near the minimum stays at the minimum
        values.clear();
        view.setCurrentValue(55);
        // 55 sits at 12°. Going back to 350° crosses the top, so it stops at 50 instead of jumping
        // near 196.
        drag(view, 55, 350);
        assertEquals(Arrays.asList(50), values);
    }
}
