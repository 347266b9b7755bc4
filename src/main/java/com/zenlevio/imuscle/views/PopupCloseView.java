/*
 * A full-size overlay. A translucent black layer reports taps outside the content as
 * onClickBackground. Over it sits a centred vertical panel with a right-aligned done button and a
 * bordered frame for one content view. showInView adds the overlay to a parent with a 300 ms
 * fade-in. dismiss removes it at once or through PopupPickerView's fade-out.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

/** The phone's full-screen popup: a dimmed background, the content in the middle and a close button above it. */
public class PopupCloseView extends FrameLayout {
    public interface PopupCloseViewListener {
        void onClickClose();
        void onClickBackground();
    }

    private FrameLayout mContentFrame;
    private PopupCloseViewListener mListener;

    public PopupCloseView(Context context) {
        super(context, null);

        setBackgroundColor(0xB0000000);
        // Being clickable, the overlay consumes touches, so views underneath it do not receive
        // them.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PopupCloseView.this.mListener != null) {
                    PopupCloseView.this.mListener.onClickBackground();
                }
            }
        });

        // The 10 dp margin on each side leaves a band of background around the panel that still
        // reports background taps.
        int margin = Utils.convertDpToPixels(context, 10);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelParams.setMargins(margin, margin, margin, margin);
        addView(panel, panelParams);

        Button closeButton = new Button(context);
        closeButton.setText(R.string.done);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PopupCloseView.this.mListener != null) {
                    PopupCloseView.this.mListener.onClickClose();
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The button is aligned to the right edge of the full-width panel, above the content
        // frame.
        buttonParams.gravity = Gravity.RIGHT;
        panel.addView(closeButton, buttonParams);

        this.mContentFrame = new FrameLayout(context);
        this.mContentFrame.setBackgroundResource(R.drawable.popup_bordered_background);
        // The clickable content frame consumes taps on its empty areas, so a tap inside the frame
        // never counts as a background tap.
        this.mContentFrame.setClickable(true);
        panel.addView(this.mContentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPopupCloseViewListener(PopupCloseViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Any earlier content is removed first, so this method leaves exactly one child in the frame.
     */
    public void setContentView(View view) {
        this.mContentFrame.removeAllViews();
        this.mContentFrame.addView(view);
    }

    public void showInView(ViewGroup parent) {
        // ViewGroup.addView throws IllegalStateException for a view that already has a parent, so
        // the overlay must be removed before it is shown again.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(300);
        startAnimation(anim);
    }

    public void dismiss(boolean animated) {
        if (!animated) {
            PopupPickerView.removeFromParent(this);
            return;
        }

        PopupPickerView.fadeOut(this);
    }
}
