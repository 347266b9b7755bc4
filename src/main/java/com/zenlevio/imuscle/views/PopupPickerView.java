/*
 * Shows a picker in a dimmed overlay that fills its parent. showInView adds the overlay to a
 * parent, fades it in and slides the bottom-anchored content frame up, both over DURATION ms.
 * setContentView swaps the single view inside that frame. dismiss either removes the overlay at
 * once, or slides the frame down while fadeOut fades the overlay and then detaches it from its
 * parent. fadeOut and removeFromParent are static and package-visible, so they take any view, not
 * only this class.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.the3d4medical.imuscle2.smartphones.R;

/**
 * The phone's picker popup (tablets use PopupView): a dimmed overlay over the whole parent with the picker
 * sliding up from the bottom. A tap on the overlay dismisses it.
 */
public class PopupPickerView extends FrameLayout {
    private static final int DURATION = 300;

    private FrameLayout mContentFrame;

    public PopupPickerView(Context context) {
        super(context, null);

        // 0x80000000 is black at half alpha in ARGB, the dim laid over the parent.
        setBackgroundColor(0x80000000);
        // The overlay itself is the click target, so a tap anywhere outside the content frame
        // dismisses with animation.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(true);
            }
        });

        this.mContentFrame = new FrameLayout(context);
        this.mContentFrame.setBackgroundResource(R.drawable.popup_white_background);
        // clicks on the picker must not reach the overlay
        this.mContentFrame.setClickable(true);
        // MATCH_PARENT width, WRAP_CONTENT height and Gravity.BOTTOM pin the frame to the bottom
        // edge at the height of its content.
        addView(this.mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setContentView(View view) {
        // The frame holds one view at a time; a second call replaces the first.
        this.mContentFrame.removeAllViews();
        this.mContentFrame.addView(view);
    }

    public void showInView(ViewGroup parent) {
        // The overlay must not already have a parent, since ViewGroup.addView throws
        // IllegalStateException for a child that has one.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(DURATION);
        startAnimation(fade);

        // Y goes from 1 × the frame's own height to 0, so the frame starts one full height below
        // its place and rises into it.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slide.setDuration(DURATION);
        this.mContentFrame.startAnimation(slide);
    }

    public void dismiss(boolean animated) {
        if (!animated) {
            removeFromParent(this);
            return;
        }

        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slide.setDuration(DURATION);
        // setFillAfter keeps the frame at its lowered spot after the slide, so it doesn't jump
        // back up before the overlay is removed.
        slide.setFillAfter(true);
        this.mContentFrame.startAnimation(slide);

        fadeOut(this);
    }

    // Fades the popup out, then takes it out of its parent (PopupCloseView goes the same way)
    static void fadeOut(final View popup) {
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(DURATION);
        fade.setFillAfter(true);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted rather than run inside onAnimationEnd, so the view tree is
                // changed after the animation callback has returned.
                popup.post(new Runnable() {
                    @Override
                    public void run() {
                        removeFromParent(popup);
                    }
                });
            }
        });
        popup.startAnimation(fade);
    }

    static void removeFromParent(View popup) {
        // A popup that is already detached, for example one dismissed twice, is left alone.
        if (popup.getParent() != null) {
            ((ViewGroup)popup.getParent()).removeView(popup);
        }
    }
}
