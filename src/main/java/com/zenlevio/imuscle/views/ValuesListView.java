/*
 * List that shows text labels and maps each row by index to an entry of a parallel values list, so
 * items and values must line up. A tap marks the row selected in the ValuesAdapter and reports the
 * index and value to the listener.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlevio.imuscle.adapters.ValuesAdapter;

import java.util.List;

public class ValuesListView extends ListView {
	protected ValuesAdapter mAdapter;
	OnValuesListClickListener mListener;
	private List<Object> mValues;

	public ValuesListView(Context context, List<String> items, List<Object> values) {
		super(context);
		
		mValues = values;
		mAdapter = new ValuesAdapter(context, items);

		setAdapter(mAdapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				mAdapter.setSelectedIndex(index);
				
				if (mListener != null)
					mListener.onValuesListClick(index, mValues.get(index));
			}
		});
		
		setDividerHeight(0);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public void setSelectedIndex(int index) {
		setSelection(index);
		mAdapter.setSelectedIndex(index);
	}
	
	public void setCurrentValue(Object value) {
		// indexOf compares with equals; a missing value yields -1, which is passed on.
		setSelectedIndex(mValues.indexOf(value));
	}
	
	public void setCurrentValue(String s) {
		// Casts each value to String; the first match is selected, and no match leaves the
		// selection unchanged.
		for (int i = 0; i < mValues.size(); i++) {
			if (s.equals((String) mValues.get(i))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Takes a different parameter type from View.setOnClickListener, so this is an overload, not
	 * an override.
	 */
	public void setOnClickListener(OnValuesListClickListener listener) {
		mListener = listener;
	}

	public interface OnValuesListClickListener {
		public void onValuesListClick(int index, Object value);
	}
}
