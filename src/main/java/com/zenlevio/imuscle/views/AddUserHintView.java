/*
 * Shows the add_user_hint layout as an overlay that asks its listener to close when it is tapped
 * anywhere. The owner supplies that listener through setAddUserHintListener and decides what
 * closing means.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.the3d4medical.imuscle2.smartphones.R;

public class AddUserHintView extends FrameLayout
{
    public interface AddUserHintListener
    {
        public void onClose();
    }

    private Context mContext;
    private AddUserHintListener mListener;

    public AddUserHintView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        inflater.inflate(R.layout.add_user_hint, this);

        // The click handler covers the whole view, so a tap anywhere reports onClose. With no
        // listener set, the tap does nothing.
        this.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				if(mListener != null)
					mListener.onClose();
			}
        });
    }

    public void setAddUserHintListener(AddUserHintListener listener)
    {
        mListener = listener;
    }
}
