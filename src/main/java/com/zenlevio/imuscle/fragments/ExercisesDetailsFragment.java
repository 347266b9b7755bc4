/*
 * Shows one exercise on a single screen and lets the user add it to one of their workouts. The
 * constructor inflates the layout, finds the views and wires every button. setExercise followed by
 * update then fills in the description, the video and the primary and secondary muscle lists, and
 * highlights the selected muscle on four body views. toggleAddMode switches between this view and
 * an "add to workout" mode, where selectUser fills the workout dropdown, the proposed sets and the
 * best-sets and history tabs. done, or choosing to create a workout, hands the chosen workout to a
 * workout editor that slides in on top. mAddMode, mSelectedUser, mSelectedWorkout and mSets are
 * the state these steps share, and EventService subscriptions tie video playback and the favourite
 * star to app-wide events.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.LightingColorFilter;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.HighlightMusclesAdapter;
import com.zenlevio.imuscle.adapters.SetsAddAdapter;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.HighlightMuscle;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseDescriptionView;
import com.zenlevio.imuscle.views.ExerciseVideoView;
import com.zenlevio.imuscle.views.FavoritesPopupView;
import com.zenlevio.imuscle.views.HighlightMuscleView;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Custom LinearLayout used as a screen: it inflates exercises_details into itself and stacks edit
 * overlays on mMainFrame, so one instance owns the whole detail flow for the exercise set by
 * setExercise.
 */
public class ExercisesDetailsFragment extends LinearLayout {

	// UI
	private Context											mContext;
	/**
	 * Holds the result of inflate with this as the parent, which is this layout itself, so each
	 * findViewById on it searches this view's own children.
	 */
	private View 											mView;
	/**
	 * Container that receives the overlays: the exercise editor, the workout editor and the
	 * favourites popup are all added here and removed when their animations end.
	 */
	private FrameLayout 									mMainFrame;
	private ExerciseDescriptionView 						mDescriptionView;
	private ImageView 										mTabsView;
	private TextView 										mDeepMusclesView;
	private FrameLayout 									mVideoFrame;
	private ExerciseVideoView 								mVideoView;
	private ImageView 										mAddTabsView;
	private LinearLayout 									mNewFrame;
	private LinearLayout 									mBestFrame;
	private LinearLayout 									mHistoryFrame;
	private FrameLayout 									mHintButtonFrame;
																	
	private Button 											mAddNoteButton;
	private TextView 										mAddNoteView;
	private Button 											mCancelNoteButton;
	private Button 											mSaveNoteButton;
	private FrameLayout 									mNoteLine;
																	
	private FrameLayout												mDetailsFrame;
	private ExerciseDescriptionView 						mAddDescriptionView;
	private FrameLayout 									mAddTabsFrame;
	private RelativeLayout 									mHintFrame;
	private ViewGroup 										mAddValuesFrame;
	private ViewGroup 										mMusclesFrame;
	private TextView 										mTitleView;
	private Button 											mAddToWorkoutTabButton;
	private Button 											mAddToWorkoutButton;
																	
	private ListView 										mSetsView;
	private Button 											mPrimaryButton;
	private Button 											mSecondaryButton;
	private Button 											mEditButton;
	private ImageButton 									mFavButton;
	private Button 											mDoneButton;
	private Button 											mNewButton;
	private Button 											mBestButton;
	private Button 											mHistoryButton;
	private EditText 										mNoteField;
	private Button 											mUsersButton;
	private Button 											mWorkoutsButton;
	
	private Button 											mBackButton;
													
	/**
	 * One popup shared by the users and workouts dropdowns; each button click swaps in its own
	 * list as the content and resizes the popup to the button's width before showing it.
	 */
	private PopupWindow 									popupWindow;

	// User selection
	private User 											mSelectedUser;
	private Workout 										mSelectedWorkout;
	private ValuesListView 									mUsersListView;
	/**
	 * Sets proposed for the new workout entry. updateSets refills the list, and done and the
	 * create-workout branch copy every element into the WorkoutExercise they build.
	 */
	private ArrayList<Set> 									mSets;
	private ValuesListView 									mWorkoutsListView;

	private ListView 										mMusclesView;
	/**
	 * Both adapters are created again in updateValues, so selectTab and selectMuscle need update
	 * to have run at least once or these are still null.
	 */
	private HighlightMusclesAdapter 						mPrimaryMusclesAdapter;
	private HighlightMusclesAdapter 						mSecondaryMusclesAdapter;

	/**
	 * Non-null only while the exercise editor overlay is showing; the edit button returns early
	 * while it is set, and hideEditView clears it after the slide-out.
	 */
	private ExercisesEditFragment 							exercisesEditFragment;
	/**
	 * Non-null only while the workout editor is showing; showEditView returns early while it is
	 * set, and closeExercise hands back-navigation to it.
	 */
	private WorkoutsEditFragment							editFragment;
	
	private ExerciseBestSetsFragment 						bestFragment;
	private ExerciseHistoryFragment 						historyFragment;
															
	/**
	 * 2 when both muscle lists have entries, otherwise 1; selectTab uses it to choose the one-tab
	 * or two-tab header image.
	 */
	private int												mTabsCount;
	private boolean											mReadOnly;
	private boolean											mAddMode;
	/**
	 * Set once the exercise editor reports onDone, and cleared by setExercise; back uses it to
	 * choose between the listener's onChange and onDone.
	 */
	private boolean 										isChanged;

	/**
	 * Pause and resume commands are subscribed only between startVideo and stopVideo, so the
	 * activity's pause and resume events remove and recreate the video view only while it is meant
	 * to be playing.
	 */
	private EventService.Command 							mPauseCommand;
	private EventService.Command 							mResumeCommand;
	private EventService.Command 							mUserChangedCommand;
	private EventService.Command 							mRotateCommand;

	/**
	 * Only stores the exercise and resets the change flag; nothing on screen changes until update
	 * is called, and most methods here read mExercise without a null check.
	 */
	public void setExercise(Exercise exercise){
		mExercise = exercise;
		isChanged = false;
	}
	
	// Callbacks
	public interface ExercisesDetailsListener {
		void onDone(Exercise exercise);

		void onChange(Exercise exercise);
	}

	/**
	 * Fired when an exercise editor or workout editor overlay has finished sliding out and has
	 * been removed.
	 */
	public interface ExercisesDetailsOnCloseListener {
		void onClose();
	}

	// Fields
	private Exercise mExercise;
	private ExercisesDetailsListener mListener;
	private ExercisesDetailsOnCloseListener mCloseListener;

	// Initialization
	public ExercisesDetailsFragment(Context context, AttributeSet attrs) {

		// Builds the whole view tree up front; the exercise-specific content comes later, from
		// setExercise followed by update.
		super(context, attrs);

		// Data
		mContext = context;
		mReadOnly = false;
		mAddMode = false;

		// User selection
		mSets = new ArrayList<Set>();

		// Popup window
		popupWindow = new PopupWindow(mContext);
		// Focusable, so a tap outside the popup dismisses it. The fixed 120 px width is replaced
		// by the anchor button's width on every dropdown click.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(120);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// UI
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.exercises_details, this);

		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);

		mDescriptionView = (ExerciseDescriptionView) mView.findViewById(R.id.exercise_desc);

		mTabsView = (ImageView) mView.findViewById(R.id.tabs);
		mDeepMusclesView = (TextView) mView.findViewById(R.id.deep_muscles);
		mVideoFrame = (FrameLayout) mView.findViewById(R.id.video_frame);

		mAddTabsView = (ImageView) mView.findViewById(R.id.add_tabs);
		mNewFrame = (LinearLayout) mView.findViewById(R.id.add_tab1);
		mBestFrame = (LinearLayout) mView.findViewById(R.id.add_tab2);
		mHistoryFrame = (LinearLayout) mView.findViewById(R.id.add_tab3);
		mHintButtonFrame = (FrameLayout) mView.findViewById(R.id.button_hint_frame);

		mAddNoteButton = (Button) mView.findViewById(R.id.add_note_button);
		mAddNoteView = (TextView) mView.findViewById(R.id.add_note_view);
		
		mCancelNoteButton = (Button) mView.findViewById(R.id.cancel_note_button);
		mSaveNoteButton = (Button) mView.findViewById(R.id.save_note_button);
		mNoteLine = (FrameLayout) mView.findViewById(R.id.note_line);

		mDetailsFrame = (FrameLayout) mView.findViewById(R.id.details_frame);
		mAddDescriptionView = (ExerciseDescriptionView) mView.findViewById(R.id.add_exercise_desc);
		
		mAddTabsFrame = (FrameLayout) mView.findViewById(R.id.add_tabs_frame);
		mHintFrame = (RelativeLayout) mView.findViewById(R.id.hint_frame);
		mMusclesFrame = (ViewGroup) mView.findViewById(R.id.muscles_frame);
		mAddValuesFrame = (ViewGroup) mView.findViewById(R.id.add_values_frame);
		mTitleView = (TextView) mView.findViewById(R.id.title);

		// Phones and tablets share the id add_to_workout_button but bind it to different fields,
		// so only one of mAddToWorkoutTabButton and mAddToWorkoutButton is ever set; all later
		// code checks isTablet before touching either.
		if (Utils.isTablet(mContext)) {
			mAddToWorkoutTabButton = (Button) mView
					.findViewById(R.id.add_to_workout_button);
			mAddToWorkoutTabButton.setOnClickListener(new View.OnClickListener() {

				// Add mode needs a current user, because selectUser is given the current user and
				// reads its name; without one the "no users" dialog is offered instead.
				@Override
				public void onClick(View v) {

					// User?
					if (DataHelper.getInstance().getCurrentUser() == null) {
						showNoUserAlert();
						return;
					}

					toggleAddMode();
				}
			});
		} else {
			mAddToWorkoutButton = (Button) mView
					.findViewById(R.id.add_to_workout_button);
			mAddToWorkoutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// User?
					if (DataHelper.getInstance().getCurrentUser() == null) {
						showNoUserAlert();
						return;
					}

					toggleAddMode();
				}
			});
		}

		mSetsView = (ListView) mView.findViewById(R.id.edit_sets);
		// Divider height 0 removes the list dividers, so the set rows sit directly against each
		// other.
		mSetsView.setDividerHeight(0);

		mPrimaryButton = (Button) mView.findViewById(R.id.primary_button);
		mPrimaryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectTab(0);
			}
		});

		mSecondaryButton = (Button) mView.findViewById(R.id.secondary_button);
		mSecondaryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectTab(1);
			}
		});

		mBackButton = (Button) mView.findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				back();
			}
		});

		mEditButton = (Button) mView.findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			// Opens the exercise editor over the main frame. setExercise runs before addView and
			// update so the editor fills itself from this exercise, and the video is released
			// while the editor covers it.
			@Override
			public void onClick(View v) {

				if(exercisesEditFragment != null) return;
				
				exercisesEditFragment = new ExercisesEditFragment(mContext, null);
				exercisesEditFragment.setExercise(mExercise);
				mMainFrame.addView(exercisesEditFragment);
				exercisesEditFragment.update();

				// Stop video
				stopVideo();

				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
				exercisesEditFragment.startAnimation(animation);

				exercisesEditFragment.setExercisesEditListener(new ExercisesEditFragment.ExercisesEditListener() {

					// The edited exercise is the same mExercise instance, so updateValues rebuilds
					// the lists and description from it, and isChanged makes back report onChange.
					@Override
					public void onDone(Exercise exercise) {

						isChanged = true;
						
						updateValues();
						
						hideEditView();
					}

					@Override
					public void onCancel() {

						hideEditView();
					}
				});
			}
		});

		mFavButton = (ImageButton) mView.findViewById(R.id.fav_button);
		mFavButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				toggleFavorites();
			}
		});

		mDoneButton = (Button) mView.findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				done();
			}
		});
		// Hidden until add mode is entered; toggleAddMode shows it, and enables it only when a
		// workout is selected.
		mDoneButton.setVisibility(View.INVISIBLE);

		mNewButton = (Button) mView.findViewById(R.id.new_button);
		mNewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectAddTab(0);
			}
		});

		mBestButton = (Button) mView.findViewById(R.id.best_button);
		mBestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectAddTab(1);
			}
		});

		mHistoryButton = (Button) mView.findViewById(R.id.history_button);
		mHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectAddTab(2);
			}
		});

		mCancelNoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				hideNote();
			}
		});

		// Copies the typed note into both description views. The text field keeps its contents,
		// and done or creating a workout reads the note from there.
		mSaveNoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mDescriptionView.setNote(mNoteField.getText().toString());
				mAddDescriptionView.setNote(mNoteField.getText().toString());
				
				hideNote();
			}
		});
		
		mAddNoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showNote();
			}
		});
		
		
		// The note button listeners above read mNoteField only when clicked, which is always after
		// this assignment, so they never see a null field.
		mNoteField = (EditText) mView.findViewById(R.id.note);
		mNoteField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Any editor action, such as pressing done on the keyboard, only hides the soft
			// keyboard; returning true consumes the action so no default handling follows.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNoteField.getWindowToken(), 0);

				return true;
			}
		});
		
		// The user list is built once, here in the constructor; later changes to the user list are
		// not shown in this dropdown, while the workouts list is rebuilt on every selectUser.
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<Object> valueList = new ArrayList<Object>();
		for (User user : DataHelper.getInstance().getUsers()) {
			nameList.add(user.name);
			valueList.add(user);
		}

		// Select user
		mUsersListView = new ValuesListView(mContext, nameList, valueList);
		mUsersListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

			@Override
			public void onValuesListClick(int position, Object value) {
				
				selectUser((User) value);

				popupWindow.dismiss();
			}
		});

		mUsersButton = (Button) mView.findViewById(R.id.users_button);
		mUsersButton.setOnClickListener(new View.OnClickListener() {

			// Marks the current user in the list before showing it, so the selected row matches
			// mSelectedUser.
			@Override
			public void onClick(View v) {

				mUsersListView.setCurrentValue(mSelectedUser);

				popupWindow.setWidth(v.getWidth());
				popupWindow.setContentView(mUsersListView);
				popupWindow.showAsDropDown(v);
			}
		});

		mWorkoutsButton = (Button) mView.findViewById(R.id.workouts_button);
		mWorkoutsButton.setOnClickListener(new View.OnClickListener() {

			// Opening the workouts dropdown clears the "pick a workout" hint both on the tablet
			// overlay and on the button border.
			@Override
			public void onClick(View v) {

				if (Utils.isTablet(mContext)) mHintFrame.setVisibility(View.INVISIBLE);
				mHintButtonFrame.setBackground(null);
				
				mWorkoutsListView.setCurrentValue(mSelectedWorkout);
				
				popupWindow.setWidth(v.getWidth());
				popupWindow.setContentView(mWorkoutsListView);
				popupWindow.showAsDropDown(v);
			}
		});

		// Fragments
		bestFragment = new ExerciseBestSetsFragment(mContext);
		
		historyFragment = new ExerciseHistoryFragment(mContext);

		((FrameLayout)mView.findViewById(R.id.best_sets)).addView(bestFragment);
		((FrameLayout)mView.findViewById(R.id.history)).addView(historyFragment);

		// Phone layout
		if (!Utils.isTablet(mContext)) {
			mDetailsFrame.setVisibility(View.VISIBLE);
		}

		// Starts in normal mode: muscles shown, add-mode panels hidden, description hidden until
		// update makes it visible.
		mMusclesFrame.setVisibility(View.VISIBLE);
		mAddValuesFrame.setVisibility(View.INVISIBLE);
		mAddTabsFrame.setVisibility(View.INVISIBLE);
		mDescriptionView.setVisibility(View.INVISIBLE);
		mDeepMusclesView.setText("");

		hideWorkoutHint();
		
		// Subscriptions
		// User changed
		mUserChangedCommand = new EventService.Command() {

			@Override
			public void onCommand(Object data) {
				
				if (mExercise.isFavourite) {
					mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star_selected));
				}
				else {
					mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star));
				}
			}
		};

		// Pause / resume
		mPauseCommand = new EventService.Command() {
			
			@Override
			public void onCommand(Object data) {
				
				// Stop video
				hideVideo();
			}
		};
		
		mResumeCommand = new EventService.Command() {
			
			@Override
			public void onCommand(Object data) {
				
				// Start video
				showVideo();
			}
		};
		
		// Configuration
		if (Utils.isTablet(mContext)) {
			mRotateCommand = new EventService.Command() {

				@Override
				public void onCommand(Object data) {
					
					// Hide all popup windows
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
				}
			};
		}
	}

	/**
	 * Subscriptions are tied to attachment, so events are handled only while this view is in a
	 * window and are removed again in onDetachedFromWindow.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
		if (mRotateCommand != null) {
			EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
		EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
	}

	// No user alert
	private void showNoUserAlert() {

		ContextThemeWrapper newContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
		builder.setTitle(mContext.getString(R.string.no_users));
		builder.setMessage(mContext.getString(R.string.workout_access_no_users));
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getString(R.string.create),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						EventService.getInstance().post("AddUser", null);
					}
				});
		builder.setNegativeButton(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.show();
	}

	//TODO: separate into different methods
	private void toggleAddMode() {
		
		mAddMode = !mAddMode;
		
		if (mAddMode) {
			// Stop video
			if (!Utils.isTablet(mContext)) {
				stopVideo();
			}
			
			// Each entry starts on the "new" tab and on the current user, whose workouts, sets,
			// best sets and history are loaded by selectUser.
			selectAddTab(0);
			
			selectUser(DataHelper.getInstance().getCurrentUser());
			
			hideNote();
			
			// One Animation instance is started on several views so they fade together; the
			// muscles frame is included only when it is visible, which is when at least one muscle
			// list is non-empty.
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
			if(mExercise.getPrimaryMuscles().size() > 0 || mExercise.getSecondaryMuscles().size() > 0) {
				mMusclesFrame.startAnimation(animation);
			}
			if (Utils.isTablet(mContext)) {
				mDescriptionView.startAnimation(animation);
				mAddToWorkoutTabButton.startAnimation(animation);
			}
			else {
				mDetailsFrame.startAnimation(animation);
				mAddToWorkoutButton.startAnimation(animation);
			}
			mFavButton.startAnimation(animation);
			if(mExercise.isUser) mEditButton.startAnimation(animation);
			
			// On tablets the title is anchored left of the done button, which is visible in add
			// mode, so it does not run under that button.
			if (Utils.isTablet(mContext)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, mDoneButton.getId());
				mTitleView.setLayoutParams(params);
			}
			
			
			// The listener is attached to the fade-in of the add panels, so its end marks the
			// point at which the swap of visibilities is applied.
			Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
			mAddTabsFrame.startAnimation(animation2);
			mAddValuesFrame.startAnimation(animation2);
			mDoneButton.startAnimation(animation2);

			animation2.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					mMusclesFrame.setVisibility(View.INVISIBLE);
					mFavButton.setVisibility(View.INVISIBLE);
					if (Utils.isTablet(mContext)) {
						mDescriptionView.setVisibility(View.INVISIBLE);
						mAddToWorkoutTabButton.setVisibility(View.INVISIBLE);
					}
					else{
						mDetailsFrame.setVisibility(View.INVISIBLE);
						mAddToWorkoutButton.setVisibility(View.INVISIBLE);
					}
					if(mExercise.isUser) mEditButton.setVisibility(View.INVISIBLE);
					
					mAddTabsFrame.setVisibility(View.VISIBLE);
					mAddValuesFrame.setVisibility(View.VISIBLE);
					mDoneButton.setVisibility(View.VISIBLE);
					// Re-enable and clear any leftover color filter first, so that a previous
					// disabled state does not carry over when a workout is now selected.
					mDoneButton.setEnabled(true);
					mDoneButton.getBackground().clearColorFilter();
					
					// Done disabled
					if (mSelectedWorkout == null) {
						mDoneButton.setEnabled(false);
						mDoneButton.getBackground().setColorFilter(new LightingColorFilter(0x6D6D6D, 0));
					}
				}
			});
			
		}
		else {
			// Leaving add mode mirrors the entering branch. Here the listener goes on the fade-in
			// of the normal views, and the muscles frame comes back only if the exercise has
			// muscles.
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
			if(mExercise.getPrimaryMuscles().size() > 0 || mExercise.getSecondaryMuscles().size() > 0) {
				mMusclesFrame.startAnimation(animation);
			}
			if (Utils.isTablet(mContext)) {
				mDescriptionView.startAnimation(animation);
				mAddToWorkoutTabButton.startAnimation(animation);
			}
			else {
				mDetailsFrame.startAnimation(animation);
				mAddToWorkoutButton.startAnimation(animation);
			}
			mFavButton.startAnimation(animation);
			if(mExercise.isUser) mEditButton.startAnimation(animation);
			
			if (Utils.isTablet(mContext)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
				// Anchors the tablet title back to the left of the add-to-workout button, which
				// becomes visible again in normal mode.
				params.addRule(RelativeLayout.LEFT_OF, mAddToWorkoutTabButton.getId());
				mTitleView.setLayoutParams(params);
			}
			
			Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
			mAddTabsFrame.startAnimation(animation2);
			mAddValuesFrame.startAnimation(animation2);
			mDoneButton.startAnimation(animation2);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					if (Utils.isTablet(mContext)) {
						mDescriptionView.setVisibility(View.VISIBLE);
						mAddToWorkoutTabButton.setVisibility(View.VISIBLE);
					}
					else {
						mDetailsFrame.setVisibility(View.VISIBLE);
						mAddToWorkoutButton.setVisibility(View.VISIBLE);
					}

					mFavButton.setVisibility(View.VISIBLE);
					if (mExercise.isUser) mEditButton.setVisibility(View.VISIBLE);

					if (mExercise.getPrimaryMuscles().size() > 0 || mExercise.getSecondaryMuscles().size() > 0) {
						mMusclesFrame.setVisibility(View.VISIBLE);
					}
					
					mAddTabsFrame.setVisibility(View.INVISIBLE);
					mAddValuesFrame.setVisibility(View.INVISIBLE);
					mDoneButton.setVisibility(View.INVISIBLE);

					// Close hint
					hideWorkoutHint();
					
					if (!Utils.isTablet(mContext)) {
						startVideo();
					}
				}
			});
		}
		
		// Runs right away, before any animation ends, so the title switches between the
		// add-to-workout form and the plain exercise name at once.
		updateTitle();
	}

	/**
	 * Without a current user it offers the same kind of "no users" dialog and changes nothing.
	 * Otherwise it flips the favourite flag, writes the change to exercises_favourites, reloads
	 * the favourites cache and shows a short star popup.
	 */
	private void toggleFavorites() {

		// User?
		if (DataHelper.getInstance().getCurrentUser() == null) {

			ContextThemeWrapper newContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
			builder.setTitle(mContext.getString(R.string.no_users));
			builder.setMessage(mContext.getString(R.string.exercise_fav_access_no_users));
			builder.setCancelable(false);
			builder.setPositiveButton(mContext.getString(R.string.create),
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {

							EventService.getInstance().post("AddUser", null);
						}
					});
			builder.setNegativeButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
	
			builder.show();
			
			return;
		}
		
		// Insert / delete
		mExercise.isFavourite = !mExercise.isFavourite;

		SQLiteDatabase database = DatabaseHelper.getInstance(mContext)
				.getWritableDatabase();

		SQLiteStatement statement = null;
		if (mExercise.isFavourite) {
			statement = database
					.compileStatement("INSERT INTO exercises_favourites (user_id, exercise_id) VALUES (?, ?)");

			mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star_selected));
		} 
		else {
			statement = database
					.compileStatement("DELETE FROM exercises_favourites WHERE user_id = ? AND exercise_id = ?");

			mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star));
		}

		// Both statements have the same two placeholders in the same order: the current user's id
		// and the exercise number, bound as a string.
		statement.bindLong(1, DataHelper.getInstance().getCurrentUser().identifier);
		statement.bindString(2, mExercise.number);
		statement.executeUpdateDelete();
		
		// Update favorites
		DataHelper.getInstance().loadFavoritesExercises();

		// Show popup for favorites
		final FavoritesPopupView favoritesPopup = new FavoritesPopupView(mContext, null);

		// The popup is 100 by 80 dp, offset from the frame's center by 50 dp down the top margin
		// and 40 dp along the left margin; for example, a 1000 by 600 px frame at 1 px per dp
		// gives a top margin of 250 and a left margin of 460.
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				Utils.convertDpToPixels(mContext, 100), 
				Utils.convertDpToPixels(mContext, 80));
		params1.topMargin = (mMainFrame.getHeight() / 2 - Utils.convertDpToPixels(mContext, 50));
		params1.leftMargin = (mMainFrame.getWidth() / 2 - Utils.convertDpToPixels(mContext, 40));
		favoritesPopup.setLayoutParams(params1);

		favoritesPopup.setFavorites(mExercise.isFavourite);
		mMainFrame.addView(favoritesPopup);

		// Fades in over 400 ms; 1000 ms after this call a 500 ms fade-out starts, and the popup is
		// removed from the frame once that fade-out ends.
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(400);
		favoritesPopup.startAnimation(animation);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) { }
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {

						mMainFrame.removeView(favoritesPopup);
					}
				});
				favoritesPopup.startAnimation(animation);

			}
		}, 1000);
	}
	
	// Close
	public boolean closeExercise() {
		
		if(editFragment != null) return editFragment.back();
		
		return exercisesEditFragment == null || exercisesEditFragment.closeExercise();
	}

	// Actions
	public void back() {

		if (mAddMode) {
			toggleAddMode();
			return;
		}

		if (mListener != null) {
			
			if(isChanged){
				mListener.onChange(mExercise);
			} else {
				mListener.onDone(mExercise);
			}
		}
	}
	
	public void done() {

		WorkoutExercise workoutExercise = new WorkoutExercise(DatabaseHelper.getInstance(mContext).getWritableDatabase());
		workoutExercise.exercise = mExercise;
		workoutExercise.note = mNoteField.getText().toString();
		workoutExercise.workoutID = mSelectedWorkout.identifier;
		workoutExercise.orderID = mSelectedWorkout.getExercises().size();
		
		for (Set set : mSets) {
			workoutExercise.addSet(set);
		}
		mSelectedWorkout.addExercise(workoutExercise);

		showEditView();
	}

	// Properties
	public void setReadOnly(boolean readOnly) {

		mReadOnly = readOnly;

		if (mReadOnly && Utils.isTablet(mContext)) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, 0);
			mTitleView.setLayoutParams(params);
		}
	}

	// Update UI
	public void update() {

		// Values
		updateValues();

		mDescriptionView.setVisibility(View.VISIBLE);
	}

	public void updateTitle() {
		
		if(mAddMode) {
			if (Utils.isTablet(mContext)) {
				mTitleView.setText(mContext.getString(R.string.add_to_workout_title, mExercise.name));
			} 
			else {
				MainActivity.setTitle(mContext.getString(R.string.add_to_workout_title, mExercise.name));
			}
		} 
		else {
			if (Utils.isTablet(mContext)) {
				mTitleView.setText(mExercise.name);
			} 
			else {
				MainActivity.setTitle(mExercise.name);
			}
		}
	}

	
	// Pause / resume
	public void startVideo() {
		
		// Show video
		showVideo();

		EventService.getInstance().addSubscription("MainActivityPaused", mPauseCommand);

		EventService.getInstance().addSubscription("MainActivityResume", mResumeCommand);
	}
	
	public void stopVideo(){
		// Stop video
		hideVideo();
		
		EventService.getInstance().removeSubscription("MainActivityPaused", mPauseCommand);
		EventService.getInstance().removeSubscription("MainActivityResume", mResumeCommand);
	}

	// Muscles
	public void selectMuscle(String name) {
		
		// Names are normalized by Utils.clearMuscleName and compared ignoring case. Primary
		// muscles are searched first, then secondary. For example, with primary muscles [A, B],
		// selecting "b" gives index 1 on the primary tab. A name found in neither list changes
		// nothing.
		String muscleName = Utils.clearMuscleName(name);
		
		boolean isPrimary = false;
		
		int index = 0;
		for(String muscle : mExercise.getPrimaryMuscles()){
			if(muscleName.equalsIgnoreCase(muscle)) {
				isPrimary = true;
				break;
			}
			
			index++;
		}
		
		if(!isPrimary) {
			
			boolean isFound = false;
			
			int secondaryIndex = 0;
			for(String muscle : mExercise.getSecondaryMuscles()){
				if(muscleName.equalsIgnoreCase(muscle)) {
					isFound = true;
					break;
				}
				
				secondaryIndex++;
			}
			
			// selectTab selects and highlights the first row of the tab, so the found index must
			// be set after it to override that default.
			if(isFound) {
				selectTab(1);
				
				mSecondaryMusclesAdapter.setSelectedIndex(secondaryIndex);
				mMusclesView.smoothScrollToPosition(secondaryIndex);
				
				showHighlightMuscle(muscleName);
			}
			
			return;
		}
		
		selectTab(0);
		
		mPrimaryMusclesAdapter.setSelectedIndex(index);
		mMusclesView.smoothScrollToPosition(index);
		
		showHighlightMuscle(muscleName);
	}
	
	private void updateValues() {

		// UI values
		mDescriptionView.setExercise(mExercise);
		mDescriptionView.setNote("");
		mAddDescriptionView.setExercise(mExercise);
		mAddDescriptionView.setNote(mNoteField.getText().toString());
		
		// Muscles
		mPrimaryMusclesAdapter = new HighlightMusclesAdapter(mContext, mExercise.getPrimaryMuscles());
		mSecondaryMusclesAdapter = new HighlightMusclesAdapter(mContext, mExercise.getSecondaryMuscles());

		// The list view is looked up again and its click listener replaced on each call; the
		// listener always reads the current adapter fields, which this method has just replaced.
		mMusclesView = (ListView) mView.findViewById(R.id.muscles_list);
		mMusclesView.setDividerHeight(0);
		mMusclesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The list is shown with one adapter or the other, so comparing the adapter
				// instance tells which muscle list the clicked position belongs to.
				if (mMusclesView.getAdapter() == mPrimaryMusclesAdapter) {

					String muscle = mExercise.getPrimaryMuscles().get(position);
					mPrimaryMusclesAdapter.setSelectedIndex(position);

					showHighlightMuscle(muscle);
				} else {

					String muscle = mExercise.getSecondaryMuscles().get(
							position);
					mSecondaryMusclesAdapter.setSelectedIndex(position);

					showHighlightMuscle(muscle);
				}
			}
		});

		// Deep muscles
		String deepMuscles = "";
		for (String muscle : mExercise.getPrimaryMuscles()) {
			if (DataHelper.getInstance().getHighlightMusclesIndex().get(muscle.toLowerCase()) == null) {
				deepMuscles += muscle + ", ";
			}
		}
		for (String muscle : mExercise.getSecondaryMuscles()) {
			if (DataHelper.getInstance().getHighlightMusclesIndex().get(muscle.toLowerCase()) == null) {
				deepMuscles += muscle + ", ";
			}
		}

		if (deepMuscles.length() > 0) {

			deepMuscles = deepMuscles.substring(0, deepMuscles.length() - 2);

			mDeepMusclesView.setText(mContext.getString(R.string.deep_muscles, deepMuscles));
			mDeepMusclesView.setVisibility(View.VISIBLE);
		} 
		else {
			mDeepMusclesView.setVisibility(View.INVISIBLE);
		}

		// Buttons
		if (Utils.isTablet(mContext)) {
			mAddToWorkoutTabButton.setVisibility(View.VISIBLE);
		} 
		else {
			mAddToWorkoutButton.setVisibility(View.VISIBLE);
		}
		if (mExercise.isUser) {
			mEditButton.setVisibility(View.VISIBLE);
		}
		else {
			mEditButton.setVisibility(View.GONE);
		}
		if (mExercise.isFavourite) {
			mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star_selected));
		}
		else {
			mFavButton.setImageDrawable(getResources().getDrawable(R.drawable.details_star));
		}
		// Read-only hides the add, edit and favourite buttons even when the code above has just
		// made them visible, so this block must come after those lines.
		if (mReadOnly) {
			if (Utils.isTablet(mContext)) {
				mAddToWorkoutTabButton.setVisibility(View.INVISIBLE);
			} 
			else {
				mAddToWorkoutButton.setVisibility(View.INVISIBLE);
			}
			mEditButton.setVisibility(View.INVISIBLE);
			mFavButton.setVisibility(View.INVISIBLE);
		}

		// Starts at 2 and drops to 1 as soon as either list is empty. For example, 2 primary and 0
		// secondary muscles give 1 tab, with only the primary button shown.
		mTabsCount = 2;
		if (mExercise.getPrimaryMuscles().size() == 0) {
			mPrimaryButton.setVisibility(View.GONE);
			mTabsCount = 1;
		} else {
			mPrimaryButton.setVisibility(View.VISIBLE);
		}
		if (mExercise.getSecondaryMuscles().size() == 0) {
			mSecondaryButton.setVisibility(View.GONE);
			mTabsCount = 1;
		} else {
			mSecondaryButton.setVisibility(View.VISIBLE);
		}

		// With no muscles at all the frame is hidden and no tab is selected; otherwise the primary
		// tab is chosen whenever it has entries.
		if (mExercise.getPrimaryMuscles().size() == 0
				&& mExercise.getSecondaryMuscles().size() == 0) {
			mMusclesFrame.setVisibility(View.INVISIBLE);
		} else {

			mMusclesFrame.setVisibility(View.VISIBLE);
			selectTab(mExercise.getPrimaryMuscles().size() > 0 ? 0 : 1);
		}
	}

	/**
	 * Only 0 (primary) and 1 (secondary) do anything. The chosen tab gets the normal text color,
	 * the header image and the adapter, and its first muscle, if any, is selected and highlighted.
	 */
	private void selectTab(int i) {

		// Primary
		if (i == 0) {
			mPrimaryButton.setTextColor(getResources().getColor(R.color.text));
			mSecondaryButton.setTextColor(getResources().getColor(R.color.text_disabled));

			if(mTabsCount > 1) mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.muscles_left_2));
			else mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.muscles_left_1));
			
			mMusclesView.setAdapter(mPrimaryMusclesAdapter);
			
			if (mExercise.getPrimaryMuscles().size() > 0) {
				String muscle = mExercise.getPrimaryMuscles().get(0);
				mPrimaryMusclesAdapter.setSelectedIndex(0);

				showHighlightMuscle(muscle);
			}
		}
		
		// Secondary
		if (i == 1) {
			mPrimaryButton.setTextColor(
			getResources().getColor(R.color.text_disabled));
			mSecondaryButton.setTextColor(getResources().getColor(
					R.color.text));

			if(mTabsCount > 1) mTabsView.setImageDrawable(
					getResources().getDrawable(
							R.drawable.muscles_right_2));
			else mTabsView.setImageDrawable(getResources().getDrawable(R.drawable.muscles_left_1));

			mMusclesView.setAdapter(mSecondaryMusclesAdapter);

			if (mExercise.getSecondaryMuscles().size() > 0) {
				String muscle = mExercise.getSecondaryMuscles().get(0);
				mSecondaryMusclesAdapter.setSelectedIndex(0);

				showHighlightMuscle(muscle);
			}
		}
	}

	/**
	 * Looks up the muscle by its lowercase name; with no highlight entry it returns and the body
	 * views keep whatever they showed before. Otherwise all four views are given the same
	 * highlight together with a side outline from it.
	 */
	private void showHighlightMuscle(String muscle) {

		HighlightMuscle highlight = DataHelper.getInstance().getHighlightMusclesIndex().get(muscle.toLowerCase());
		
		if(highlight == null) return;
		
		((HighlightMuscleView) mView.findViewById(R.id.highlight_muscle_front)).setHighlightMuscle(highlight, highlight.getFront());
		((HighlightMuscleView) mView.findViewById(R.id.highlight_muscle_back)).setHighlightMuscle(highlight, highlight.getBack());
		((HighlightMuscleView) mView.findViewById(R.id.highlight_muscle_left)).setHighlightMuscle(highlight, highlight.getLeft());
		((HighlightMuscleView) mView.findViewById(R.id.highlight_muscle_right)).setHighlightMuscle(highlight, highlight.getLeft());
	}

	/**
	 * Slides the exercise editor out and, only once the animation ends, removes it and clears the
	 * field so the edit button works again. It then refreshes the title, restarts the video and
	 * notifies the close listener.
	 */
	private void hideEditView() {

	    // Animate
	    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
	    exercisesEditFragment.startAnimation(animation);
	    animation.setAnimationListener(new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {
	        	
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        	
	        }

	        @Override
	        public void onAnimationEnd( Animation animation ) {

	        	mMainFrame.removeView(exercisesEditFragment);
	        	exercisesEditFragment = null;
	    		
	    		updateTitle();
	    		
	    		// Restore video
	    		startVideo();
	    		
	    		if(mCloseListener != null){
	    			mCloseListener.onClose();
	    		}
	        }
	    });
	}
	
	/**
	 * Every tab is first reset to disabled text and a hidden frame, then only the requested one is
	 * turned on, so an index other than 0, 1 or 2 leaves all three hidden.
	 */
	private void selectAddTab(int i) {
		
		mNewButton.setTextColor(getResources().getColor(R.color.text_disabled));
		mBestButton.setTextColor(getResources().getColor(R.color.text_disabled));
		mHistoryButton.setTextColor(getResources().getColor(R.color.text_disabled));
		
		mNewFrame.setVisibility(View.INVISIBLE);
		mBestFrame.setVisibility(View.INVISIBLE);
		mHistoryFrame.setVisibility(View.INVISIBLE);
		
		if(i == 0){
			mNewButton.setTextColor(getResources().getColor(R.color.text));
			mNewFrame.setVisibility(View.VISIBLE);
			
			mAddTabsView.setImageDrawable(getResources().getDrawable(R.drawable.add_to_workout_tab_1));
		}
		
		if(i == 1){
			mBestButton.setTextColor(getResources().getColor(R.color.text));
			mBestFrame.setVisibility(View.VISIBLE);
			
			mAddTabsView.setImageDrawable(getResources().getDrawable(R.drawable.add_to_workout_tab_2));
		}
		
		if(i == 2){
			mHistoryButton.setTextColor(getResources().getColor(R.color.text));
			mHistoryFrame.setVisibility(View.VISIBLE);
			
			mAddTabsView.setImageDrawable(getResources().getDrawable(R.drawable.add_to_workout_tab_3));
		}
	}

	/**
	 * Does nothing without a selected user, which leaves the previous sets in place. Otherwise it
	 * loads the sets of the user's last attempt, or, when getLastAttempt returns -1, builds
	 * default sets from preferences.
	 */
	private void updateSets(Exercise exercise) {

		if (mSelectedUser == null) return;

		// Init sets
		mSets.clear();

		// Last attempt
		int attempt = DataHelper.getInstance()
				.getLastAttempt(mSelectedUser, mExercise);
		if (attempt != -1) {
			// Load sets
			mSets.addAll(DataHelper.getInstance().getSets(mSelectedUser, exercise,
					attempt));
		} else {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// The preference fallbacks are 3 sets and 8 reps, so with nothing stored three sets
			// are made with orderID 0, 1 and 2, each of 8 reps at weight 3.
			int defaultNumberOfSets = sharedPref.getInt("default_number_of_sets",
					3);
			int defaultNumberOfReps = sharedPref.getInt("default_number_of_reps",
					8);

			// Default sets
			for (int i = 0; i < defaultNumberOfSets; i++) {
				Set set = new Set(DatabaseHelper.getInstance(mContext)
						.getWritableDatabase());

				set.repeats = defaultNumberOfReps;
				set.weight = 3f;
				set.weightType = DataHelper.getInstance().getCurrentUser().weightType;
				set.hasWeight = exercise.hasWeight;
				set.limbs = exercise.limbs;
				set.orderID = i;

				mSets.add(set);
			}
		}

		// A new adapter is made on each call; when it reports a row added, the list scrolls to
		// that row so it is on screen.
		SetsAddAdapter adapter = new SetsAddAdapter(mContext, mSets, exercise.weightEquipment);
		adapter.setSetsAddAdapterListener(new SetsAddAdapter.SetsAddAdapterListener() {

			@Override
			public void onAdd(int position) {

				mSetsView.smoothScrollToPosition(position);

			}
		});

		mSetsView.setAdapter(adapter);
	}
	
	/**
	 * The note field and its line toggle between VISIBLE and GONE, so the layout collapses when
	 * they are hidden, while the buttons only go INVISIBLE and keep their space.
	 */
	private void showNote(){
		
		mAddNoteButton.setVisibility(View.INVISIBLE);
		mAddNoteView.setVisibility(View.INVISIBLE);
		mCancelNoteButton.setVisibility(View.VISIBLE);
		mSaveNoteButton.setVisibility(View.VISIBLE);
		mNoteField.setVisibility(View.VISIBLE);
		mNoteLine.setVisibility(View.VISIBLE);
	}
	
	private void hideNote(){
		
		mAddNoteButton.setVisibility(View.VISIBLE);
		mAddNoteView.setVisibility(View.VISIBLE);
		mCancelNoteButton.setVisibility(View.INVISIBLE);
		mSaveNoteButton.setVisibility(View.INVISIBLE);
		mNoteField.setVisibility(View.GONE);
		mNoteLine.setVisibility(View.GONE);
	}

	/**
	 * On tablets the hint overlay is shown and brought to the front of the video frame, so it
	 * draws above the video view added there. On all devices the workout button gets a highlight
	 * border.
	 */
	private void showWorkoutHint() {

		// Show hint
		if (Utils.isTablet(mContext)) {
			mHintFrame.setVisibility(View.VISIBLE);
			mVideoFrame.bringChildToFront(mHintFrame);
		}
		
		mHintButtonFrame.setBackground(getResources().getDrawable(R.drawable.button_hint_border));
	}

	private void hideWorkoutHint() {

		// Hide hint
		if (Utils.isTablet(mContext)) {
			mHintFrame.setVisibility(View.INVISIBLE);
		}
		mHintButtonFrame.setBackground(null);
	}

	/**
	 * Expects a non-null user. It rebuilds the workouts dropdown with a "create new workout" row
	 * first, whose value is an empty String, followed by the user's workouts. For example, two
	 * workouts make three rows, and positions 1 and 2 map to them. It then picks a default workout
	 * and reloads the sets and both tabs.
	 */
	private void selectUser(User user) {

		mSelectedUser = user;
		mUsersButton.setText(mSelectedUser.name);

		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<Object> valueList = new ArrayList<Object>();

		nameList.add(mContext.getString(R.string.create_new_workout));
		valueList.add("");

		ArrayList<Workout> workouts = DataHelper.getInstance().getUserWorkouts(mSelectedUser);
		for(Workout workout : workouts){
			nameList.add(workout.name);
			valueList.add(workout);
		}

		// Workouts
		mWorkoutsListView = new ValuesListView(mContext, nameList, valueList);
		mWorkoutsListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

			@Override
			public void onValuesListClick(int position, Object value) {

				// The create row is the only entry whose value is a String, so the class check
				// separates it from real Workout values.
				if (value.getClass().equals(String.class)) {

					// Create workout
					mSelectedWorkout = new Workout(DatabaseHelper.getInstance(mContext).getWritableDatabase());
					mSelectedWorkout.userID = mSelectedUser.identifier;
					mSelectedWorkout.isUser = true;
					mSelectedWorkout.orderID = DataHelper.getInstance().getUserWorkouts(DataHelper.getInstance().getCurrentUser()).size() + 1;
					
					WorkoutExercise workoutExercise = new WorkoutExercise(DatabaseHelper.getInstance(mContext).getWritableDatabase());
					workoutExercise.exercise = mExercise;
					workoutExercise.note = mNoteField.getText().toString();
					workoutExercise.workoutID = mSelectedWorkout.identifier;
					workoutExercise.orderID = mSelectedWorkout.getExercises().size();
					
					for (Set set : mSets) {
						workoutExercise.addSet(set);
					}
					mSelectedWorkout.addExercise(workoutExercise);

					// Edit
					showEditView();

				} else {
					selectWorkout((Workout) value);
				}

				popupWindow.dismiss();
			}
		});

		// Workout
		if (workouts.size() > 0) {
			selectWorkout(workouts.get(0));
			
			hideWorkoutHint();
		}
		else {
			mSelectedWorkout = null;
			mDoneButton.setEnabled(false);
			mWorkoutsButton.setText(mContext.getString(R.string.no_workouts));
			showWorkoutHint();
		}

		// Sets
		updateSets(mExercise);

		// Best sets
		bestFragment.setExercise(mExercise);
		
		// History
		historyFragment.setExercise(mExercise);
	}

	/**
	 * Selecting any real workout enables done and clears the hint on both the tablet overlay and
	 * the button border.
	 */
	private void selectWorkout(Workout workout) {
		
		mSelectedWorkout = workout;
		mWorkoutsButton.setText(workout.name);
		
		// Done enabled
		mDoneButton.setEnabled(true);
		
		// Hide hint
		if (Utils.isTablet(mContext)) {
			mHintFrame.setVisibility(View.INVISIBLE);
		}
		mHintButtonFrame.setBackground(null);
	}
	
	// Workouts edit
	public void showEditView() {
		
		// Already edit
		if(editFragment != null) return;

	    editFragment = new WorkoutsEditFragment(mContext, null);
	    editFragment.setWorkout(mSelectedWorkout);
	    
	    mMainFrame.addView( editFragment );

	    final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
	    animation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {

	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {

	        }
	        @Override
	        public void onAnimationEnd( Animation animation ) {

	        	if (Utils.isTablet(mContext)) { 
		        	// Stop video
					stopVideo();
	        	}
	        
	        	editFragment.selectExerciseAtIndex(mSelectedWorkout.getExercises().size() - 1);
	        }
	    });

	    editFragment.startAnimation(animation);

	    // Listener
	    editFragment.setWorkoutsEditListener(new WorkoutsEditFragment.WorkoutsEditListener() {
			
			// Leaving the editor with done also leaves add mode and, on tablets, restarts the
			// video. Once the slide-out ends the editor is removed, the workout is flagged isNew
			// and the close listener is told.
			@Override
			public void onDone(Workout workout) {

				toggleAddMode(); 
				
				updateTitle();
				
				if (Utils.isTablet(mContext)) { 
		    		// Start video
		    		startVideo();
	        	}
				
				// Animate
			    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
			    animation.setAnimationListener(new Animation.AnimationListener() {
			        @Override
			        public void onAnimationStart(Animation animation) {

			        }
			        @Override
			        public void onAnimationRepeat(Animation animation) {

			        }
			        @Override
			        public void onAnimationEnd( Animation animation ) {

			        	mMainFrame.removeView(editFragment);
						editFragment = null;
				        
				        mSelectedWorkout.isNew = true;
						
						if(mCloseListener != null){
							mCloseListener.onClose();
						}
			        }
			    });
			    editFragment.startAnimation(animation);
			}
			
			// A cancelled new workout (identifier -1) is dropped, and selectUser rebuilds the
			// dropdown and reselects a default. An existing workout is reverted with restore. Add
			// mode stays on in both cases.
			@Override
			public void onCancel() {

				updateTitle();
				
				if (Utils.isTablet(mContext)) { 
		    		// Start video
		    		startVideo();
	        	}
				
				if(mSelectedWorkout != null && mSelectedWorkout.identifier == -1) {
					mSelectedWorkout = null;
					
					selectUser(mSelectedUser);
				} else if (mSelectedWorkout != null) {
					mSelectedWorkout.restore();
				}

				// Animate
			    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
			    animation.setAnimationListener(new Animation.AnimationListener() {
			        @Override
			        public void onAnimationStart(Animation animation) {
			        	
			        }
			        @Override
			        public void onAnimationRepeat(Animation animation) {

			        }
			        @Override
			        public void onAnimationEnd( Animation animation ) {

			        	mMainFrame.removeView(editFragment);
			        	editFragment = null;
						
						if(mCloseListener != null){
							mCloseListener.onClose();
						}
						
			        }
			    });
			    editFragment.startAnimation(animation);
			}
		});
	}
	
	// Video
    private void showVideo() {

		mVideoView = new ExerciseVideoView(mContext, null);
		mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mVideoFrame.addView(mVideoView);

		mVideoView.setExercise(mExercise);
		mVideoView.playVideo();
    }
    
    /**
     * Returns early when no video view exists, so stopVideo and the pause command can run when
     * nothing is playing.
     */
    private void hideVideo() {
    	
    	if(mVideoView == null) return;
    	
    	mVideoView.stopVideo();
    	mVideoFrame.removeView(mVideoView);
    	mVideoView = null;
    }
    
	// Listeners
	public void setExercisesDetailsListener(ExercisesDetailsListener listener) {

		mListener = listener;
	}
	
	public void setExercisesDetailsOnCloseListener(ExercisesDetailsOnCloseListener listener) {

		mCloseListener = listener;
	}
}
