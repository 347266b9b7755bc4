/*
 * A LinearLayout that shows ten body-measurement fields plus weight, weight-unit and date buttons
 * for the current user, and writes them to the database. On the chosen date it loads a BodyStats
 * record and shows its values in the user's units. save() writes the fields back as a BodyStats
 * record, with measurements converted to the "F" unit. While a field has focus it holds a bare
 * number; on losing focus it is reformatted with a unit suffix. Event subscriptions exist only
 * while the view is attached, and a user-state snapshot taken on detach lets onAttachedToWindow
 * reload when the user or the units changed meanwhile.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DecimalDigitsInputFilter;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.CalendarView;
import com.zenlevio.imuscle.views.ModelTrackerView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.WeightListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BodyTrackerTrackFragment extends LinearLayout {
	private Context mContext;
	private View mView;
	private FrameLayout mMainFrame;
	private ModelTrackerView mModeltrackerView;

	private EditText mNeckField;
	private EditText mShoulderField;
	private EditText mChestField;
	private EditText mUpperArmField;
	private EditText mLowerArmField;
	private EditText mWaistField;
	private EditText mHipField;
	private EditText mThighField;
	private EditText mCalfField;
	private EditText mAnkleField;
	private EditorActionListener editorActionListener;
	private FocusActionListener focusActionListener;
	
	private Button mSaveButton;
	private WeightListView mWeightListView;
	private Button mWeightButton;
	private Button mWeightTypeButton;
	private CalendarView mCalendarView;
	private PopupView mPopupView;
	private Button mCalendarButton;
	private PopupWindow popupWindow;
	
	/**
	 * Date whose stats are shown and to which save() writes; only selectDate assigns it, and each
	 * assignment reloads the stats.
	 */
	private Date mSelectedDate;
	/**
	 * Weight in the current user's weightType units; mWeightCommand converts it in place when the
	 * unit is toggled, and save() dereferences it, so it must not be null.
	 */
	private Number mSelectedWeight;
	
	/**
	 * Set when the focus listener forces the keyboard open and cleared by hideKeyboard;
	 * toggleSoftInputFromWindow toggles, so without this flag a focus move between fields would
	 * hide the keyboard again.
	 */
	private boolean isKeyboardVisible;
	/**
	 * Kept in sync by the PopupView listener callbacks; hidePopup dismisses only when this is
	 * true.
	 */
	public boolean isPopupVisible;

	private EventService.Command mUserChangedCommand;
	private EventService.Command mUserUpdatedCommand;
	private EventService.Command mWeightCommand;
	private EventService.Command mHeightCommand;
	private EventService.Command mRotateCommand;
	/**
	 * Field initializers run before the constructor body, so this snapshot is taken with whatever
	 * user DataHelper holds at construction.
	 */
	private String mUserState = userState();

	/**
	 * On focus gain the field is stripped to its raw number and given a decimal-digit filter for
	 * typing; on focus loss the filter goes back to a 10-character length limit before setValue
	 * writes the formatted text with its suffix, since TextView applies filters to setText as
	 * well.
	 */
	protected class FocusActionListener implements OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText et = (EditText) v;
			if (hasFocus) {
				getValue(et);
				v.setBackground(getResources().getDrawable(R.drawable.track_field_selected));
				// Puts the cursor after the existing number so typing appends to it.
				et.setSelection(et.getText().length());
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new DecimalDigitsInputFilter(3,1);
				et.setFilters(fArray);
				if (!isKeyboardVisible) {
					isKeyboardVisible = true;
					InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					inputManager.toggleSoftInputFromWindow(v.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
				}
				
			} else {
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(10);
				et.setFilters(fArray);
				setValue(et);
				v.setBackground(getResources().getDrawable(R.drawable.track_field));
				
			}

		}
	}

	/**
	 * On any IME action the keyboard is hidden and focus is requested on the root view, so the
	 * field loses focus and the focus listener's loss branch formats its value; returning false
	 * leaves the default action handling in place.
	 */
	protected class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			hideKeyboard((EditText) v);
			mView.requestFocus();
			return false;
		}
	}

	/**
	 * Requires DataHelper to hold a current user, since it is dereferenced here without a check.
	 * The buttons are looked up before selectWeight, selectWeightType and selectDate run, because
	 * those methods write to the buttons. selectDate also loads the stats for today.
	 */
	public BodyTrackerTrackFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root returns the root, so mView is this layout itself.
		mView = inflater.inflate(R.layout.body_tracker_track, this);

		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);

		mModeltrackerView = (ModelTrackerView) mView.findViewById(R.id.model_tracker);

		mNeckField = (EditText) mView.findViewById(R.id.edit_neck);
		mShoulderField = (EditText) mView.findViewById(R.id.edit_shoulder);
		mChestField = (EditText) mView.findViewById(R.id.edit_chest);
		mUpperArmField = (EditText) mView.findViewById(R.id.edit_u_arm);
		mLowerArmField = (EditText) mView.findViewById(R.id.edit_l_arm);
		mWaistField = (EditText) mView.findViewById(R.id.edit_waist);
		mHipField = (EditText) mView.findViewById(R.id.edit_hip);
		mThighField = (EditText) mView.findViewById(R.id.edit_thigh);
		mCalfField = (EditText) mView.findViewById(R.id.edit_calf);
		mAnkleField = (EditText) mView.findViewById(R.id.edit_ankle);
		
		editorActionListener = new EditorActionListener();
		focusActionListener = new FocusActionListener();
		
		mNeckField.setOnEditorActionListener(editorActionListener);
		mShoulderField.setOnEditorActionListener(editorActionListener);
		mChestField.setOnEditorActionListener(editorActionListener);
		mUpperArmField.setOnEditorActionListener(editorActionListener);
		mLowerArmField.setOnEditorActionListener(editorActionListener);
		mWaistField.setOnEditorActionListener(editorActionListener);
		mHipField.setOnEditorActionListener(editorActionListener);
		mThighField.setOnEditorActionListener(editorActionListener);
		mCalfField.setOnEditorActionListener(editorActionListener);
		mAnkleField.setOnEditorActionListener(editorActionListener);		
		
		mNeckField.setOnFocusChangeListener(focusActionListener);
		mShoulderField.setOnFocusChangeListener(focusActionListener);
		mChestField.setOnFocusChangeListener(focusActionListener);
		mUpperArmField.setOnFocusChangeListener(focusActionListener);
		mLowerArmField.setOnFocusChangeListener(focusActionListener);
		mWaistField.setOnFocusChangeListener(focusActionListener);
		mHipField.setOnFocusChangeListener(focusActionListener);
		mThighField.setOnFocusChangeListener(focusActionListener);
		mCalfField.setOnFocusChangeListener(focusActionListener);
		mAnkleField.setOnFocusChangeListener(focusActionListener);

		mSaveButton = (Button) mView.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}

		});

		// The width of 120 is only a placeholder; each time the weight button is clicked, the
		// width is set to that button's width.
		popupWindow = new PopupWindow(mContext);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(120);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mWeightListView = new WeightListView(mContext, null, true);
		mWeightListView.setOnClickListener(new WeightListView.OnWeightListClickListener() {

			@Override
			public void onWeightListClick(Number value) {
				selectWeight(value);
			}
		});
		mWeightButton = (Button) mView.findViewById(R.id.weight_button);
		mWeightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is set to the user's unit and the currently shown weight before each
				// display, because either may have changed since the last one.
				mWeightListView.setType(DataHelper.getInstance().getCurrentUser().weightType);
				mWeightListView.setCurrentValue(mSelectedWeight);

				popupWindow.setWidth(v.getWidth());
				popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
				popupWindow.setContentView(mWeightListView);
				popupWindow.showAsDropDown(v);
			}
		});
		
		mWeightTypeButton = (Button) mView.findViewById(R.id.weight_type_button);
		mWeightTypeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only flips the unit and posts the event; mWeightCommand does the value
				// conversion, and only while the view is attached.
				DataHelper.getInstance().getCurrentUser().toogleWeightType();
				EventService.getInstance().post("WeightDidChanged",null);
			}
		});

		mCalendarView = new CalendarView(mContext, null);
		mCalendarView.setCalendarListener(new CalendarView.CalendarListener() {

			@Override
			public void dateDidSelect(Date date) {
				selectDate(date);
			}
		});

		mCalendarButton = (Button) mView.findViewById(R.id.calendar_button);
		mCalendarButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tablets get a fixed 400dp square; phones get the main frame's width minus 20dp
				// by 300dp. For example, a 1080 px frame where 20dp converts to 60 px gives a
				// calendar 1020 px wide.
				if (Utils.isTablet(mContext))
					mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
				else
					mCalendarView.setLayoutParams(new LayoutParams(MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils
							.convertDpToPixels(mContext, 300)));
				
				mCalendarView.setCurrentDate(mSelectedDate);

				// A new PopupView is built on each click, and its listener keeps isPopupVisible
				// accurate for hidePopup.
				mPopupView = new PopupView(mContext);
				mPopupView.setPopupViewListener(new PopupView.PopupViewListener() {
					
					@Override
					public void onShow() {
						isPopupVisible = true;
					}
					
					@Override
					public void onDismiss() {
						isPopupVisible = false;
					}
				});
				mPopupView.setContentView(mCalendarView);
				mPopupView.showInView(MainActivity.mMainFrame, v,PopupView.ARROW_DIRECTION_UP,true);
			}
		});

		mModeltrackerView.setMale(DataHelper.getInstance().getCurrentUser().isMale);

		selectWeight(DataHelper.getInstance().getCurrentUser().weight);
		selectWeightType(DataHelper.getInstance().getCurrentUser().weightType);
		selectDate(new Date());
		
		isKeyboardVisible = false;
		isPopupVisible = false;

		// Resets the date to today, which reloads stats for the new user through getStats; it does
		// nothing when no user is set.
		mUserChangedCommand = new EventService.Command() {

			@Override
			public void onCommand(Object data) {
				if (DataHelper.getInstance().getCurrentUser() != null) {
					selectWeight(DataHelper.getInstance().getCurrentUser().weight);
					selectWeightType(DataHelper.getInstance().getCurrentUser().weightType);
					selectDate(new Date());
					mModeltrackerView.setMale(DataHelper.getInstance().getCurrentUser().isMale);
				}
			}
		};
		
		// Reapplies every hint because the labels for upper arm, lower arm and hip depend on
		// isMale. It does not reload stats or the date.
		mUserUpdatedCommand = new EventService.Command() {

			@Override
			public void onCommand(Object data) {
				selectWeight(DataHelper.getInstance().getCurrentUser().weight);
				selectWeightType(DataHelper.getInstance().getCurrentUser().weightType);
				setHint(mShoulderField);
				setHint(mUpperArmField);
				setHint(mLowerArmField);
				setHint(mCalfField);
				setHint(mAnkleField);
				setHint(mNeckField);
				setHint(mChestField);
				setHint(mWaistField);
				setHint(mHipField);
				setHint(mThighField);

				mModeltrackerView.setMale(DataHelper.getInstance().getCurrentUser().isMale);
			}
		};
		
		// By the time this runs the user's weightType has already been toggled, so a type now of
		// "K" means the shown value is still in "P" and is converted P to K, and the reverse
		// otherwise.
		mWeightCommand = new EventService.Command() {

			@Override
			public void onCommand(Object data) {
				
				if (DataHelper.getInstance().getCurrentUser().weightType.equals("K"))
					mSelectedWeight = Utils.convertKgLb(mSelectedWeight.floatValue(), "P", "K");
				else
					mSelectedWeight = Utils.convertKgLb(mSelectedWeight.floatValue(), "K", "P");
				
				selectWeightType(DataHelper.getInstance().getCurrentUser().weightType);
				selectWeight(mSelectedWeight);
			}
		};
		
		// The height type is already switched when this fires; convertValues rewrites the
		// displayed field values in the new unit.
		mHeightCommand = new EventService.Command() {

			@Override
			public void onCommand(Object data) {
				convertValues();
			}
		};
		
		// Created only on tablets, where the weight dropdown is dismissed before a configuration
		// change; on phones the field stays null and onAttachedToWindow skips its subscription.
		if (Utils.isTablet(mContext)) 
			mRotateCommand = new EventService.Command() {

				@Override
				public void onCommand(Object data) {
					if (popupWindow != null) popupWindow.dismiss();
				}
			};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// shown again after the results tab: reloaded only if the user or the units changed meanwhile
		if (mUserState != null && !mUserState.equals(userState())) mUserChangedCommand.onCommand(null);
		// Events posted while detached are not received, which is why the state comparison above
		// runs before subscribing.
		EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
		EventService.getInstance().addSubscription("UserDidUpdated", mUserUpdatedCommand);
		EventService.getInstance().addSubscription("WeightDidChanged", mWeightCommand);
		EventService.getInstance().addSubscription("HeightDidChanged", mHeightCommand);
		if (mRotateCommand != null) EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Snapshot compared in onAttachedToWindow to decide whether a reload is needed.
		mUserState = userState();
		EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
		EventService.getInstance().removeSubscription("UserDidUpdated", mUserUpdatedCommand);
		EventService.getInstance().removeSubscription("WeightDidChanged", mWeightCommand);
		EventService.getInstance().removeSubscription("HeightDidChanged", mHeightCommand);
		EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
	}

	/**
	 * Concatenates identifier, weight unit, height unit, sex and weight, or returns an empty
	 * string with no user. For example, user 7 with units K and C, male, weight 80.0 gives
	 * "7KCtrue80.0", and changing any part changes the string.
	 */
	private String userState() {
		User user = DataHelper.getInstance().getCurrentUser();
		return user == null ? "" : user.identifier + user.weightType + user.heightType + user.isMale + user.weight;
	}

	/**
	 * Dismisses only a popup that reported itself shown, so calling it with nothing open is a
	 * no-op.
	 */
	public void hidePopup() {
		if (isPopupVisible) mPopupView.dismiss(false);
	}
	
	/**
	 * Unlike the calendar button's handler, always uses a 400dp square and anchors to the calendar
	 * button rather than a clicked view.
	 */
	public void showPopup() {
		mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
		mCalendarView.setCurrentDate(mSelectedDate);

		mPopupView = new PopupView(mContext);
		mPopupView.setPopupViewListener(new PopupView.PopupViewListener() {
			
			@Override
			public void onShow() {
				isPopupVisible = true;
			}
			
			@Override
			public void onDismiss() {
				isPopupVisible = false;
			}
		});
		mPopupView.setContentView(mCalendarView);
		mPopupView.showInView(MainActivity.mMainFrame, mCalendarButton,PopupView.ARROW_DIRECTION_UP,false);		
	}
	
	/**
	 * Reloading stats overwrites the weight and every field, so unsaved edits are lost when the
	 * date changes.
	 */
	private void selectDate(Date date) {
		mSelectedDate = date;
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
		mCalendarButton.setText(df.format(date));
		getStats(date);
	}

	/**
	 * Any type other than "P" shows the kg label.
	 */
	private void selectWeightType(String type) {
		if (type.equals("P"))
			mWeightTypeButton.setText(mContext.getString(R.string.lb));
		else 
			mWeightTypeButton.setText(mContext.getString(R.string.kg));
	}
	
	/**
	 * Type "K" shows one decimal. Otherwise the value is formatted to two decimals and a single
	 * trailing zero is dropped: 176.40 becomes "176.4", 176.00 becomes "176.0", and 176.45 stays
	 * as it is.
	 */
	private void selectWeight(Number value) {
		mSelectedWeight = value;
		if (DataHelper.getInstance().getCurrentUser().weightType.equals("K"))
			mWeightButton.setText(String.format("%.1f", value.floatValue()));
		else {
			String weight = String.format("%.2f", value.floatValue());
			if (weight.charAt(weight.length()-1) == '0') weight = weight.substring(0, weight.length()-1);
			mWeightButton.setText(weight);
		}
	}

	/**
	 * Clears the flag so the next field to gain focus opens the keyboard again.
	 */
	private void hideKeyboard(EditText v) {
		isKeyboardVisible = false;
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Removes the double-quote and lowercase cm suffixes, leaving a bare number to edit, and
	 * clears the hint while editing; setValue restores the hint on focus loss.
	 */
	private void getValue(EditText v) {
		String s = v.getText().toString();
		s = s.replace("\"", "");
		s = s.replace(mContext.getString(R.string.cm).toLowerCase(), "");
		v.setText(s);
		v.setHint("");
	}

	/**
	 * Parses the text with commas turned into dots, so "72,5" gives 72.5, then rewrites it with
	 * the unit suffix of the user's heightType. Text that cannot be parsed yields 0, and that
	 * includes text still carrying a suffix. This is why the calls in getStats clear every
	 * formatted field.
	 */
	private void setValue(EditText v) {
		float value = 0f;
		try {
			value = Float.valueOf(v.getText().toString().replace(",", "."));
		} catch (NumberFormatException e) {
		}

		if (DataHelper.getInstance().getCurrentUser().heightType.equals("F")) {
			v.setText(String.format("%.1f\"", value));
		} else {
			v.setText(String.format("%.1f%s", value, mContext.getString(R.string.cm).toLowerCase()));
		}

		// A zero, whether typed or from a failed parse, empties the field so the hint label shows
		// instead.
		if (value == 0f) v.setText("");
	
		setHint(v);		
	}
	
	/**
	 * Matches the field by identity and sets its label. For upper arm, lower arm and hip the label
	 * depends on the user's isMale.
	 */
	private void setHint(EditText v) {
		if (v == mNeckField) {
			mNeckField.setHint(mContext.getString(R.string.neck));
		}
		if (v == mShoulderField) {
			mShoulderField.setHint(mContext.getString(R.string.shoulder));
		}
		if (v == mChestField) { 
			mChestField.setHint(mContext.getString(R.string.chest));
		}
		if (v == mUpperArmField) {
			if (DataHelper.getInstance().getCurrentUser().isMale)
				mUpperArmField.setHint(mContext.getString(R.string.u_arm));
			else
				mUpperArmField.setHint(mContext.getString(R.string.u_arm_star));
		}
		if (v == mLowerArmField) {
			if (DataHelper.getInstance().getCurrentUser().isMale)
				mLowerArmField.setHint(mContext.getString(R.string.l_arm));
			else
				mLowerArmField.setHint(mContext.getString(R.string.l_arm_star));
		}
		if (v == mWaistField) {
			mWaistField.setHint(mContext.getString(R.string.waist_star));
		}
		if (v == mHipField) {
			if (DataHelper.getInstance().getCurrentUser().isMale)
				mHipField.setHint(mContext.getString(R.string.hip));
			else
				mHipField.setHint(mContext.getString(R.string.hip_star));
		}
		if (v == mThighField) {
			mThighField.setHint(mContext.getString(R.string.thigh));
		}
		if (v == mCalfField) {
			mCalfField.setHint(mContext.getString(R.string.calf));
		}
		if (v == mAnkleField) {
			mAnkleField.setHint(mContext.getString(R.string.ankle));
		}
	}
	
	/**
	 * Zero is shown as an empty field rather than "0.0", so missing measurements display the hint.
	 */
	private void setEditTextValue(EditText et, float value) {
		if (value == 0.0f) {
			et.setText("");
			return;
		}
		
		if (DataHelper.getInstance().getCurrentUser().heightType.equals("F")) {
			et.setText(String.format("%.1f\"", value));
		} else {
			et.setText(String.format("%.1f%s", value, mContext.getString(R.string.cm).toLowerCase()));
		}
	}

	/**
	 * Inverse of the formatting above: it strips either suffix and converts a comma to a dot, so
	 * "72,5cm" reads as 72.5. An empty or unparsable field is logged and read as 0.
	 */
	private float getEditTextValue(EditText et) {
		String s = et.getText().toString();
		s = s.replace("\"", "");
		s = s.replace(mContext.getString(R.string.cm).toLowerCase(), "");
		s = s.replace(",", ".");
		
		float result = 0f;
		
		try {
			result = Float.valueOf(s);
		} catch (NumberFormatException e) {
			Log.v("iMuscle 2", e.toString());
		}
		
		return result;
	}
	
	/**
	 * The record is built for the current user, sex and date. Its weight is converted from its own
	 * stored unit to the user's unit; a weight that is not above zero falls back to the user's
	 * profile weight.
	 */
	private void getStats(Date date) {
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		BodyStats stats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, date);

		if (stats.weight.floatValue() > 0.0f)
			selectWeight(Utils.convertKgLb(stats.weight.floatValue(), stats.weightType, DataHelper.getInstance().getCurrentUser().weightType));
		else
			selectWeight(DataHelper.getInstance().getCurrentUser().weight);
		
		// Clears the fields and restores their hints before the stored values are written, so a
		// field whose stored value is 0 stays empty.
		setValue(mNeckField);
		setValue(mShoulderField);
		setValue(mChestField);
		setValue(mUpperArmField);
		setValue(mWaistField);
		setValue(mLowerArmField);
		setValue(mHipField);
		setValue(mThighField);
		setValue(mCalfField);
		setValue(mAnkleField);
		
		// Stored measurements are in the "F" unit and are converted to the user's heightType for
		// display.
		setEditTextValue(mNeckField, Utils.convertCmInch(stats.neck.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mShoulderField, Utils.convertCmInch(stats.shoulder.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mChestField, Utils.convertCmInch(stats.chest.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mUpperArmField, Utils.convertCmInch(stats.upperArm.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mWaistField, Utils.convertCmInch(stats.waist.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mLowerArmField, Utils.convertCmInch(stats.lowerArm.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mHipField, Utils.convertCmInch(stats.hip.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mThighField, Utils.convertCmInch(stats.thigh.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mCalfField, Utils.convertCmInch(stats.calf.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
		setEditTextValue(mAnkleField, Utils.convertCmInch(stats.ankle.floatValue(), "F", DataHelper.getInstance().getCurrentUser().heightType));	
	}

	/**
	 * Builds a fresh record for the selected date. The weight is stored together with its unit,
	 * and each measurement is converted from the user's heightType to "F", mirroring getStats;
	 * empty fields are stored as 0.
	 */
	private void save() {
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
		BodyStats stats = new BodyStats(db);
		
		stats.userID = DataHelper.getInstance().getCurrentUser().identifier;
		stats.weight = mSelectedWeight.floatValue();
		stats.weightType = DataHelper.getInstance().getCurrentUser().weightType;
		stats.date = mSelectedDate;
		
		stats.neck = Utils.convertCmInch(getEditTextValue(mNeckField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.shoulder = Utils.convertCmInch(getEditTextValue(mShoulderField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.chest = Utils.convertCmInch(getEditTextValue(mChestField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.upperArm = Utils.convertCmInch(getEditTextValue(mUpperArmField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.lowerArm = Utils.convertCmInch(getEditTextValue(mLowerArmField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.waist = Utils.convertCmInch(getEditTextValue(mWaistField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.hip = Utils.convertCmInch(getEditTextValue(mHipField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.thigh = Utils.convertCmInch(getEditTextValue(mThighField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.calf = Utils.convertCmInch(getEditTextValue(mCalfField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		stats.ankle = Utils.convertCmInch(getEditTextValue(mAnkleField), DataHelper.getInstance().getCurrentUser().heightType, "F");
		
		stats.save();
		
		// The profile weight takes the saved value whatever date was selected, and
		// BodyTrackerDidUpdated is then posted for other subscribers.
		DataHelper.getInstance().getCurrentUser().weight = stats.weight;
		DataHelper.getInstance().getCurrentUser().save();
		
		EventService.getInstance().post("BodyTrackerDidUpdated", null);
		Toast.makeText(mContext, R.string.track_data_saved, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called after the height type has switched, so a current type of "F" means the displayed
	 * values are in "C" and are converted C to F; otherwise F to C. Empty fields read as 0 and
	 * stay empty.
	 */
	public void convertValues() {
		String from = "F";
		String to = "C";
		
		if (DataHelper.getInstance().getCurrentUser().heightType.equals("F")) {
			from = "C";
			to = "F";
		} 
				
		float value = getEditTextValue(mNeckField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mNeckField, value);
		
		value = getEditTextValue(mShoulderField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mShoulderField, value);
		
		value = getEditTextValue(mChestField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mChestField, value);
		
		value = getEditTextValue(mUpperArmField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mUpperArmField, value);
		
		value = getEditTextValue(mLowerArmField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mLowerArmField, value);
		
		value = getEditTextValue(mWaistField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mWaistField, value);
		
		value = getEditTextValue(mHipField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mHipField, value);
		
		value = getEditTextValue(mThighField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mThighField, value);
		
		value = getEditTextValue(mCalfField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mCalfField, value);
		
		value = getEditTextValue(mAnkleField);
		value = Utils.convertCmInch(value, from, to);
		setEditTextValue(mAnkleField, value);
	}
}
