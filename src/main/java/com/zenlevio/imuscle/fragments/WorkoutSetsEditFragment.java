/*
 * A compound view that edits a workout's sets one at a time: the caller hands it a list of Set
 * objects and the name of the weight equipment, and the buttons change the set on display in
 * place. Each change reads and writes mSets at mActiveSetIndex, then calls showSet to redraw and
 * tells the optional listener through onChange. The reps, weight and side buttons open a picker in
 * an anchored PopupView on tablets or a PopupPickerView over MainActivity.mMainFrame on phones,
 * and the picker's callback closes that same popup. setSets must run before any button is tapped,
 * because every handler reads mSets.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.pickers.BallPicker;
import com.zenlevio.imuscle.pickers.BarbellPicker;
import com.zenlevio.imuscle.pickers.DumbbellPicker;
import com.zenlevio.imuscle.pickers.KettlebellPicker;
import com.zenlevio.imuscle.pickers.MachinePicker;
import com.zenlevio.imuscle.pickers.PlatePicker;
import com.zenlevio.imuscle.pickers.RepeatsPicker;
import com.zenlevio.imuscle.pickers.SidePicker;
import com.zenlevio.imuscle.pickers.WeightPicker;
import com.zenlevio.imuscle.views.PopupPickerView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.SetsIndicatorView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.List;

/**
 * A LinearLayout that inflates the sets_edit layout into itself and wires its buttons in the
 * XML-style constructor, so it can be declared directly in a layout file.
 */
public class WorkoutSetsEditFragment extends LinearLayout
{
	private View mView;
	private Context mContext;
	
	private Button mRepsButton;
	private Button mWeightButton;
	private Button mWeightTypeButton;
	private Button mSideButton;
	private Button mDeleteButton;
	private Button mAddButton;
	private Button mNextButton;
	private Button mPrevButton;
	private Button mDoneButton;
	private TextView mTitleView;
	private HorizontalScrollView mSetsScrollView;

	/**
	 * Only one of these two is used, chosen by Utils.isTablet; each picker opening replaces the
	 * field, and the picker callback dismisses whatever the field holds at that moment.
	 */
	private PopupView mPopupView;
	private PopupPickerView mPopupPickerView;
    
    /**
     * The caller's own list, not a copy, so edits, additions and removals made here show up in it
     * directly; onChange is the signal that it changed.
     */
    private List<Set> mSets;
    /**
     * Matched against picker types by case-insensitive substring in the weight button handler.
     */
    private String mWeightEquipment;
    /**
     * Index into mSets of the set on display; the delete, add, next and previous handlers keep it
     * between 0 and size - 1.
     */
    private int mActiveSetIndex;
    
    /**
     * Always starts at the first set. With an empty list showSet draws nothing, because its bounds
     * check fails for index 0.
     */
    public void setSets(List<Set> sets, String weightEquipment)
    {
    	mSets = sets;
    	mActiveSetIndex = 0;
    	mWeightEquipment = weightEquipment;
    	showSet(mActiveSetIndex);
    }
    
    private SetsIndicatorView mSetsIndicatorView;
	
    public interface WorkoutSetsEditListener
    {        
        void onSetsEditFinished();
        
        void onChange();
    }

    /**
     * Package-private and optional; every call site checks it for null first.
     */
    WorkoutSetsEditListener mListener;
    
    public WorkoutSetsEditFragment(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        
        mContext = context;
        
        mActiveSetIndex = 0;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children of this layout, and the
        // root is returned, so the lookups below search this view.
        mView = inflater.inflate(R.layout.sets_edit, this);
        
        mTitleView = (TextView) mView.findViewById(R.id.set_title);
        mRepsButton = (Button) mView.findViewById(R.id.button_reps);
        mWeightButton = (Button) mView.findViewById(R.id.button_weight);
        mWeightTypeButton = (Button) mView.findViewById(R.id.button_weight_type);
        mSideButton = (Button) mView.findViewById(R.id.button_side);
        mDeleteButton = (Button) mView.findViewById(R.id.button_delete);
        mAddButton = (Button) mView.findViewById(R.id.button_add);
        mNextButton = (Button) mView.findViewById(R.id.button_next);
        mPrevButton = (Button) mView.findViewById(R.id.button_prev);
        mDoneButton = (Button) mView.findViewById(R.id.button_done);
        mSetsScrollView = (HorizontalScrollView) mView.findViewById(R.id.sets_scroll);
        
        mRepsButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// Read when tapped so the picker opens on the current repeat count.
				Set set = mSets.get(mActiveSetIndex);
				
				RepeatsPicker repeatsPicker = new RepeatsPicker(mContext);
				repeatsPicker.setCurrentValue(set.repeats);
				repeatsPicker.setRepeatsPickerListener(new RepeatsPicker.RepeatsPickerListener()
				{
		            public void onSelect(int value)
		            {
		            	// Writes through the index current at selection time, then redraws the
		            	// whole set so the reps label updates.
		            	mSets.get(mActiveSetIndex).repeats = value;
		            	showSet(mActiveSetIndex);
		            	if (mListener != null) mListener.onChange();
		            	// Must mirror the branch that opened the popup below, otherwise the
		            	// dismiss would go to a popup that was never created or shown.
		            	if (Utils.isTablet(mContext))
		    			{
		            		mPopupView.dismiss(true);
		    			}
		    			else
		    			{
		    				mPopupPickerView.dismiss(true);
		    			}
		            }
		        });
				
				// Tablets get a popover with a left arrow pointing at the tapped button; phones
				// get a picker over the main frame.
				if (Utils.isTablet(mContext))
				{
	                mPopupView = new PopupView(mContext);
	                mPopupView.setContentView(repeatsPicker);
	                mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
	                mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_LEFT);	
				}
				else
				{
					mPopupPickerView = new PopupPickerView(mContext);
				    mPopupPickerView.setContentView(repeatsPicker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
        });
        
        mWeightButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				Set set = mSets.get(mActiveSetIndex);
				
				WeightPicker weightPicker = null;
				// First match wins, so a name holding several keywords, such as "Dumbbell
				// Machine", gets DumbbellPicker; a name with none, such as "Cable", falls through
				// to PlatePicker. Each picker is given the set's unit.
				if (mWeightEquipment.toLowerCase().contains("kettlebell"))
				{
					weightPicker = new KettlebellPicker(mContext, set.weightType);	
				}
				else if (mWeightEquipment.toLowerCase().contains("dumbbell"))
				{
					weightPicker = new DumbbellPicker(mContext, set.weightType);	
				}
				else if (mWeightEquipment.toLowerCase().contains("barbell"))
				{
					weightPicker = new BarbellPicker(mContext, set.weightType);	
				}
				else if (mWeightEquipment.toLowerCase().contains("machine"))
				{
					weightPicker = new MachinePicker(mContext, set.weightType);	
				}
				else if (mWeightEquipment.toLowerCase().contains("ball"))
				{
					weightPicker = new BallPicker(mContext, set.weightType);	
				}
				else
				{
					weightPicker = new PlatePicker(mContext, set.weightType);	
				}
				
				weightPicker.setCurrentValue(set.weight);
				weightPicker.setWeightPickerListener(new WeightPicker.WeightPickerListener()
				{
					public void onDone(float value)
		            {
						mSets.get(mActiveSetIndex).weight = value;
						// Only the weight text is refreshed here rather than calling showSet,
						// since nothing else on screen depends on the weight.
						mWeightButton.setText(Utils.formattedValue(value));
						if (mListener != null) mListener.onChange();
		            	if (Utils.isTablet(mContext))
		    			{
		            		mPopupView.dismiss(true);
		    			}
		    			else
		    			{
		    				mPopupPickerView.dismiss(true);
		    			}
		            }
		        	
		        	// Closes the popup and leaves the set's weight unchanged.
		        	public void onCancel()
		        	{
		        		if (Utils.isTablet(mContext))
		    			{
		    				mPopupView.dismiss(true);
		    			}
		    			else
		    			{
		    				mPopupPickerView.dismiss(true);
		    			}
		        	}
		        });
				
				if (Utils.isTablet(mContext))
				{
	                mPopupView = new PopupView(mContext);
	                mPopupView.setContentView(weightPicker);
	                mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
	                mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_LEFT);
				}
				else
				{
					mPopupPickerView = new PopupPickerView(mContext);
				    mPopupPickerView.setContentView(weightPicker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
        });
        
        // Toggles the unit between pounds ("P") and kilograms ("K")
        mWeightTypeButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// Any unit other than "P" is treated as kilograms and switches to "P". The stored
				// weight is converted from the old unit to the new one, so the change keeps the
				// same load rather than only relabelling it.
				Set set = mSets.get(mActiveSetIndex);
				if (set.weightType.equals("P"))
				{
					set.weightType = "K";
					set.weight = Utils.convertKgLb(set.weight, "P", "K");
				}
				else
				{
					set.weightType = "P";
					set.weight = Utils.convertKgLb(set.weight, "K", "P");
				}
				
				showSet(mActiveSetIndex);
				if (mListener != null) mListener.onChange();
			}
        });
        
        mSideButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				SidePicker sidePicker = new SidePicker(mContext);
				sidePicker.setSidePickerListener(new SidePicker.SidePickerListener()
				{
		            public void onSelect(String value)
		            {
		            	// The chosen string is stored as-is and shown verbatim on the side button
		            	// by showSet.
		            	mSets.get(mActiveSetIndex).limbs = value;
		            	showSet(mActiveSetIndex);
		            	if (mListener != null) mListener.onChange();
		            	if (Utils.isTablet(mContext))
		    			{
		            		mPopupView.dismiss(true);
		    			}
		    			else
		    			{
		    				mPopupPickerView.dismiss(true);
		    			}
		            }
		        });
				
				if (Utils.isTablet(mContext))
				{
	                mPopupView = new PopupView(mContext);
	                mPopupView.setContentView(sidePicker);
	                mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
	                mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_LEFT);
				}
				else
				{
					mPopupPickerView = new PopupPickerView(mContext);
				    mPopupPickerView.setContentView(sidePicker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
        });
        
        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// The last remaining set can never be deleted, so the list stays non-empty.
				// Example: with 3 sets and index 2, removal leaves 2 sets and the index is clamped
				// to 1; deleting index 1 of 3 keeps index 1, which now shows the former third set.
				// onChange fires even when nothing was removed.
				if (mSets.size() > 1)
				{
					mSets.remove(mActiveSetIndex);
					if(mActiveSetIndex >= mSets.size())
					{
						mActiveSetIndex = mSets.size() - 1;
					}
					showSet(mActiveSetIndex);
				}
				
				if(mListener != null)
	    		{
					mListener.onChange();
	    		}
			}
        });
        
        mAddButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// The new set copies every displayed field of the current set and gets a handle to
				// the writable database from the DatabaseHelper instance.
				Set currentSet = mSets.get(mActiveSetIndex);		
				Set set = new Set(DatabaseHelper.getInstance(mContext).getWritableDatabase());
				set.workoutID = currentSet.workoutID;
				set.repeats = currentSet.repeats;
				set.weight = currentSet.weight;
				set.weightType = currentSet.weightType;
				set.hasWeight = currentSet.hasWeight;
				set.limbs = currentSet.limbs;
				// orderID is the size before the add, so with 3 sets the new one gets orderID 3
				// and becomes index 3, the active set. The limit of 20 is kept only by showSet
				// disabling this button.
				set.orderID = mSets.size();
				
				mSets.add(set);
				mActiveSetIndex = mSets.size() - 1;
				showSet(mActiveSetIndex);
				
				if(mListener != null)
	    		{
					mListener.onChange();
	    		}
			}
        });
        
        mNextButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// The clamp guards the end of the list, although showSet already disables Next on
				// the last set.
				mActiveSetIndex += 1;
				if(mActiveSetIndex >= mSets.size())
				{
					mActiveSetIndex = mSets.size() - 1;
				}
				showSet(mActiveSetIndex);
			}
        });
        
        mPrevButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				// The clamp keeps the index at 0, matching Prev being disabled on the first set.
				mActiveSetIndex -= 1;
				if(mActiveSetIndex < 0)
				{
					mActiveSetIndex = 0;
				}
				showSet(mActiveSetIndex);
			}
        });
        
        mDoneButton.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(final View v)
			{
				if(mListener != null)
	    		{
					mListener.onSetsEditFinished();
	    		}
			}
        });
     
        mSetsIndicatorView = (SetsIndicatorView) mView.findViewById(R.id.indicator_view);
		
		// The first bitmap is the inactive dot, the second the active one.
		mSetsIndicatorView.setBitmaps(
			BitmapFactory.decodeResource(getResources(), R.drawable.page_dot),
			BitmapFactory.decodeResource(getResources(), R.drawable.page_dot_active));
		
		if (!Utils.isTablet(mContext))
		{
			// On phones, each layout pass scrolls the strip by 15dp per dot so the active dot
			// lines up with its position; e.g. index 4 scrolls to 60dp. Listening for layout means
			// the scroll happens after showSet resizes the indicator.
			mSetsIndicatorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					mSetsScrollView.smoothScrollTo(mActiveSetIndex * Utils.convertDpToPixels(mContext, 15), 0);
				}
			});
		}
      
		// Consumes clicks so they don't reach views underneath
		setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{					
			}
        });
    }
    
    /**
     * An index at or past the end is ignored. The title is one-based: index 1 of 5 sets reads "Set
     * 2 of 5".
     */
    public void showSet(int index)
    {
    	if (index < mSets.size())
    	{
    		Set set = mSets.get(index);
	    	
	    	mTitleView.setText(mContext.getString(R.string.set) + " " + (index + 1) + " of " + mSets.size());   	
	    	mRepsButton.setText(set.repeats + " " + mContext.getString(R.string.reps).toLowerCase());
	    	
	    	mWeightButton.setText(Utils.formattedValue(set.weight));
	    	// Without weight, the formatted weight is replaced by the no-weight text, both weight
	    	// buttons are disabled, and their backgrounds are darkened by multiplying their
	    	// colors.
	    	if (set.hasWeight)
	    	{
	    		mWeightButton.setEnabled(true);  	
	        	mWeightTypeButton.setEnabled(true);
	        	// Filters and colors are reset explicitly because the same buttons may still be
	        	// greyed out from a previous set without weight.
	        	mWeightButton.getBackground().clearColorFilter();
	        	mWeightTypeButton.getBackground().clearColorFilter();
	        	mWeightButton.setCompoundDrawablesWithIntrinsicBounds(
	        		null, null, mContext.getResources().getDrawable(R.drawable.drop_down_arrow), null);
	        	mWeightButton.setTextColor(mContext.getResources().getColor(R.color.text));
	        	mWeightTypeButton.setTextColor(mContext.getResources().getColor(R.color.text));
	    	}
	    	else
	    	{
	    		mWeightButton.setText(mContext.getString(R.string.no_weight));
	        	mWeightButton.setEnabled(false);  	
	        	mWeightTypeButton.setEnabled(false);	        	
	        	mWeightButton.getBackground().setColorFilter(new LightingColorFilter(0x6D6D6D, 0));
	        	mWeightTypeButton.getBackground().setColorFilter(new LightingColorFilter(0x6D6D6D, 0));
	        	mWeightButton.setCompoundDrawables(null, null, null, null);
	        	mWeightButton.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
	        	mWeightTypeButton.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
	    	}    	
	    	// Any unit other than "P" is labelled kilograms, matching the toggle handler.
	    	if (set.weightType.equals("P"))
	        {
	    		mWeightTypeButton.setText(mContext.getString(R.string.lb));
	        } 
	        else 
	        {
	        	mWeightTypeButton.setText(mContext.getString(R.string.kg));
	        }
	    	
	    	mSideButton.setText(set.limbs);
	    	
	    	// Prev and Next are disabled at the ends of the list, so with a single set both are
	    	// off.
	    	if (index == 0)
	    	{
	    		mPrevButton.setEnabled(false);
	    	}
	    	else
	    	{
	    		mPrevButton.setEnabled(true);
	    	}
	    	if (index == mSets.size() - 1)
	    	{
	    		mNextButton.setEnabled(false);
	    	}
	    	else
	    	{
	    		mNextButton.setEnabled(true);
	    	}
	    	
	    	// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift;
	    	// this matches the delete handler's size > 1 check.
	    	if (mSets.size() == 1)
	    	{
	    		mDeleteButton.setVisibility(View.INVISIBLE);
	    	}
	    	else
	    	{
	    		mDeleteButton.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// Caps the list at 20 sets; this is the only place the limit is enforced.
	    	if (mSets.size() < 20)
	    	{
	    		mAddButton.setEnabled(true);
	    	}
	    	else
	    	{
	    		mAddButton.setEnabled(false);
	    	}
	    	
	    	// On phones the indicator is sized to 15dp per set by 20dp high, e.g. 5 sets give
	    	// 75dp, so the scroll offset of 15dp per index in the layout listener lines up with
	    	// its dots.
	    	if (!Utils.isTablet(mContext))
			{
	    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	    			mSets.size() * Utils.convertDpToPixels(mContext, 15), 
	    			Utils.convertDpToPixels(mContext, 20));
	    		mSetsIndicatorView.setLayoutParams(params);
	    		mSetsIndicatorView.requestLayout();
			}
			
			// The count is set before the current index, so the index is applied against the new
			// number of dots.
			mSetsIndicatorView.setCount(mSets.size());
	    	mSetsIndicatorView.setCurrentIndex(index);
    	}
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off, since every call checks
     * for null.
     */
    public void setWorkoutSetsEditListener(WorkoutSetsEditListener listener)
    {
        mListener = listener;
    }
}
