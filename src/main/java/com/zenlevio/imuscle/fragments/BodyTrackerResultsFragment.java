/*
 * Shows the current user's body tracking results in two tabs, weight progress and measurement
 * progress, inside one content frame, and reports each tab switch to a listener. update counts the
 * user's rows in stats_body and shows a hint frame instead of the content when that count is zero.
 * While attached, the view listens on EventService for tracker updates and user changes. On
 * screens not flagged large it also listens for configuration changes, which rebuild the
 * measurement view.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.the3d4medical.imuscle2.smartphones.R;

public class BodyTrackerResultsFragment extends LinearLayout {

	private View mView;
	private Context mContext;
	/**
	 * Tells the rotate handler whether the rebuilt measurement view must be put back into the
	 * frame.
	 */
	private boolean isMeasurementVisible;
	private FrameLayout mContentFrame;
	private RelativeLayout mHintFrame;
	private ImageView mTabsView;
	private WeightProgressFragment mWeightFragment;
	private MeasurementProgressFragment mMeasurementFragment;
    private BodyTrackerResultsFragmentListener mListener;
	private EventService.Command mBodyTrackerCommand;
	private EventService.Command mUserChangedCommand;
	private EventService.Command mRotateCommand;

	public BodyTrackerResultsFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater container = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = container.inflate(R.layout.body_tracker_results, this);
		mContentFrame = (FrameLayout) mView.findViewById(R.id.content_frame);
        mHintFrame = (RelativeLayout) mView.findViewById(R.id.hint_frame);
		mTabsView = (ImageView) mView.findViewById(R.id.tabs);
		mWeightFragment = new WeightProgressFragment(mContext, null);
		mMeasurementFragment = new MeasurementProgressFragment(mContext, null);
        mContentFrame.setVisibility(VISIBLE);
        mHintFrame.setVisibility(INVISIBLE);
		Button weightButton = (Button) mView.findViewById(R.id.weight_button);
		weightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab button swaps the tab strip image, replaces the frame's child, refreshes
				// the new child's data, and notifies the listener so the parent can show or hide
				// its share button.
				mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_tab_1));
				mContentFrame.removeAllViews();
				mContentFrame.addView(mWeightFragment);
				mWeightFragment.update();
				isMeasurementVisible = false;
                if (mListener != null) {
                    mListener.onWeightProgressSelect();
                }
			}
		});
		Button measurementButton = (Button) mView.findViewById(R.id.measurement_button);
		measurementButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_tab_2));
				mContentFrame.removeAllViews();
				mContentFrame.addView(mMeasurementFragment);
				mMeasurementFragment.update();
				isMeasurementVisible = true;
                if (mListener != null) {
                    mListener.onMeasurementProgressSelect();
                }
			}
		});

		// Starts on the weight tab without calling the listener; the parent sets its own matching
		// initial state.
		mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_tab_1));
		mContentFrame.addView(mWeightFragment);
		isMeasurementVisible = false;
		update();
		mBodyTrackerCommand = new EventService.Command() {
			@Override
			public void onCommand(Object data) {
				update();
			}
		};
		mUserChangedCommand = new EventService.Command() {
			// Refreshes only when a current user exists, because update reads that user's
			// identifier.
			@Override
			public void onCommand(Object data) {
				if (DataHelper.getInstance().getCurrentUser() != null) {
					update();
				}
			}
		};
		if (!getResources().getBoolean(R.bool.screen_large)) {
			mRotateCommand = new EventService.Command() {
				@Override
				public void onCommand(Object data) {
					// The popup state and lastTag are read before hidePopup so the new view can
					// reopen the popup at the same item. The new view is re-added only while the
					// measurement tab is showing.
					boolean isVisible = mMeasurementFragment.isPopupVisible;
					int lastTag = mMeasurementFragment.lastTag;
					mMeasurementFragment.hidePopup();
					mContentFrame.removeView(mMeasurementFragment);
					mMeasurementFragment = new MeasurementProgressFragment(mContext, null);
					if (isMeasurementVisible) {
						mContentFrame.addView(mMeasurementFragment);
						if (isVisible) {
							mMeasurementFragment.showPopup(lastTag);
						}
					}
				}
			};
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// shown again after the track tab: what was tracked or changed meanwhile
		mUserChangedCommand.onCommand(null);
		EventService.getInstance().addSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
		EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
		if (mRotateCommand != null) EventService.getInstance().addSubscription("ConfigurationDidChanged", mRotateCommand);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
		EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
		EventService.getInstance().removeSubscription("ConfigurationDidChanged", mRotateCommand);
	}

	public void update() {
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		int results = 0;
		// COUNT(*) without GROUP BY returns exactly one row. For example, a user with no saved
		// entries gets 0, which hides the content frame and shows the hint.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			results = cursor.getInt(0);
		}
		cursor.close();
		if (results == 0) {
            mContentFrame.setVisibility(INVISIBLE);
            mHintFrame.setVisibility(VISIBLE);
		} else {
            mContentFrame.setVisibility(VISIBLE);
            mHintFrame.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Sharing always goes through the weight view, whichever tab is shown; the parent offers share
	 * only while the weight tab is active.
	 */
	public void share(ShareHelper.Type shareType) {
		mWeightFragment.share(shareType);
	}

    /**
     * The callbacks fire only from the two tab buttons' click handlers, never from the initial
     * setup.
     */
    public interface BodyTrackerResultsFragmentListener {
        void onWeightProgressSelect();
        void onMeasurementProgressSelect();
    }

    public void setBodyTrackerResultsFragmentListener(BodyTrackerResultsFragmentListener listener) {
        mListener = listener;
    }
}
