/*
 * Shows a list of SetStats as read-only rows. Each row gets a title with its 1-based index and the
 * total, the set's start date, reps, weight, unit, side and heart rate. All its buttons are
 * disabled and tinted, no click listeners are attached, and the list is only read.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevio.imuscle.data.SetStats;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class SetsBestAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater inflater;

	private List<SetStats> mSets;

	public SetsBestAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	public SetsBestAdapter(Context context, List<SetStats> sets) {
		this(context);
		mSets = sets;
	}

	@Override
	public int getCount() {
		return mSets.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sets_best_item, parent,
					false);
		}

		final SetStats set = mSets.get(position);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.set_title);
		titleView.setText(mContext.getString(R.string.set_number, (position + 1),
				mSets.size()));
		
		TextView dateView = (TextView) convertView.findViewById(R.id.set_date);
		// Formats startTime as month/day/year, building a new SimpleDateFormat on each bind.
		dateView.setText(new SimpleDateFormat("MM/dd/yyyy").format(set.startTime));

		final Button repsButton = (Button) convertView
				.findViewById(R.id.button_reps);
		final Button weightButton = (Button) convertView
				.findViewById(R.id.button_weight);
		final Button weightTypeButton = (Button) convertView
				.findViewById(R.id.button_weight_type);
		final Button sideButton = (Button) convertView
				.findViewById(R.id.button_side);
		final Button heartButton = (Button) convertView
				.findViewById(R.id.button_heart);

		repsButton
		.setText(set.repeats + " " + mContext.getString(R.string.reps).toLowerCase());
		// Weight text comes from the value's toString rather than Utils.formattedValue; without
		// weight it is replaced by the no_weight string.
		weightButton.setText(set.weight.toString());
		if (!set.hasWeight) {
			weightButton.setText(mContext.getString(R.string.no_weight));
		}
		// Only "P" shows the lb label; any other value shows kg.
		if (set.weightType.equals("P")) {
			weightTypeButton.setText(mContext.getString(R.string.lb));
		} else {
			weightTypeButton.setText(mContext.getString(R.string.kg));
		}
		sideButton.setText(set.limbs);
		heartButton.setText(set.heart + " " + mContext.getString(R.string.bpm));
		
		// A heart value of 0 hides the button with INVISIBLE, so it keeps its layout space; the
		// else branch restores VISIBLE on recycled rows.
		if (set.heart == 0) {
			heartButton.setVisibility(View.INVISIBLE);
		}
		else {
			heartButton.setVisibility(View.VISIBLE);
		}

		// All five buttons are disabled and tinted with the same LightingColorFilter on every
		// bind, whatever the set's values.
		repsButton.setEnabled(false);
		weightButton.setEnabled(false);
		weightTypeButton.setEnabled(false);
		sideButton.setEnabled(false);
		heartButton.setEnabled(false);
		
		repsButton.getBackground().setColorFilter(
				new LightingColorFilter(0x848484, 0));
		weightButton.getBackground().setColorFilter(
				new LightingColorFilter(0x848484, 0));
		weightTypeButton.getBackground().setColorFilter(
				new LightingColorFilter(0x848484, 0));
		sideButton.getBackground().setColorFilter(
				new LightingColorFilter(0x848484, 0));
		heartButton.getBackground().setColorFilter(
				new LightingColorFilter(0x848484, 0));

		return convertView;
	}
}
