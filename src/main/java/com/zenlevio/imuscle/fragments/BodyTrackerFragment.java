/*
 * Hosts the body tracker screen, switching one content frame between a track view and a results
 * view through a radio group. Two flags record which results tab and which main view are showing.
 * The share button reappears only when the results view is on its weight tab, and on tablets a
 * configuration change rebuilds the track view in place. Sharing first checks connectivity, then
 * opens a popup whose chosen type is passed to the results view.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.ShareView;
import com.the3d4medical.imuscle2.smartphones.R;

public class BodyTrackerFragment extends LinearLayout {

	private View mView;
	private Context mContext;
	private PopupView mPopupView;
	private TextView mHintView;
	private FrameLayout mMainFrame;
	private FrameLayout mContentFrame;
	private Button mShareButton;
	/**
	 * Starts true to match the results view, which opens on its weight tab; the results listener
	 * keeps it updated after that.
	 */
	private boolean isWeigthVisible;
	private boolean isTrackVisible;
	private BodyTrackerTrackFragment mTrackFragment;
	private BodyTrackerResultsFragment mResultsFragment;
	private EventService.Command mRotateCommand;

	public BodyTrackerFragment(Context context) {
		super(context, null);
		mContext = context;
		LayoutInflater container = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = container.inflate(R.layout.body_tracker, this);
		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
		mContentFrame = (FrameLayout) mView.findViewById(R.id.content_frame);
		mHintView = (TextView) mView.findViewById(R.id.track_hint);
		mShareButton = (Button) mView.findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, a dialog with a do-nothing OK button is shown and no share popup
				// is built.
				if (!Utils.isOnline(mContext)) {
					ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
					AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
					builder.setTitle(mContext.getString(R.string.no_internet_title));
					builder.setMessage(mContext.getString(R.string.no_internet_desc));
					builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {}
					});
					builder.show();
					return;
				}
				ShareView shareView = new ShareView(mContext, null);
				shareView.setOnShareListener(new ShareView.OnShareListener() {
					@Override
					public void onShare(ShareHelper.Type shareType) {
						// The popup is dismissed first, and the chosen share type is then handed
						// to the results view, which shares the weight progress.
						mPopupView.dismiss(true);
						mResultsFragment.share(shareType);
					}
				});
				mPopupView = new PopupView(mContext);
				mPopupView.setContentView(shareView);
				mPopupView.showInView(mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);
			}
		});
		mTrackFragment = new BodyTrackerTrackFragment(mContext, null);
		mResultsFragment = new BodyTrackerResultsFragment(mContext, null);
		mResultsFragment.setBodyTrackerResultsFragmentListener(new BodyTrackerResultsFragment.BodyTrackerResultsFragmentListener() {
			@Override
			public void onWeightProgressSelect() {
				isWeigthVisible = true;
				mShareButton.setVisibility(VISIBLE);
			}

			@Override
			public void onMeasurementProgressSelect() {
				isWeigthVisible = false;
				mShareButton.setVisibility(INVISIBLE);
			}
		});
		RadioGroup progressType = (RadioGroup) mView.findViewById(R.id.progress_type);
		progressType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// The content frame holds one view at a time, so the previous view is removed
				// before the selected one is added.
				mContentFrame.removeAllViews();
				if (i == R.id.track_button) {
					mShareButton.setVisibility(INVISIBLE);
					mContentFrame.addView(mTrackFragment);
					// The track hint is toggled only on phones; on tablets it keeps whatever
					// visibility the layout gave it.
					if (!Utils.isTablet(mContext)) {
						mHintView.setVisibility(VISIBLE);
					}
					isTrackVisible = true;
				} else {
					if (isWeigthVisible) {
						mShareButton.setVisibility(VISIBLE);
					} else {
						mShareButton.setVisibility(INVISIBLE);
					}
					if (!Utils.isTablet(mContext)) {
						mHintView.setVisibility(INVISIBLE);
					}
					mContentFrame.addView(mResultsFragment);
					isTrackVisible = false;
				}
			}
		});

		// The initial state matches the track tab: the track view is shown and share is hidden,
		// since share applies only to weight results.
		mContentFrame.addView(mTrackFragment);
		mShareButton.setVisibility(INVISIBLE);
		isWeigthVisible = true;
		isTrackVisible = true;
		MainActivity.setTitle(mContext.getString(R.string.body_tracker));
		// On tablets, a configuration change replaces the track view with a new instance and
		// reopens its popup if it was open. The new view is added right away only while the track
		// tab is showing; otherwise the radio handler adds it later through the same field.
		if (Utils.isTablet(mContext)) {
			mRotateCommand = new EventService.Command() {
				@Override
				public void onCommand(Object data) {
					boolean isVisible = mTrackFragment.isPopupVisible;
					mTrackFragment.hidePopup();
					mContentFrame.removeView(mTrackFragment);
					mTrackFragment = new BodyTrackerTrackFragment(mContext, null);
					if (isTrackVisible) {
						mContentFrame.addView(mTrackFragment);
						if (isVisible) {
							mTrackFragment.showPopup();
						}
					}
				}
			};
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The subscription lasts only while the view is attached; mRotateCommand exists only on
		// tablets, hence the null check.
		if (mRotateCommand != null) EventService.getInstance().addSubscription("ConfigurationDidChanged", mRotateCommand);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("ConfigurationDidChanged", mRotateCommand);
	}
}
