/*
 * Two-column number picker with a whole-part list and a fraction list, combined into a Float and
 * reported on each tap. setType rebuilds both lists and adapters for "P" or any other type, and
 * resets both selections to the first row. setCurrentValue goes the other way, splitting a number
 * into strings that it looks up in the lists. mIsUserWeight narrows the whole-part range.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.zenlevio.imuscle.adapters.DoubleListAdapter;
import com.zenlevio.imuscle.helpers.Utils;

import java.util.ArrayList;

public class WeightListView extends DoubleListView {
	private Context mContext;
	private ArrayList<String> mItems;
	private ArrayList<String> mSubItems;
	OnWeightListClickListener mListener;
	private String mType;
	private boolean mIsUserWeight;
	
	public WeightListView(Context context, AttributeSet attrs, boolean isUserWeight) {
		super(context, attrs);
		
		mContext = context;
		mIsUserWeight = isUserWeight;
		
		mItems = new ArrayList<String>();
		mSubItems = new ArrayList<String>();
		
		// Must run before the listeners fire, since onClick and setCurrentValue read mItems, the
		// adapters and mType built here.
		setType("P");
		
		mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				mItemsAdapter.setSelectedIndex(index);
				
				onClick();
			}
		});
		
		mSubItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				mSubItemsAdapter.setSelectedIndex(index);
				
				onClick();
			}
		});		
		
		mItemsView.setDividerHeight(0);
		mSubItemsView.setDividerHeight(0);
	}
	
	public void setType(String type) {
		mType = type;
		mItems.clear();
		mSubItems.clear();	
		
		// "P": whole parts 0..2205 (66..660 for user weight) with fractions .0, .25, .5, .75; any
		// other type: 0..1000 (30..300) with .0 to .9.
		if (type.equals("P")) {
			int a = 0;
			int b = 2205;
			
			if (mIsUserWeight) {
				a = 66;
				b = 660;
			}
			
			for (int i = a; i <= b; i++) {
				mItems.add(String.valueOf(i));
			}
			
			mSubItems.add(".0");
			mSubItems.add(".25");
			mSubItems.add(".5");
			mSubItems.add(".75");
		} else {
			int a = 0;
			int b = 1000;
			
			if (mIsUserWeight) {
				a = 30;
				b = 300;
			}
			
			for (int i = a; i <= b; i++) {
				mItems.add(String.valueOf(i));
			}			
			
			for (int i = 0; i < 10; i++) {
				mSubItems.add("."+String.valueOf(i));
			}			
		}
		
        mItemsAdapter = new DoubleListAdapter(mContext, mItems);
        mSubItemsAdapter = new DoubleListAdapter(mContext, mSubItems);
		
		mItemsView.setAdapter(mItemsAdapter);
		mSubItemsView.setAdapter(mSubItemsAdapter);
		
		mItemsAdapter.setSelectedIndex(0);
		mSubItemsAdapter.setSelectedIndex(0);
	}
	
	public void setCurrentValue(Number value) {
		String str;
		
		if (mType.equals("K"))
			str = String.format("%.1f", value.floatValue());
		else {
			str = String.format("%.2f", Utils.roundInches(value.floatValue()));
			
			// Drops one trailing zero, so "72.50" becomes "72.5" and matches ".5", while "72.25"
			// stays and matches ".25".
			if (str.charAt(str.length()-1) == '0') {
				str = str.substring(0, str.length()-1);
			}
		}
		
		// Locale-formatted decimals may use a comma, so it is normalised before splitting on the
		// dot; for example, type "K" and 72.5 give "72.5", whole part "72" and fraction ".5".
		str = str.replace(",", ".");
		String[] s = str.split("\\.");
		setSelectedItemIndex(mItems.indexOf(s[0]));
		setSelectedSubItemIndex(mSubItems.indexOf("."+s[1]));
	}		
	
	public interface OnWeightListClickListener {
		public void onWeightListClick(Number value);
	}	
	
	private void onClick() {
		// Concatenates the two selected strings, so "72" + ".25" parses to 72.25.
		String str = mItems.get(mItemsAdapter.getSelectedIndex()) + mSubItems.get(mSubItemsAdapter.getSelectedIndex());
		if (mListener != null)
			mListener.onWeightListClick(Float.valueOf(str));		
	}
	
	public void setOnClickListener(OnWeightListClickListener listener) {
		mListener = listener;
	}
}
