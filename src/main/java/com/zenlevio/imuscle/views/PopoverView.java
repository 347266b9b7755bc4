/*
 * Builds a popover from two children of a RelativeLayout. One is a frame with a bordered
 * background around the given content view; the other is an image view for the arrow, which starts
 * with the up image. The four arrow resource ids are protected, so subclasses can replace them. No
 * position rules are set here, so both children sit at the layout's top-left until something
 * places them.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.the3d4medical.imuscle2.smartphones.R;

/** A bubble holding a content view, with an arrow image for each side it can point from; subclasses set their images. */
public class PopoverView extends RelativeLayout {
    protected FrameLayout mPopoverFrame;
    protected ImageView mArrowView;
    protected int mArrowUpDrawable = R.drawable.popover_arrow_up;
    protected int mArrowDownDrawable = R.drawable.popover_arrow_down;
    protected int mArrowLeftDrawable = R.drawable.popover_arrow_left;
    protected int mArrowRightDrawable = R.drawable.popover_arrow_right;

    public PopoverView(Context context, View contentView) {
        super(context);

        this.mPopoverFrame = new FrameLayout(context);
        this.mPopoverFrame.setBackgroundResource(R.drawable.popup_bordered_background);
        this.mPopoverFrame.addView(contentView);
        addView(this.mPopoverFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.mArrowView = new ImageView(context);
        // A subclass that assigns mArrowUpDrawable in its own field initialiser does so after this
        // line has run. It must call setPopoverArrowUpDrawable to change the image shown.
        this.mArrowView.setImageResource(this.mArrowUpDrawable);
        addView(this.mArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPopoverBackgroundDrawable(int resId) {
        this.mPopoverFrame.setBackgroundResource(resId);
    }

    public void setPopoverArrowUpDrawable(int resId) {
        this.mArrowUpDrawable = resId;
        // Only the up setter refreshes the arrow view; the other three setters just store the id.
        this.mArrowView.setImageResource(resId);
    }

    public void setPopoverArrowDownDrawable(int resId) {
        this.mArrowDownDrawable = resId;
    }

    public void setPopoverArrowLeftDrawable(int resId) {
        this.mArrowLeftDrawable = resId;
    }

    public void setPopoverArrowRightDrawable(int resId) {
        this.mArrowRightDrawable = resId;
    }
}
