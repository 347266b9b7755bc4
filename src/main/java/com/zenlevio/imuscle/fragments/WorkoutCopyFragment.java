/*
 * Lets the user copy a workout under a new name to a chosen user, and hands the result to a
 * listener instead of copying it itself. The constructor inflates the layout and wires the
 * buttons. It fills a popup list with every user from DataHelper and proposes a name that no
 * stored workout uses yet. It also preselects the current user, if there is one. save() only
 * checks the typed name against the target user's workouts: a clash shows a dialog, otherwise the
 * listener's onCopy receives the original workout, the selected user and the name.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WorkoutCopyFragment extends FrameLayout  {

	private Context mContext;
	private View mView;
	private Button mDoneButton;
	private Button mCancelButton;
	private PopupWindow popupWindow;
	private ValuesListView mUsersListView;
	private Button mUserButton;
	private TextView mNameView;
	private EditText mCopyNameField;
		
	private Workout mWorkout;
	private User mSelectedUser;
	
	/**
	 * May be null; each button handler then does nothing beyond its own UI work.
	 */
	private WorkoutCopyListener mListener;
	
	public interface WorkoutCopyListener {
		void onCopy(Workout workout, User user, String name);
		void onCancel();
	}
		
	public WorkoutCopyFragment(Context context, Workout workout) {
		super(context, null);
		
		mContext = context;
		mWorkout = workout;
	
		//Inflate Layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.workout_copy, this);		
		
		//Setup View
		mDoneButton = (Button) mView.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				save();
			}
		});				
		
		mCancelButton = (Button) mView.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onCancel();
			}
		});
		
		//Load Users
		popupWindow = new PopupWindow(mContext);
		// The width of 120 is only a placeholder, because every time the user button opens the
		// list it resets the width to that button's width.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(120);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		
		// The two lists are kept in parallel, so row i shows usersNames[i] and reports
		// usersValues[i] as its value, which the click handler casts back to User.
		ArrayList<String> usersNames = new ArrayList<String>();
		ArrayList<Object> usersValues = new ArrayList<Object>();
		
		for (User user : DataHelper.getInstance().getUsers()) {
			usersNames.add(user.name);
			usersValues.add(user);
		}
						
		mUsersListView = new ValuesListView(mContext, usersNames, usersValues);
		mUsersListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {			
			@Override
			public void onValuesListClick(int index, Object value) {
				selectUser((User) value);
				popupWindow.dismiss();
			}
		});										
		
		mUserButton = (Button) mView.findViewById(R.id.user_button);
		mUserButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Highlights the current choice before showing the list; mSelectedUser is still
				// null if no current user was preselected.
				mUsersListView.setCurrentValue(mSelectedUser);				
				popupWindow.setWidth(v.getWidth());
				popupWindow.setContentView(mUsersListView);
				popupWindow.showAsDropDown(v);
			}
		});
		
		//Name 
		mNameView = (TextView) mView.findViewById(R.id.workout_name);
		
		mCopyNameField = (EditText) mView.findViewById(R.id.workout_copy_name);
		mCopyNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCopyNameField.getWindowToken(), 0);
				
				// Returning true consumes the editor action after the keyboard is hidden, so the
				// field's default action does not also run.
				return true;
			}
		});
		
		//Populate name
		String workoutName = workout.name;		
		String proposedName = workoutName;
		int i = 1;
		
		// Setting w to -1 restarts the scan after each rename, so a new candidate is checked
		// against every workout again, ignoring case. With "Legs" and "Legs (1)" stored, "Legs"
		// becomes "Legs (1)", then "Legs (2)", and a last full pass finds no match.
		for (int w = 0; w < DataHelper.getInstance().getWorkouts().size(); w++) {
			if (DataHelper.getInstance().getWorkouts().get(w).name.equalsIgnoreCase(proposedName)) {
				proposedName = String.format("%s (%d)", workoutName, i);
				i++;
				w = -1;
			}
		}
		
		mNameView.setText(workoutName);
		mCopyNameField.setText(proposedName);
				
		//Populate user
		if (DataHelper.getInstance().getCurrentUser() != null)
			selectUser(DataHelper.getInstance().getCurrentUser());			
	}
	
	private void selectUser(User user) {
		mSelectedUser = user;
		mUserButton.setText(mContext.getString(R.string.workout_copy_destination, user.name));
	}
	
	/**
	 * Only the target user's workouts are checked here, while the proposed name was checked
	 * against all workouts, so a name the user accepts or edits can still clash at this point.
	 */
	private void save() {
		String name = mCopyNameField.getText().toString();
		
		for (Workout workout : DataHelper.getInstance().getUserWorkouts(mSelectedUser))
		{
			if (workout.name.equalsIgnoreCase(name))
			{
				final ContextThemeWrapper context = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
				final AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(mContext.getString(R.string.workout_copy_title));
				alert.setMessage(mContext.getString(R.string.workout_name_exists, workout.name));
				alert.setCancelable(false);
				alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					// The OK handler does nothing, so the dialog just closes and the form stays
					// open for another name.
					public void onClick(DialogInterface dialog, int which) {}
				});
				
				alert.show();
				return;
			}
		}
		
		if (mListener != null)
			mListener.onCopy(mWorkout, mSelectedUser, name);
	}
		
	public void setWorkoutCopyListener(WorkoutCopyListener listener) {
		mListener = listener;
	}
	
}
