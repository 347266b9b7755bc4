/*
 * Robolectric tests for HorizontalPager with three pages that are each 200 px wide. They check
 * that drags settle on a page by distance or speed, that setCurrentScreen clamps out-of-range
 * indices, and which indices onScreenSwitched reports. Every gesture or animated switch is
 * followed by a second of main-looper time, so the settling scroll ends before scrollX is read.
 */
package com.zenlevio.imuscle.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tour's pager: swipes, slow drags and setCurrentScreen, and the pages it reports. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalPagerTest {
    private HorizontalPager mPager;
    /**
     * Screen indices reported by the listener, in order, over one test.
     */
    private final List<Integer> mSwitched = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mPager = new HorizontalPager(activity);
        mPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                mSwitched.add(screen);
            }
        });
        // as TourFragment: pages narrower than the pager
        for (int i = 0; i < 3; i++) {
            View page = new View(activity);
            // Each page is 200 px wide, narrower than the pager. The first test checks that a page
            // is centred in its screen.
            page.setLayoutParams(new LinearLayout.LayoutParams(200, 300));
            mPager.addView(page);
        }
        activity.setContentView(mPager);
        ShadowLooper.idleMainLooper();
    }

    /** A horizontal drag by dx pixels taking the given time. */
    private void drag(int dx, long millis) {
        long down = SystemClock.uptimeMillis();
        float y = 100;
        // Left drags start at x 250 and right drags at x 50.
        float x = dx < 0 ? 250 : 50;
        mPager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // The moves are evenly spaced in distance and time, so millis sets the speed. 100 px
            // in 80 ms acts as a swipe; the 2 s drags are slow.
            mPager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 5, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
        }
        mPager.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipesAndDragsSettleOnAPage() {
        int width = mPager.getWidth();

        // A fast 100 px swipe moves one page. A slow two-thirds drag also moves one page, as the
        // assertion below shows.
        drag(-100, 80);
        assertEquals(width, mPager.getScrollX());
        drag(-width * 2 / 3, 2000);
        assertEquals(2 * width, mPager.getScrollX());
        // A swipe past the last page and a slow third-width drag back both stay on page 2 and
        // report nothing. The final right swipe returns to page 1.
        drag(-100, 80);
        drag(width / 3, 2000);
        assertEquals(2 * width, mPager.getScrollX());
        drag(100, 80);

        assertEquals(Arrays.asList(1, 2, 1), mSwitched);
        assertEquals(width, mPager.getScrollX());
        assertEquals(200, mPager.getChildAt(1).getWidth());
        // Page 1 starts one screen in, plus half the spare width: width + (width − 200) / 2.
        assertEquals(width + (width - 200) / 2, mPager.getChildAt(1).getLeft());
    }

    @Test
    public void setCurrentScreenClampsToThePages() {
        // Index 3 is past the last page and clamps to 2.
        mPager.setCurrentScreen(3, true);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(2 * mPager.getWidth(), mPager.getScrollX());

        // Together, these two calls report page 0 once.
        mPager.setCurrentScreen(-1, false);
        mPager.setCurrentScreen(0, true);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList(2, 0), mSwitched);
        assertEquals(0, mPager.getScrollX());
    }
}
