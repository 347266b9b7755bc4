/*
 * Builds editable rows for a list of workout sets and writes the user's edits straight back into
 * each SetStats. Each row shows repetitions, weight, weight unit, side, an optional heart rate and
 * a delete button. Tapping a value opens a picker, shown as an anchored popover on tablets and as
 * a picker view on phones, and the picker's callback updates the set and its button text, then
 * reports the set to the listener. Each button carries its row's SetStats as its tag, so handlers
 * find the right set even in recycled rows. The clicked set and button are kept in shared fields
 * that the picker callbacks read when a value is chosen.
 */
package com.zenlevio.imuscle.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.pickers.BallPicker;
import com.zenlevio.imuscle.pickers.BarbellPicker;
import com.zenlevio.imuscle.pickers.DumbbellPicker;
import com.zenlevio.imuscle.pickers.HeartPicker;
import com.zenlevio.imuscle.pickers.KettlebellPicker;
import com.zenlevio.imuscle.pickers.MachinePicker;
import com.zenlevio.imuscle.pickers.PlatePicker;
import com.zenlevio.imuscle.pickers.RepeatsPicker;
import com.zenlevio.imuscle.pickers.SidePicker;
import com.zenlevio.imuscle.pickers.WeightPicker;
import com.zenlevio.imuscle.views.PopupPickerView;
import com.zenlevio.imuscle.views.PopupView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.List;

public class SetsEditAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater inflater;
	private SharedPreferences sharedPref;
	/**
	 * The same list object the caller passed in, not a copy, so deleting a row also removes the
	 * set from the caller's list.
	 */
	private List<SetStats> mSets;
	/**
	 * Matched in lowercase by substring to choose which weight picker opens.
	 */
	private String mWeightEquipment;
    /**
     * Only one of these two popup fields is used, depending on Utils.isTablet, and every picker
     * callback dismisses the one that matches the device type.
     */
    private PopupView mPopupView;
    private PopupPickerView mPopupPickerView;
    /**
     * Optional, so every notification is guarded by a null check.
     */
    private SetsEditAdapterListener mListener;
    /**
     * Set by each click just before a picker opens and read by that picker's callback; a later
     * click overwrites both this field and the button field.
     */
    private SetStats selectedSet;
    private Button selectedButton;
	
	/**
	 * Runs the one-argument constructor first for the inflater and preferences, then stores the
	 * set list and equipment name.
	 */
	public SetsEditAdapter(Context c, List<SetStats> sets, String weightEquipment)
	{
		this(c);
		mSets = sets;
		mWeightEquipment = weightEquipment;
	}
	/**
	 * Leaves mSets and mWeightEquipment unset; only the three-argument constructor fills them.
	 */
	public SetsEditAdapter(Context c)
	{
		mContext = c;
		inflater = LayoutInflater.from(mContext);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
			
	/**
	 * One row per set, so the count follows mSets after every deletion.
	 */
	@Override
	public int getCount()
	{
		return mSets.size();
	}	
 
	/**
	 * Rows do not expose their set here; click handlers read it from the button tags instead.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// The layout is chosen only when a view is first inflated, so a recycled view keeps
		// whichever layout it was inflated with.
		if (convertView == null)
		{
	        // Tablets always inflate the full layout and hide or show the heart button further
	        // down.
	        if (Utils.isTablet(mContext))
	        {
	        	convertView = inflater.inflate(R.layout.sets_edit_item, parent, false);
	        }
	        else
	        {
	        	// on phones the heart rate button is only shown when calories tracking is enabled
	        	if (sharedPref.getBoolean("calories_burned", true))
	        	{
	        		convertView = inflater.inflate(R.layout.sets_edit_item, parent, false);
	        	}
	        	else
	        	{
	        		convertView = inflater.inflate(R.layout.sets_edit_item_no_heart, parent, false);	        		
	        	}
	        } 
		}

	    // get this item
	    final SetStats set = mSets.get(position);

	    ((TextView)convertView.findViewById(R.id.set_title)).setText(mContext.getString(R.string.set_number, position + 1, mSets.size()));

	    final Button reps = (Button)convertView.findViewById(R.id.button_reps);
	    final Button weight = (Button)convertView.findViewById(R.id.button_weight);
	    final Button weightType = (Button)convertView.findViewById(R.id.button_weight_type);
	    Button side = (Button)convertView.findViewById(R.id.button_side);
	    // Null when the no-heart layout was inflated, which is why every heart access below is
	    // guarded.
	    Button heart = (Button)convertView.findViewById(R.id.button_heart);
	    final Button delete = (Button)convertView.findViewById(R.id.button_delete);
	    
	    reps.setText(set.repeats + " " + mContext.getString(R.string.reps).toLowerCase());
	    weight.setText(Utils.formattedValue(set.weight));
	    // The arrow, text colors and weight text are set again on every bind because a recycled
	    // row may have had them cleared for a set without weight.
	    Drawable downArrow = mContext.getResources().getDrawable(R.drawable.drop_down_arrow);
	    weight.setCompoundDrawablesWithIntrinsicBounds(null, null, downArrow, null);
	    weight.setTextColor(mContext.getResources().getColor(R.color.text));
	    weightType.setTextColor(mContext.getResources().getColor(R.color.text));
	    if(!set.hasWeight)
	    {
	    	weight.setText(mContext.getString(R.string.no_weight));
	    	weight.setCompoundDrawables(null, null, null, null);
	    	weight.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
	    	weightType.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
	    }
	    // "P" shows the pound label; any other unit code shows kilograms.
	    if (set.weightType.equals("P"))
	    	weightType.setText(mContext.getString(R.string.lb));
	    else
	    	weightType.setText(mContext.getString(R.string.kg));
	    side.setText(set.limbs);
	    if (heart != null)
	    	heart.setText(set.heart + " " + mContext.getString(R.string.bpm));
	    
	    // Draw my own line
        if (Utils.isTablet(mContext))
        {
        	FrameLayout line = (FrameLayout)convertView.findViewById(R.id.line);
        	// layout
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPixels(mContext, 1));
    		params.addRule(RelativeLayout.ALIGN_LEFT, reps.getId());
    		params.addRule(RelativeLayout.CENTER_VERTICAL);
    		if (sharedPref.getBoolean("calories_burned", true))
    		{
    			heart.setVisibility(View.VISIBLE);
        		params.addRule(RelativeLayout.ALIGN_RIGHT, heart.getId());
    		}
    		else
    		{
    			// INVISIBLE rather than GONE keeps the heart button's space in the layout.
    			heart.setVisibility(View.INVISIBLE);
        		params.addRule(RelativeLayout.ALIGN_RIGHT, side.getId());    			
    		}

    		line.setLayoutParams(params);
        }
 
	    // Tags are reassigned on every bind so a recycled button always points at the set now
	    // shown in its row.
	    reps.setTag(set);
	    weight.setTag(set);
	    weightType.setTag(set);
	    side.setTag(set);
	    delete.setTag(set);
	    if (heart != null)
	    	heart.setTag(set);
	    
	    // set the looks
	    if(set.hasWeight)
	    {
	    	weight.setEnabled(true);
	    	weightType.setEnabled(true);
	    	// Clearing the filter undoes the darkening applied when this recycled row last showed
	    	// a set without weight.
	    	weight.getBackground().clearColorFilter();
	    	weightType.getBackground().clearColorFilter();
	    }
	    else
	    {
		    weight.setEnabled(false);
		    weightType.setEnabled(false);
		    // Multiplies the background colors by a fixed factor and adds nothing, which dims the
		    // disabled buttons.
		    weight.getBackground().setColorFilter(new LightingColorFilter(0x006D6D6D, 0x00000000));
		    weightType.getBackground().setColorFilter(new LightingColorFilter(0x006D6D6D, 0x00000000));
	    }
	    
	    weight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Reads the set from the tag rather than the captured variable, so it matches the
				// row's current binding.
				final SetStats thisSet = (SetStats)v.getTag();
				final Button thisButton = (Button)v;

				selectedSet = thisSet;
				selectedButton = thisButton;
				
				WeightPicker picker = null;

				// depending on what equipment we have, choose the correct picker
				if (mWeightEquipment.toLowerCase().contains("kettlebell"))
					picker = new KettlebellPicker(mContext, selectedSet.weightType);
				else if (mWeightEquipment.toLowerCase().contains("dumbbell"))
					picker = new DumbbellPicker(mContext, selectedSet.weightType);
				else if (mWeightEquipment.toLowerCase().contains("barbell"))
					picker = new BarbellPicker(mContext, selectedSet.weightType);
				else if (mWeightEquipment.toLowerCase().contains("machine"))
					picker = new MachinePicker(mContext, selectedSet.weightType);
				else if (mWeightEquipment.toLowerCase().contains("ball"))
					picker = new BallPicker(mContext, selectedSet.weightType);
				else
					picker = new PlatePicker(mContext, selectedSet.weightType);
				
				picker.setCurrentValue(selectedSet.weight);
				picker.setWeightPickerListener(new WeightPicker.WeightPickerListener()
				{
					// Writes the weight and updates only the clicked button's text, without a full
					// redraw, then closes the popup before notifying the listener.
					@Override
					public void onDone(float value)
					{
						selectedSet.weight = value;
						selectedButton.setText(Utils.formattedValue(selectedSet.weight));
						
						if (Utils.isTablet(mContext))
							mPopupView.dismiss(true);
						else
							mPopupPickerView.dismiss(true);
						
						if (mListener != null)
							mListener.onSetChange(selectedSet);			
					}
					
					@Override
					public void onCancel()
					{
						if (Utils.isTablet(mContext))
							mPopupView.dismiss(true);
						else
							mPopupPickerView.dismiss(true);
					}
				});
				
				// The tablet popover is attached to the main frame and anchored at the tapped
				// button with its arrow on the left.
				if (Utils.isTablet(mContext))
				{
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(picker);
					mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);				
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_LEFT);
				}
				else
				{
					// phone popup
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(picker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
		});
	    
	    weightType.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Flips the unit without a picker: "P" becomes "K", and any other code is treated
				// as kilograms and becomes "P". The weight is passed to Utils.convertKgLb with the
				// old and new unit codes.
				final SetStats thisSet = (SetStats)v.getTag();
				
				// toggle the unit and convert the weight accordingly
				if (thisSet.weightType.equals("P"))
				{
					thisSet.weightType = "K";
					thisSet.weight = Utils.convertKgLb(thisSet.weight, "P", "K");
				}
				else
				{
					thisSet.weightType = "P";
					thisSet.weight = Utils.convertKgLb(thisSet.weight, "K", "P");
				}
				
				if (mListener != null)
					mListener.onSetChange(thisSet);					

				// This handler sets no button text itself, so a redraw is needed to refresh both
				// the unit label and the converted weight.
				SetsEditAdapter.this.notifyDataSetChanged();			
			}
		});

		reps.setOnClickListener(new View.OnClickListener()
		{
	
			@Override
			public void onClick(View v)
			{
				final SetStats thisSet = (SetStats)v.getTag();
				final Button thisButton = (Button)v;

				selectedSet = thisSet;
				selectedButton = thisButton;
				final RepeatsPicker picker = new RepeatsPicker(mContext);
				// Starts the picker at the set's current repetition count.
				picker.setCurrentValue(selectedSet.repeats);
				picker.setRepeatsPickerListener(new RepeatsPicker.RepeatsPickerListener()
				{
					@Override
					public void onSelect(int value)
					{
						// The button text is rebuilt in the same "count reps" form that getView
						// uses.
						selectedSet.repeats = value;
						selectedButton.setText(selectedSet.repeats + " " + mContext.getString(R.string.reps).toLowerCase());

						if (Utils.isTablet(mContext))
							mPopupView.dismiss(true);
						else
							mPopupPickerView.dismiss(true);
						
						if (mListener != null)
							mListener.onSetChange(selectedSet);						
					}
				});
				
				if (Utils.isTablet(mContext))
				{
					// tablet popup
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(picker);
					mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_LEFT);
				}
				else
				{
					// phone popup
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(picker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
		});
		
		side.setOnClickListener(new View.OnClickListener()
		{
	
			@Override
			public void onClick(View v)
			{
				final SetStats thisSet = (SetStats)v.getTag();
				final Button thisButton = (Button)v;

				selectedSet = thisSet;
				selectedButton = thisButton;
				// No current value is given to this picker, unlike the reps, weight and heart
				// pickers.
				SidePicker picker = new SidePicker(mContext);
				picker.setSidePickerListener(new SidePicker.SidePickerListener()
				{
					@Override
					public void onSelect(String value)
					{
						// The chosen string is stored as is and shown directly as the button text.
						selectedSet.limbs = value;
						selectedButton.setText(selectedSet.limbs);
						
						if (Utils.isTablet(mContext))
							mPopupView.dismiss(true);
						else
							mPopupPickerView.dismiss(true);
						
						if (mListener != null)
							mListener.onSetChange(selectedSet);						
					}
				});
				
				if (Utils.isTablet(mContext))
				{
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(picker);
					mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowLeftImage(R.drawable.popover_graph_arrow_left);
					
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_RIGHT);
				}
				else
				{
					// phone popup
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(picker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
		});
		
		// Phones using the no-heart layout have no heart button, so no handler is attached there.
		if (heart != null)
		{
			heart.setOnClickListener(new View.OnClickListener()
			{
		
				@Override
				public void onClick(View v)
				{
					final SetStats thisSet = (SetStats)v.getTag();
					final Button thisButton = (Button)v;

					selectedSet = thisSet;
					selectedButton = thisButton;
					HeartPicker picker = new HeartPicker(mContext);
					picker.setCurrentValue(selectedSet.heart);
					picker.setHeartPickerListener(new HeartPicker.HeartPickerListener()
					{
						@Override
						public void onSelect(int value)
						{
							// Stores the picked heart rate and rebuilds the "value bpm" text that
							// getView would show.
							selectedSet.heart = value;
							selectedButton.setText(selectedSet.heart + " " + mContext.getString(R.string.bpm));
							
							
							if (Utils.isTablet(mContext))
								mPopupView.dismiss(true);
							else
								mPopupPickerView.dismiss(true);
							
							if (mListener != null)
								mListener.onSetChange(selectedSet);							
						}
					});
					
					if (Utils.isTablet(mContext))
					{
						// tablet popup
						mPopupView = new PopupView(mContext);
						mPopupView.setContentView(picker);
						mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
						mPopupView.setArrowRightImage(R.drawable.popover_graph_arrow_right);
						mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_RIGHT);
					}
					else
					{
						// phone popup
						mPopupPickerView = new PopupPickerView(mContext);
						mPopupPickerView.setContentView(picker);
						mPopupPickerView.showInView(MainActivity.mMainFrame);
					}
				}
			});
		}
        
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SetStats toDelete = (SetStats)v.getTag();

		        // Wraps the context in a Holo dialog theme so the confirmation is styled as a
		        // dialog.
		        final ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(wrapper);
				alertDialog.setTitle(mContext.getString(R.string.delete_set_title));
				alertDialog.setMessage(mContext.getString(R.string.delete_set_message));
				// Not cancelable, so the dialog closes only through one of its two buttons.
				alertDialog.setCancelable(false);
				
		        // Confirm deletion
		        alertDialog.setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete the set
						toDelete.delete();
						mSets.remove(toDelete);
						notifyDataSetChanged();
					}
				});
		        
		        // Cancel deletion
		        alertDialog.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					// Does nothing; the dialog simply closes and the set is kept.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		        
		        // Show
		        alertDialog.show();				
			}
		});
	    
	    return convertView;
	}
	/**
	 * Called with the edited set after a picker sets its value or after the unit is toggled.
	 */
	public interface SetsEditAdapterListener
	{
		public void onSetChange(SetStats editedSet);
	}
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setSetsEditAdapterListener(SetsEditAdapterListener listener)
	{
		mListener = listener;
	}
}
