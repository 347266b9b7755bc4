/*
 * Binds each Set in a caller-supplied list to an editable row with buttons for reps, weight, unit,
 * side, delete and add. Taps on reps, weight or side open a picker. On tablets the picker sits in
 * a PopupView anchored to the tapped button; otherwise it sits in a PopupPickerView. Both are
 * shown in MainActivity.mMainFrame. The picker callback writes the chosen value into the set held
 * in selectedSet, updates selectedButton's text and dismisses the popup. The unit toggle, delete
 * and add change the set or the list in place and call notifyDataSetChanged so every row is
 * rebound.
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

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Set;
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
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class SetsAddAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater inflater;

	/**
	 * The same list object the caller passed in; picks, unit toggles, deletions and added copies
	 * change these Set objects or this list directly.
	 */
	private ArrayList<Set> mSets;
	private SetsAddAdapterListener mListener;
	/**
	 * Matched by lowercase substring in the weight click handler to choose which WeightPicker
	 * subclass to build.
	 */
	private String mWeightEquipment;

	/**
	 * The set and button of the most recently tapped reps, weight or side button; picker callbacks
	 * write through these fields rather than through the row's local variables.
	 */
	private Set selectedSet;
	private Button selectedButton;

	/**
	 * Only one of these is created per tap, chosen by Utils.isTablet; callbacks dismiss whichever
	 * field the same test selects, so the popup created by the latest tap is the one closed.
	 */
	private PopupView mPopupView;
	private PopupPickerView mPopupPickerView;

	public SetsAddAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	public SetsAddAdapter(Context context, ArrayList<Set> sets,
			String weightEquipment) {

		this(context);
		mSets = sets;
		mWeightEquipment = weightEquipment;
	}

	@Override
	public int getCount() {
		return mSets.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so texts, enabled states, filters, visibility, tags and listeners are
		// all set on every call, in both branches, to overwrite what an earlier set left on a
		// reused view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sets_add_item, parent,
					false);
		}

		final Set set = mSets.get(position);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.set_title);
		// The title gets a 1-based index and the total, e.g. position 2 in a list of 5 sets passes
		// 3 and 5.
		titleView.setText(mContext.getString(R.string.set_number, (position + 1),
				mSets.size()));

		final Button repsButton = (Button) convertView
				.findViewById(R.id.button_reps);
		final Button weightButton = (Button) convertView
				.findViewById(R.id.button_weight);
		final Button weightTypeButton = (Button) convertView
				.findViewById(R.id.button_weight_type);
		final Button sideButton = (Button) convertView
				.findViewById(R.id.button_side);
		Button deleteButton = (Button) convertView
				.findViewById(R.id.button_delete);
		Button addButton = (Button) convertView
				.findViewById(R.id.button_add);

		repsButton
		.setText(set.repeats + " " + mContext.getString(R.string.reps).toLowerCase());
		weightButton.setText(Utils.formattedValue(set.weight));
		// Without weight, the weight and unit buttons are disabled, tinted with a
		// LightingColorFilter and stripped of the drop-down arrow, and the formatted weight set
		// just above is replaced by the no_weight string.
		if (set.hasWeight) {
			weightButton.setEnabled(true);
			weightTypeButton.setEnabled(true);
			weightButton.getBackground().clearColorFilter();
			weightTypeButton.getBackground().clearColorFilter();
			weightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.drop_down_arrow), null);
			weightButton.setTextColor(mContext.getResources().getColor(R.color.text));
			weightTypeButton.setTextColor(mContext.getResources().getColor(R.color.text));
		} else {
			weightButton.setText(mContext.getString(R.string.no_weight));
			weightButton.setEnabled(false);
			weightTypeButton.setEnabled(false);
			weightButton.getBackground().setColorFilter(
					new LightingColorFilter(0x6D6D6D, 0));
			weightTypeButton.getBackground().setColorFilter(
					new LightingColorFilter(0x6D6D6D, 0));
			weightButton.setCompoundDrawables(null, null, null, null);
			weightButton.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
			weightTypeButton.setTextColor(mContext.getResources().getColor(R.color.text_disabled));
		}

		// Only "P" shows the lb label; any other value, "K" included, shows kg.
		if (set.weightType.equals("P")) {
			weightTypeButton.setText(mContext.getString(R.string.lb));
		} else {
			weightTypeButton.setText(mContext.getString(R.string.kg));
		}

		sideButton.setText(set.limbs);

		// Each button carries its Set as a tag, so the handlers read the set from the clicked view
		// rather than from this call's position.
		repsButton.setTag(set);
		weightButton.setTag(set);
		weightTypeButton.setTag(set);
		sideButton.setTag(set);
		deleteButton.setTag(set);
		addButton.setTag(set);

		// Hiding delete when only one set remains keeps at least one row; the delete handler
		// repeats the size check.
		if (mSets.size() == 1) {
			deleteButton.setVisibility(View.INVISIBLE);
		}
		else {
			deleteButton.setVisibility(View.VISIBLE);
		}

		weightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Set set = (Set) v.getTag();
				Button button = (Button) v;

				selectedSet = set;
				selectedButton = button;

				WeightPicker weightPicker;

				// Order matters: "kettlebell" is tested before "ball" because it contains that
				// word. For example, "Kettlebell Swing" matches KettlebellPicker, while "Medicine
				// Ball" falls through to BallPicker. A string matching none of the words gets
				// PlatePicker.
				if (mWeightEquipment.toLowerCase().contains("kettlebell")) {
					weightPicker = new KettlebellPicker(mContext,
							selectedSet.weightType);

				} else if (mWeightEquipment.toLowerCase().contains("dumbbell")) {
					weightPicker = new DumbbellPicker(mContext,
							selectedSet.weightType);

				} else if (mWeightEquipment.toLowerCase().contains("barbell")) {
					weightPicker = new BarbellPicker(mContext,
							selectedSet.weightType);

				} else if (mWeightEquipment.toLowerCase().contains("machine")) {
					weightPicker = new MachinePicker(mContext,
							selectedSet.weightType);
				} else if (mWeightEquipment.toLowerCase().contains("ball")) {
					weightPicker = new BallPicker(mContext,
							selectedSet.weightType);
				} else {
					weightPicker = new PlatePicker(mContext,
							selectedSet.weightType);
				}

				// The picker starts at the set's weight in its current unit; onDone stores the
				// float and reformats the button with Utils.formattedValue, as the row does when
				// bound.
				weightPicker.setCurrentValue(selectedSet.weight);
				weightPicker
				.setWeightPickerListener(new WeightPicker.WeightPickerListener() {

					@Override
					public void onDone(float value) {
						selectedSet.weight = value;
						selectedButton
						.setText(Utils
								.formattedValue(selectedSet.weight));

						if (Utils.isTablet(mContext)) {
							mPopupView.dismiss(true);
						} else {
							mPopupPickerView.dismiss(true);
						}
					}

					// Cancel leaves the set unchanged and only closes the popup.
					@Override
					public void onCancel() {
						if (Utils.isTablet(mContext)) {
							mPopupView.dismiss(true);
						} else {
							mPopupPickerView.dismiss(true);
						}
					}
				});

				// Tablets anchor a PopupView to the tapped button with a downward arrow; other
				// devices show a PopupPickerView in the main frame with no anchor.
				if (Utils.isTablet(mContext)) {
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(weightPicker);
					mPopupView
					.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowDownImage(R.drawable.popover_graph_arrow_down);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_DOWN);
				} else {
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(weightPicker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}
			}
		});

		weightTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Set set = (Set) v.getTag();
				String weightType = set.weightType;

				// Flipping the unit also converts the number: a "P" weight goes through
				// Utils.convertKgLb from P to K, and any other unit from K to P, with the result
				// stored back on the set.
				if (weightType.equals("P")) {
					set.weightType = "K";
					set.weight = Utils.convertKgLb(set.weight, "P", "K");

				} else {
					set.weightType = "P";
					set.weight = Utils.convertKgLb(set.weight, "K", "P");
				}

				// Rebinds all rows so the weight text and the unit label show the converted
				// values.
				notifyDataSetChanged();
			}
		});

		repsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Set set = (Set) v.getTag();
				Button button = (Button) v;

				selectedSet = set;
				selectedButton = button;

				// A new picker is built on each tap and seeded with the set's current repeat
				// count; onSelect both stores the count and closes the popup.
				final RepeatsPicker picker = new RepeatsPicker(mContext);
				picker.setCurrentValue(selectedSet.repeats);
				picker.setRepeatsPickerListener(
						new RepeatsPicker.RepeatsPickerListener() {

							@Override
							public void onSelect(int repeats) {
								selectedSet.repeats = repeats;
								selectedButton
								.setText(selectedSet.repeats + " " + mContext.getString(R.string.reps).toLowerCase());

								if (Utils.isTablet(mContext)) {
									mPopupView.dismiss(true);
								} else {
									mPopupPickerView.dismiss(true);
								}
							}
						});

				if (Utils.isTablet(mContext)) {
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(picker);
					mPopupView
					.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowDownImage(R.drawable.popover_graph_arrow_down);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_DOWN);
				} else {
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(picker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}

			}
		});

		sideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Set set = (Set) v.getTag();
				Button button = (Button) v;

				selectedSet = set;
				selectedButton = button;

				// The side picker is not seeded with the set's current limbs value; the chosen
				// string is stored on the set and shown as the button text.
				final SidePicker picker = new SidePicker(mContext);
				picker.setSidePickerListener(new SidePicker.SidePickerListener() {

					@Override
					public void onSelect(String limbs) {
						selectedSet.limbs = limbs;
						selectedButton.setText(selectedSet.limbs);

						if (Utils.isTablet(mContext)) {
							mPopupView.dismiss(true);
						} else {
							mPopupPickerView.dismiss(true);
						}
					}
				});

				if (Utils.isTablet(mContext)) {
					mPopupView = new PopupView(mContext);
					mPopupView.setContentView(picker);
					mPopupView
					.setBackgroundDrawable(R.drawable.popup_white_background);
					mPopupView.setArrowDownImage(R.drawable.popover_graph_arrow_down);
					mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_DOWN);
				} else {
					mPopupPickerView = new PopupPickerView(mContext);
					mPopupPickerView.setContentView(picker);
					mPopupPickerView.showInView(MainActivity.mMainFrame);
				}

			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a single set nothing happens. Otherwise set.delete() runs before the set is
				// removed from the list.
				if (mSets.size() > 1) {
					Set set = (Set) v.getTag();
					set.delete();
					mSets.remove(set);
					notifyDataSetChanged();
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Set set = (Set) v.getTag();
				// Appends a copy of the tapped set at the end of the list, not after the tapped
				// row; with 3 sets the copy lands at index 3 and onAdd receives 3.
				mSets.add(set.copy());

				notifyDataSetChanged();

				if (mListener != null) {
					mListener.onAdd(mSets.size() - 1);
				}
			}
		});

		return convertView;
	}

	/**
	 * Optional; adding works without a listener because the null check skips the callback.
	 */
	public void setSetsAddAdapterListener(SetsAddAdapterListener listener) {
		mListener = listener;
	}

	/**
	 * Called after a copied set has been appended and the adapter notified, with the copy's index
	 * in the list.
	 */
	public interface SetsAddAdapterListener {
		public void onAdd(int index);
	}

}
