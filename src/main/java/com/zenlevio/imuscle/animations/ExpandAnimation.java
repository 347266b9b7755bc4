/*
 * Animates a view's layout height from a start height by a delta, adding the delta when expanding
 * and subtracting it otherwise, and writes the result into the layout params on each frame.
 */
package com.zenlevio.imuscle.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
    private View mView;
    private int mStartHeight;
    private int mDeltaHeight;
    private boolean mExpand;

    public ExpandAnimation(View view, int startHeight, int deltaHeight, boolean expand) {
        this.mView = view;
        this.mStartHeight = startHeight;
        this.mDeltaHeight = deltaHeight;
        this.mExpand = expand;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int height;

        if (this.mExpand) {
            height = this.mStartHeight + (int)(this.mDeltaHeight * interpolatedTime);
        } else {
            // Clamped at 0: a start of 100 with a delta of 150 ends at 0, not -50.
            height = Math.max(0, this.mStartHeight - (int)(this.mDeltaHeight * interpolatedTime));
        }

        this.mView.getLayoutParams().height = height;
        this.mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
