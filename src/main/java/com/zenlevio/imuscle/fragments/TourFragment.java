/*
 * Shows a six-page swipeable tour: a welcome page with take-tour and skip buttons, then five image
 * pages, all hosted in a HorizontalPager with a dot indicator and a title above. The pager's
 * screen-switch callback and the next and take-tour buttons all set mCurrentPage and then call
 * showPage. showPage updates the title, the indicator and the next button's visibility, and closes
 * the tour once the index reaches 6. Closing, whether from the close or skip buttons or by
 * advancing past the last page, drops the tablet rotation subscription and calls the TourListener.
 * That listener must be set with setTourListener before then, or the host is never told.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.HorizontalPager;
import com.zenlevio.imuscle.views.SetsIndicatorView;
import com.the3d4medical.imuscle2.smartphones.R;

public class TourFragment extends LinearLayout {

	private View mView;
	private Context mContext;
	private TextView mTitleView;
	private Button mCloseTabButton;
	private Button mNextTabButton;
	private FrameLayout mImageFrame;
	private Button mCloseButton;
	private Button mNextButton;
	
	private TourListener mListener;
	private int mCurrentPage;
	private HorizontalPager horizontalPager;
	private SetsIndicatorView indicatorView;
	
	private EventService.Command mRotateCommand;
	
	public TourFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.tour, this);
		// Registering a no-op listener makes the root clickable, so taps on the tour are consumed
		// here instead of reaching views behind it.
		mView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	
		mTitleView = (TextView)mView.findViewById(R.id.title_view);		
		mImageFrame = (FrameLayout)mView.findViewById(R.id.image_frame);
		
		// Both branches look up the same ids but store them in different fields, leaving the other
		// pair null; showPage repeats the same isTablet test to pick the pair, so the two checks
		// must stay in step.
		if (Utils.isTablet(mContext)) {
			mCloseTabButton = (Button)mView.findViewById(R.id.close_button);
			mNextTabButton = (Button)mView.findViewById(R.id.next_button);	
			
			mCloseTabButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					close();
				}
			});
			
			mNextTabButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The index is advanced before the pager scrolls and before showPage runs; on
					// the last page the next button is hidden, so this path does not normally
					// reach 6.
					mCurrentPage++;
					horizontalPager.setCurrentScreen(mCurrentPage, true);
					showPage();
				}
			});
		} else {
			mCloseButton = (Button)mView.findViewById(R.id.close_button);
			mNextButton = (Button)mView.findViewById(R.id.next_button);	
			
			mCloseButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					close();
				}
			});
			
			mNextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mCurrentPage++;
					horizontalPager.setCurrentScreen(mCurrentPage, true);
					showPage();
				}
			});
		}
		
		indicatorView = (SetsIndicatorView) mView.findViewById(R.id.indicator_view);
		indicatorView.setBitmaps(BitmapFactory.decodeResource(getResources(), R.drawable.tour_dot), BitmapFactory.decodeResource(getResources(), R.drawable.tour_dot_selected));
		// The count of 6 matches the six pages added below and the 0 to 5 range that showPage
		// titles.
		indicatorView.setCount(6);
		
		horizontalPager = new HorizontalPager(mContext);
		// Keeps mCurrentPage in step with the pager when the screen changes by swiping, so the
		// title and dots follow the visible page.
		horizontalPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener(){
	        public void onScreenSwitched(final int screen) {
	        	mCurrentPage = screen;
	    		showPage();
	        }
	    });
		((FrameLayout)mView.findViewById(R.id.pages_scrollview)).addView(horizontalPager);


		// A single 310 by 420 dp params object is shared by all six pages, so every page gets the
		// same size.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertDpToPixels(mContext, 310), Utils.convertDpToPixels(mContext, 420));
		params.leftMargin = 0;
		params.rightMargin = 0;
		
		// The page is inflated with no parent, so the explicit params set on the next line decide
		// its size inside the pager.
		View view = layoutInflater.inflate(R.layout.tour_page_welcome, null);
		view.setLayoutParams(params);
		
	    Button takeTourButton = (Button) view.findViewById(R.id.take_tour_button);
	    takeTourButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentPage++;
				horizontalPager.setCurrentScreen(mCurrentPage, true);
				showPage();		
			}
		});
	    
	    Button skipTourButton = (Button) view.findViewById(R.id.skip_tour_button);
	    skipTourButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		horizontalPager.addView(view);
		
		view = layoutInflater.inflate(R.layout.tour_page, null);
		view.setLayoutParams(params);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.tour_page_2));		
		horizontalPager.addView(view);

		view = layoutInflater.inflate(R.layout.tour_page, null);
		view.setLayoutParams(params);
		imageView = (ImageView) view.findViewById(R.id.image_view);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.tour_page_3));
		horizontalPager.addView(view);
		
		view = layoutInflater.inflate(R.layout.tour_page, null);
		view.setLayoutParams(params);
		imageView = (ImageView) view.findViewById(R.id.image_view);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.tour_page_4));
		horizontalPager.addView(view);
		
		view = layoutInflater.inflate(R.layout.tour_page, null);
		view.setLayoutParams(params);
		imageView = (ImageView) view.findViewById(R.id.image_view);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.tour_page_5));
		horizontalPager.addView(view);
		
		view = layoutInflater.inflate(R.layout.tour_page, null);
		view.setLayoutParams(params);
		imageView = (ImageView) view.findViewById(R.id.image_view);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.tour_page_6));
		horizontalPager.addView(view);
		
		// Starts on the welcome page so the title and the first dot are set before the view is
		// shown.
		mCurrentPage = 0;
		showPage();
		
		// Tablets only: after each configuration change the tour is brought back in front of its
		// siblings. This subscription is removed only in close, and the cast assumes the view has
		// a ViewGroup parent by then.
		if (Utils.isTablet(mContext)) {
			mRotateCommand = new EventService.Command() {
				public void onCommand(Object data) {
					((ViewGroup)getParent()).bringChildToFront(TourFragment.this);
				}
			};
			EventService.getInstance().addSubscription("ConfigurationDidChanged", mRotateCommand);
		}
	}

	private void showPage() {
		// Any page below 5 shows the next button again, because case 5 hides it; swiping back from
		// the last page restores it this way.
		if (mCurrentPage < 5) {
			if (Utils.isTablet(mContext)) {
				mNextTabButton.setVisibility(View.VISIBLE);
			} else {
				mNextButton.setVisibility(View.VISIBLE);
			}			
		}
		
		switch (mCurrentPage) {
			case 0:
				mTitleView.setText(mContext.getString(R.string.welcome));
				break;
			case 1: 
				mTitleView.setText(mContext.getString(R.string.working_with_muscles));
				break;
			case 2: 
				mTitleView.setText(mContext.getString(R.string.working_with_exercises));				
				break;
			case 3: 
				mTitleView.setText(mContext.getString(R.string.workouts));				
				break;
			case 4: 
				mTitleView.setText(mContext.getString(R.string.progress));				
				break;
			case 5:
				mTitleView.setText(mContext.getString(R.string.that_it));
				if (Utils.isTablet(mContext)) {
					mNextTabButton.setVisibility(View.INVISIBLE);
				} else {
					mNextButton.setVisibility(View.INVISIBLE);					
				}
				break;				
		}
		// Index 6 means the user moved past the last page; the tour closes instead of setting a
		// seventh dot that the indicator, set to six, does not have.
		if (mCurrentPage == 6) {
			close();
		} else {
			indicatorView.setCurrentIndex(mCurrentPage);
		}		
	}
	
	private void close() {
		// On phones mRotateCommand stays null, so there is nothing to unsubscribe.
		if (mRotateCommand != null) {
			EventService.getInstance().removeSubscription("ConfigurationDidChanged", mRotateCommand);
		}
		if (mListener != null) {
			mListener.onClose();
		}
	}
	
	public void setTourListener(TourListener listener) {
		mListener = listener;
	}
	
	public interface TourListener {
		void onClose();
	}
	
}
