/*
 * Builds a dialog for copying a workout. It shows the source name from the "name" argument,
 * proposes a copy name that matches no existing workout name, and lets the user pick the
 * destination user from a dropdown list. selectedUser starts as the current user when there is one
 * and changes through the dropdown via selectUser. Done hands the chosen user and the edited name
 * to the registered listener, while Cancel only closes the dialog.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WorkoutCopyDialog extends DialogFragment {
	
	private EditText copyNameField;
	private PopupWindow popupWindow;
	private ValuesListView usersListView;
	private User selectedUser;
	private TextView nameView;
	private Button userButton;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Holo dialog theme is applied through a wrapper context, so the builder styles the
		// dialog with it.
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.workout_copy, null);
		
        builder.setView(view)
               .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (mListener != null) {
                    	   // selectedUser can still be null here if there was no current user and
                    	   // none was picked.
                    	   mListener.onCopyWorkout(selectedUser, copyNameField.getText().toString());
                       }
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       
                   }
               });
        
        popupWindow = new PopupWindow(getActivity());
        popupWindow.setFocusable(true);
    	// Width is a fixed 120 pixels; height follows the list content.
    	popupWindow.setWidth(120);
    	popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    	
    	ArrayList<String> usersNames = new ArrayList<String>();
    	// Names and users are filled in the same order, so list position n pairs name n with user
    	// n.
    	ArrayList<Object> users = new ArrayList<Object>();
    	for (User user : DataHelper.getInstance().getUsers()) {
    		usersNames.add(user.name);
    		users.add(user);
    	}
        usersListView = new ValuesListView(getActivity(), usersNames, users);
        usersListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
        	@Override
        	public void onValuesListClick(int position, Object item) {
        		User user = (User) item;
        		selectUser(user);
        	}
        });
		
		userButton = (Button) view.findViewById(R.id.user_button);
		userButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the current choice before the popup opens; the same list view is reused on
				// each open.
				usersListView.setCurrentValue(selectedUser);
		    	popupWindow.setContentView(usersListView);
		    	popupWindow.showAsDropDown(v);
			}
		});
		
		nameView = (TextView) view.findViewById(R.id.workout_name);
		
		copyNameField = (EditText) view.findViewById(R.id.workout_copy_name);
		
		copyNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(copyNameField.getWindowToken(), 0);
				// Returning true consumes every editor action, so the keyboard closes and no
				// further action handling runs.
				return true;
			}
			
		});
		
		// suggest a copy name that differs from existing workout names
		String name = getArguments().getString("name");
		String newName = name;
		int index = 1;
		for (int w = 0; w < DataHelper.getInstance().getWorkouts().size(); w++) {
			if (DataHelper.getInstance().getWorkouts().get(w).name.equalsIgnoreCase(newName)) {
				// Each case-insensitive clash renames to the base name plus the next counter, and
				// w = -1 restarts the scan from the first workout. With "Legs" and "Legs (1)"
				// existing, "Legs" becomes "Legs (1)", then "Legs (2)", which matches nothing, so
				// "Legs (2)" is suggested.
				newName = String.format("%s (%d)", name, index++);
				w = -1;
			}
		}
		
		nameView.setText(name);
		copyNameField.setText(newName);
		
		if (DataHelper.getInstance().getCurrentUser() != null) {	
			// Has to run after userButton is looked up, since selectUser writes its label.
			selectUser(DataHelper.getInstance().getCurrentUser());
		}
		
        return builder.create();
    }
	
	private void selectUser(User user) {
		selectedUser = user;
		userButton.setText(getString(R.string.workout_copy_destination, user.name));
	}
	
	CopyWorkoutListener mListener;
	
	public interface CopyWorkoutListener {
		public void onCopyWorkout(User user, String name);
	}
	
	public void setCopyWorkoutListener(CopyWorkoutListener listener) {
		mListener = listener;
	}
}
