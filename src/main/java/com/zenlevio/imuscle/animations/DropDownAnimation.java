/*
 * Animates a view's layout height between 0 and a target: it grows when down is true and shrinks
 * to 0 otherwise, writing the height into the layout params on each frame.
 */
package com.zenlevio.imuscle.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnimation extends Animation {
    private View mView;
    private int mTargetHeight;
    private boolean mDown;

    public DropDownAnimation(View view, int targetHeight, boolean down) {
        this.mView = view;
        this.mTargetHeight = targetHeight;
        this.mDown = down;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (this.mDown) {
            this.mView.getLayoutParams().height = (int)(this.mTargetHeight * interpolatedTime);
        } else {
            this.mView.getLayoutParams().height = (int)(this.mTargetHeight * (1 - interpolatedTime));
        }

        // The new height only takes effect after a layout pass.
        this.mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
