/*
 * Inflates a row of three share buttons and turns each press into one onShare call with the
 * matching ShareHelper.Type: the mail button maps to EMAIL, the twitter button to TWITTER and the
 * facebook button to FACEBOOK. No sharing happens here; the registered OnShareListener does the
 * work. Presses before a listener is set are ignored.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlevio.imuscle.helpers.ShareHelper;
import com.the3d4medical.imuscle2.smartphones.R;

public class ShareView extends LinearLayout {
	private Context mContext;
	private Button mMailButton;
	private Button mTwitterButton;
	private Button mFacebookButton;
	/**
	 * Only one listener is kept; setOnShareListener replaces the previous one, and null disables
	 * the callbacks.
	 */
	private OnShareListener mListener;
	
	public interface OnShareListener 
	{
		public void onShare(ShareHelper.Type type);
	}		
	
	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Children are added directly to this LinearLayout because it is passed as the root.
		View view = inflater.inflate(R.layout.share, this);

		mMailButton = (Button) view.findViewById(R.id.mail_button);
		
		mMailButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onShare(ShareHelper.Type.EMAIL);
			}
		});	
		
		mTwitterButton = (Button) view.findViewById(R.id.twitter_button);
		
		mTwitterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onShare(ShareHelper.Type.TWITTER);
			}
		});			
		
		mFacebookButton = (Button) view.findViewById(R.id.facebook_button);
		
		mFacebookButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onShare(ShareHelper.Type.FACEBOOK);
			}
		});			
	}
	
	public void setOnShareListener(OnShareListener listener) 
	{
		mListener = listener;
	}	
}
