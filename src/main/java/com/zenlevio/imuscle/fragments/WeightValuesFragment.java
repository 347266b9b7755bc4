/*
 * Lets the user pick which weights of one equipment category are available, in either kilograms or
 * pounds. mItems holds every selectable weight and mValues the chosen subset, both loaded from
 * DataHelper for the current key and unit. List taps toggle entries in mValues within the min and
 * max limits. The selection is written back under key + "_" + unit whenever the unit button
 * switches units and when Done is pressed, after which the listener's onDone lets the owner remove
 * this view. The title, icon, limit and note setters run after construction, which has already
 * loaded the list.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.imuscle.adapters.WeightValuesAdapter;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WeightValuesFragment extends FrameLayout {

	private Context mContext;
	private View mView;
	private TextView mTitleView;
	private TextView mNoteView;
	private TextView mCountView;
	private ImageView mIconView;
	private Button mWeightTypeButton;
	private Button mDoneButton;
	private ListView mListView;
	private String mWeightType;
	/**
	 * Selected weights, persisted by saveValues; the adapter receives this same list, so changes
	 * made here show after notifyDataSetChanged.
	 */
	private ArrayList<Number> mValues;
	/**
	 * Every weight offered for the current key and unit; list positions index into this list.
	 */
	private ArrayList<Number> mItems;
	private String mKey;
	
	/**
	 * Both stay 0 until the setters run; the click handler reads them at tap time, so setting them
	 * after construction still takes effect.
	 */
	private int mMinCount;
	private int mMaxCount;
	
	public WeightValuesFragment(Context context, String key, String weightType) {
		super(context, null);
		mContext = context;

		mKey = key;
		mWeightType = weightType;
		
		mValues = new ArrayList<Number>();
		mItems = new ArrayList<Number>();
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.weight_settings_values, this);
		
		mTitleView = (TextView) mView.findViewById(R.id.title);
		mNoteView = (TextView) mView.findViewById(R.id.note);
		mCountView = (TextView) mView.findViewById(R.id.count);
		mIconView = (ImageView) mView.findViewById(R.id.icon);
		mWeightTypeButton = (Button) mView.findViewById(R.id.weight_type_button);
		mWeightTypeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving before toggling stores the selection under the old unit's key, so
				// switching back reloads it instead of losing it.
				saveValues();
				
				// Any value other than "K" becomes "K", so an unexpected unit string turns into
				// kilograms on the first tap.
				if (mWeightType.equals("K")) {
					mWeightType = "P";
				} else {
					mWeightType = "K";
				}
				reloadValues();
			}
		});
		
		mDoneButton = (Button) mView.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saves even when no listener is set.
				saveValues();
				if (mListener != null) {
					mListener.onDone();
				}
			}
		});
		
		mListView = (ListView) mView.findViewById(R.id.list);
		
		// Runs before setMaxCount has been called, so the count label reads n/0 until the owner
		// sets the limit.
		reloadValues();
	}
	
	public void setTitle(String title) {
		mTitleView.setText(title);
	}
	
	public void setIcon(Drawable icon) {
		mIconView.setImageDrawable(icon);
	}
	
	/**
	 * Unlike setMaxCount, this does not refresh the label, since the minimum is not displayed.
	 */
	public void setMinCount(int count) {
		mMinCount = count;
	}
	
	public void setMaxCount(int count) {
		mMaxCount = count;
		
		updateCount();
	}
	
	public void setNote(String note) {
		mNoteView.setText(note);
	}
	
	private void updateCount() {
		// Shows selected count over limit; for example, 3 selected dumbbells with a limit of 18
		// gives "3/18".
		mCountView.setText(String.format("%d/%d", mValues.size(), mMaxCount));		
	}
	
	private void reloadValues() {
		mValues.clear();
		// Values are stored under key plus unit, for example "DumbbellValues_K", while items are
		// fetched with key and unit passed separately.
		mValues.addAll(DataHelper.getInstance().getWeightValues(mKey + "_" + mWeightType));
		
		mItems.clear();
		mItems.addAll(DataHelper.getInstance().getWeightItems(mKey, mWeightType));
		
		// A fresh adapter is set on each reload so the list redraws from the refilled lists.
		WeightValuesAdapter adapter = new WeightValuesAdapter(mContext, mValues, mItems);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	Number currentValue = mItems.get(position);
		    	
		    	// Any limit other than 1 acts as a toggle. A tapped weight already selected is
		    	// removed only while more than mMinCount are selected. An unselected weight is
		    	// added while fewer than mMaxCount are selected; otherwise a hint names the limit.
		    	// With a limit of 7 and 7 selected, tapping a new weight only shows the hint.
		    	if (mMaxCount != 1) {
		    		int index = 0;
			    	boolean contains = false;
		    		for (Number number : mValues) {
		    			// Compares as floats, so an Integer and a Float holding the same weight
		    			// match.
		    			if (number.floatValue() == currentValue.floatValue()) {
		    				contains = true;
		    				break;
		    			}
		    			
		    			index++;
		    		}
		    		if (contains) {
		    			if (mValues.size() > mMinCount) {
		    				mValues.remove(index);
		    				((WeightValuesAdapter) mListView.getAdapter()).notifyDataSetChanged();
		    			}
		    		} else if (mValues.size() < mMaxCount) {
		    			mValues.add(currentValue);
		    			((WeightValuesAdapter) mListView.getAdapter()).notifyDataSetChanged();
		    		} else {
		    			showHint(view, mContext.getString(R.string.weight_item_hint_any, mMaxCount));		    			
		    		}
		    	} else {
		    		// With a limit of 1 the list is a single choice that expects the current
		    		// choice at index 0: tapping it again only shows a hint, and tapping another
		    		// weight replaces it.
		    		if (currentValue.floatValue() == mValues.get(0).floatValue()) {
		    			showHint(view, mContext.getString(R.string.weight_item_hint));
		    		} else {
		    			mValues.remove(0);
		    			mValues.add(currentValue);
		    			((WeightValuesAdapter) mListView.getAdapter()).notifyDataSetChanged();
		    		}
		    	}
		    	
		    	// Runs on every tap, including taps that only showed a hint.
		    	updateCount();
		    }
		});
		
		// scroll to the first selected value
		int index = 0;
		// index ends at the position in mItems of the first selected value. It stays 0 when
		// nothing is selected and reaches mItems.size() if that value is not among the items.
		if (mValues.size() > 0) {
			for (Number number : mItems) {
    			if (number.floatValue() == mValues.get(0).floatValue()) {
    				break;
    			}
    			
    			index++;
    		}
		}
		mListView.setSelection(index);
		
		if (mWeightType.equals("K")) {
			mWeightTypeButton.setText(mContext.getString(R.string.kg));
		} else {
			mWeightTypeButton.setText(mContext.getString(R.string.lb));
		}
		
		updateCount();
	}
	
	private void saveValues() {
		// Writes under the same key-plus-unit string that reloadValues reads, so it has to run
		// before mWeightType changes.
		DataHelper.getInstance().setWeightValues(mValues, mKey + "_" + mWeightType);
	}
	
	private void showHint(View view, String message) {
		// The hint label is looked up inside the tapped row's view, so each row shows its own
		// message.
		final TextView hintView = (TextView) view.findViewById(R.id.hint);
		hintView.setText(message);
		hintView.setVisibility(View.VISIBLE);
		
		AlphaAnimation fadeIn =new AlphaAnimation(0,1);
    	fadeIn.setDuration(300);
    	fadeIn.setFillAfter(true);
    	fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
            	// Full sequence: 300 ms fade in, a 1 s hold, a 300 ms fade out, then INVISIBLE.
            	// The Handler posts to the looper of the thread running this callback.
            	new Handler().postDelayed(new Runnable() {
                    public void run() { 
                        AlphaAnimation fadeOut =new AlphaAnimation(1,0);
                    	fadeOut.setDuration(300);
                    	fadeOut.setFillAfter(true);
                    	fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {}
                            @Override public void onAnimationRepeat(Animation animation) {}
                            @Override public void onAnimationEnd(Animation animation) {
                            	// INVISIBLE rather than GONE keeps the row's layout from changing
                            	// when the hint hides.
                            	hintView.setVisibility(View.INVISIBLE);
                            }
                        });
                    	hintView.startAnimation(fadeOut);
                    }
                }, 1000);
            } 
        });
    	hintView.startAnimation(fadeIn);
		
	}
	
	private WeightValuesFragmentListener mListener;
	
	public interface WeightValuesFragmentListener {
		public void onDone();
	}	
	
	public void setWeightValuesFragmentListener(WeightValuesFragmentListener listener) {
		mListener = listener;
	}
}
