/*
 * Hosts the workout editing screen. It has a filterable grid of every exercise, a horizontal strip
 * holding the workout's exercises in order, name and description fields, and a sets editor panel
 * with an arrow pointing at the selected strip tile. Long-pressing a grid tile and dropping it on
 * the strip adds that exercise with prefilled sets; dragging a strip tile along the strip reorders
 * it, and dropping it on the grid removes it. The fields draggedView, draggedExercise and
 * draggedPosition carry one drag's state between the long-click handlers and the drag listeners,
 * with a non-null draggedExercise marking an add and null marking a move. setWorkout must run
 * before anything reads mWorkout, and every path that leaves ends by calling the
 * WorkoutsEditListener if one is set.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.ExercisesAdapter;
import com.zenlevio.imuscle.animations.DropDownAnimation;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.AnimationsLoader;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.WorkoutEditArrowView;
import com.zenlevio.imuscle.views.tablets.ExercisesFilterView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class WorkoutsEditFragment extends LinearLayout {

	/**
	 * Callbacks for leaving the screen: onDone follows a successful save or the deletion of an
	 * empty workout, and onCancel follows leaving without saving.
	 */
	public interface WorkoutsEditListener {
		public void onDone(Workout workout);

		public void onCancel();
	}

	private EditText mNameField;
	private EditText mDescField;
	private GridView mGridView;

	/**
	 * mExercises is read once from DataHelper in the constructor; mFilteredExercises is the subset
	 * shown in the grid, rebuilt by filterExercises, and grid positions index into it.
	 */
	private ArrayList<Exercise> mExercises;
	private ArrayList<Exercise> mFilteredExercises;

	/**
	 * Strip of ExerciseView tiles whose child order matches mWorkout.getExercises(), so a child
	 * index doubles as an exercise index; during a drag from the grid an invisible placeholder
	 * tile is inserted as well.
	 */
	private LinearLayout mExercisesView;
	private HorizontalScrollView mExercisesScrollView;

	private Context mContext;

	/**
	 * Workout exercise whose sets are open in the editor panel, or null while the panel is hidden;
	 * showSets compares against it to toggle the panel.
	 */
	private WorkoutExercise mSelectedExercise;

	private FrameLayout mSetsFrame;
	private FrameLayout mSetsEditFrame;
	private WorkoutEditArrowView mSetsArrowView;
	private FrameLayout mExercisesFrame;
	private FrameLayout mDescriptionFrame;
	private RelativeLayout mHintFrame;
	private FrameLayout mDragHintFrame;
	private TextView mTitleView;
	private ImageButton mInfoButton;

	private View mView;

	/**
	 * Grid tiles and strip tiles have separate loaders, and grid scrolling cancels and stops only
	 * mAnimationsLoader; mCancelAnimations makes a grid load still waiting in loadAnimations skip
	 * itself.
	 */
	private AnimationsLoader mAnimationsLoader;
	private AnimationsLoader mWorkoutAnimationsLoader;
	private boolean mCancelAnimations;

	private ExercisesDetailsFragment detailsFragment;

	private FrameLayout mMainFrame;

	/**
	 * Drag state: draggedView is the strip tile being moved or the placeholder for a grid
	 * exercise, draggedExercise is the grid exercise being added, and draggedPosition is the strip
	 * slot the dragged item currently occupies.
	 */
	private View draggedView;
	private Exercise draggedExercise;
	private int draggedPosition;

	private ExerciseDragListener mExerciseDragListener;
	private WorkoutDragListener mWorkoutDragListener;

	/**
	 * Current filter criteria reported by the filter view; an empty string means that criterion is
	 * not applied.
	 */
	private String mSearchString = "";
	private String mSearchArea = "";
	private String mSearchType = "";
	private String mSearchEquipment = "";

	/**
	 * Only one of these is assigned, chosen by Utils.isTablet, and toggleControls makes the same
	 * choice when enabling it.
	 */
	private ExercisesFilterView mFilterTabView;
	private com.zenlevio.imuscle.views.ExercisesFilterView mFilterView;

	private WorkoutSetsEditFragment setsFragment;

	private WorkoutsEditListener mListener;

	/**
	 * Set for new workouts, by sets edits, adds, moves and grid-drop removals, and inside back by
	 * name or note edits; back reads it to decide whether to ask before leaving.
	 */
	private Workout mWorkout;
	private boolean isChanged;

	/**
	 * Builds the whole screen once: it finds the views, wires the editor, grid, strip, filter and
	 * button listeners, and creates the reusable sets editor; no workout is bound until
	 * setWorkout.
	 */
	public WorkoutsEditFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mAnimationsLoader = new AnimationsLoader(mContext);
		mWorkoutAnimationsLoader = new AnimationsLoader(mContext);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as the root attaches the layout's views to this LinearLayout and
		// returns it, so mView is this view.
		mView = inflater.inflate(R.layout.workouts_edit, this);

		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);

		mSetsFrame = (FrameLayout) mView.findViewById(R.id.sets_frame);

		mSetsEditFrame = (FrameLayout) mView.findViewById(R.id.sets_edit_frame);

		mSetsArrowView = (WorkoutEditArrowView) mView
				.findViewById(R.id.sets_arrow);

		mExercisesFrame = (FrameLayout) mView
				.findViewById(R.id.exercises_frame);

		mDescriptionFrame = (FrameLayout) mView
				.findViewById(R.id.description_frame);

		mDragHintFrame = (FrameLayout) mView
				.findViewById(R.id.drag_hint_frame);

		mTitleView = (TextView) mView.findViewById(R.id.title);

		mHintFrame = (RelativeLayout) mView.findViewById(R.id.hint_frame);
		// Made visible again only by filterExercises, when no exercise passes the filter.
		mHintFrame.setVisibility(View.INVISIBLE);

		// The strip's row is created in code and added to the scroll view below; its width wraps
		// its tiles so the scroll view can scroll across them.
		mExercisesView = new LinearLayout(mContext);
		mExercisesView.setOrientation(LinearLayout.HORIZONTAL);
		mExercisesView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		mExercises = DataHelper.getInstance().getAllExercises();
		mFilteredExercises = new ArrayList<Exercise>();

		mNameField = (EditText) mView.findViewById(R.id.workout_name);
		// Pressing the keyboard action key hides the keyboard and moves focus to the main frame;
		// returning true consumes the action for every action id.
		mNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);

				mMainFrame.requestFocus();

				return true;
			}
		});
		// The placeholder text is cleared while the field has focus and put back when focus
		// leaves.
		mNameField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					mNameField.setHint("");
				else
					mNameField.setHint(mContext
							.getString(R.string.name_placeholder));
			}
		});
		mDescField = (EditText) mView.findViewById(R.id.workout_description);
		mDescField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mDescField.getWindowToken(), 0);

				mMainFrame.requestFocus();

				return true;
			}
		});
		mDescField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					mDescField.setHint("");
				else
					mDescField.setHint(mContext
							.getString(R.string.desc_placeholder));
			}
		});

		mExerciseDragListener = new ExerciseDragListener();
		mWorkoutDragListener = new WorkoutDragListener();

		mGridView = (GridView) mView.findViewById(R.id.workout_exercises_list);
		mGridView.setOnDragListener(new ExercisesGridDragListener());
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// On phones no drag starts while the description panel is shown in place of the
				// exercises grid.
				if (!Utils.isTablet(mContext)
						&& mDescriptionFrame.getVisibility() == View.VISIBLE)
					return false;

				// The clip carries the grid position as its label and an empty item; the drag
				// listeners read the shared fields, not this data.
				ClipData.Item item = new ClipData.Item("");
				ClipData data = new ClipData(String.valueOf(position),
						new String[] { "application/id"}, item);

				DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						view);

				// The pressed tile gets ExerciseDragListener, so it hears drag start and end,
				// locking the controls and afterwards clearing draggedExercise.
				view.setOnDragListener(mExerciseDragListener);
				view.startDrag(data, shadowBuilder, null, 0);

				// A grid drag starts aimed at the end of the strip: with 4 exercises
				// draggedPosition is 4, the append slot, until the strip's drag events move it.
				draggedExercise = mFilteredExercises.get(position);
				draggedPosition = mWorkout.getExercises().size();

				return false;
			}
		});
		// While the grid scrolls, pending and running tile animations are cancelled; once it
		// settles, loadAnimations schedules loading for the tiles now visible.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadAnimations();
				} else {
					mCancelAnimations = true;
					mAnimationsLoader.cancelLoadingAnimations();
					mAnimationsLoader.stopAnimations();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		mExercisesScrollView = (HorizontalScrollView) mView
				.findViewById(R.id.workout_exercises);
		mExercisesScrollView.addView(mExercisesView);
		mExercisesScrollView.setOnDragListener(new ExercisesListDragListener());
		// Any touch on the strip, including a scroll, moves the sets arrow to follow the selected
		// tile; returning false leaves the touch to the scroll view.
		mExercisesScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				updateSetsArrow();

				return false;
			}
		});

		// Both filter views report the same four criteria; each listener stores them and refilters
		// the grid.
		if (Utils.isTablet(mContext)) {
			mFilterTabView = (ExercisesFilterView) mView
					.findViewById(R.id.exercises_filter);
			mFilterTabView
					.setOnFilterChangedListener(new ExercisesFilterView.OnFilterChangedListener() {

						@Override
						public void onFilterChanged(String searchString,
								String areaFilter, String typeFilter,
								String equipmentFilter) {
							mSearchString = searchString;
							mSearchArea = areaFilter;
							mSearchType = typeFilter;
							mSearchEquipment = equipmentFilter;

							filterExercises();
						}
					});
		} else {
			mFilterView = (com.zenlevio.imuscle.views.ExercisesFilterView) mView
					.findViewById(R.id.exercises_filter);
			mFilterView
					.setOnFilterChangedListener(new com.zenlevio.imuscle.views.ExercisesFilterView.OnFilterChangedListener() {

						@Override
						public void onFilterChanged(String searchString,
								String areaFilter, String typeFilter,
								String equipmentFilter) {
							mSearchString = searchString;
							mSearchArea = areaFilter;
							mSearchType = typeFilter;
							mSearchEquipment = equipmentFilter;

							filterExercises();
						}
					});
		}

		Button doneButton = (Button) mView.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Button backButton = (Button) mView.findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// Phones show the exercises grid and the description panel in the same place; the info
		// button swaps which one is visible and switches its icon, starting on the grid.
		if (!Utils.isTablet(mContext)) {

			mInfoButton = (ImageButton) mView.findViewById(R.id.info_button);
			mInfoButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mExercisesFrame.getVisibility() == View.VISIBLE) {
						mExercisesFrame.setVisibility(View.INVISIBLE);
						mDescriptionFrame.setVisibility(View.VISIBLE);

						mInfoButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.info_icon_selected));
					} else {
						mExercisesFrame.setVisibility(View.VISIBLE);
						mDescriptionFrame.setVisibility(View.INVISIBLE);

						mInfoButton.setImageDrawable(getResources()
								.getDrawable(R.drawable.info_icon));
					}
				}
			});

			mInfoButton.setImageDrawable(getResources().getDrawable(
					R.drawable.info_icon));
			mExercisesFrame.setVisibility(View.VISIBLE);
			mDescriptionFrame.setVisibility(View.INVISIBLE);
		}

		// One sets editor is created and reused: showSets loads a different exercise's sets into
		// it, its onChange marks the workout changed, and its finish callback closes the panel.
		setsFragment = new WorkoutSetsEditFragment(mContext, null);
		setsFragment
				.setWorkoutSetsEditListener(new WorkoutSetsEditFragment.WorkoutSetsEditListener() {

					@Override
					public void onSetsEditFinished() {

						hideSets();

					}

					@Override
					public void onChange() {
						isChanged = true;
					}

				});

		mSetsFrame.addView(setsFragment);

		// Hides the panel if the layout starts with it visible; otherwise hideSets does nothing.
		hideSets();

	}

	/**
	 * An identifier of -1 marks a workout not stored yet, which starts as changed; a stored
	 * workout starts unchanged once the fields are filled.
	 */
	public void setWorkout(Workout workout) {
		mWorkout = workout;
		update();
		isChanged = false;

		if (mWorkout.identifier == -1)
			isChanged = true;
	}

	/**
	 * Refreshes everything from mWorkout: title and drag hint, text fields, then the strip tiles
	 * with their drag handlers and animations, and last the grid.
	 */
	public void update() {
		updateTitle();
		toggleHint();

		mNameField.setText(mWorkout.name);
		mDescField.setText(mWorkout.note);

		createExercisesView();
		updateExercises();
		filterExercises();
	}

	/**
	 * Picks one of three titles. Identifier -1 with isUser gives add_custom_workout, identifier -1
	 * otherwise gives edit_preset_workout, and any other identifier gives edit_custom_workout with
	 * the workout name. Tablets write it into this screen's title view, phones into the activity
	 * title via MainActivity.
	 */
	public void updateTitle() {
		if (mWorkout.identifier == -1)
			if (mWorkout.isUser)
				if (Utils.isTablet(mContext))
					mTitleView.setText(mContext
							.getString(R.string.add_custom_workout));
				else
					MainActivity.setTitle(mContext
							.getString(R.string.add_custom_workout));
			else if (Utils.isTablet(mContext))
				mTitleView.setText(mContext
						.getString(R.string.edit_preset_workout));
			else
				MainActivity.setTitle(mContext
						.getString(R.string.edit_preset_workout));
		else if (Utils.isTablet(mContext))
			mTitleView.setText(mContext.getString(
					R.string.edit_custom_workout, mWorkout.name));
		else
			MainActivity.setTitle(mContext.getString(
					R.string.edit_custom_workout, mWorkout.name));
	}

	/**
	 * The drag hint shows only while the workout has no exercises.
	 */
	private void toggleHint() {
		if (mWorkout.getExercises().size() == 0)
			mDragHintFrame.setVisibility(View.VISIBLE);
		else
			mDragHintFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the keyboard; every exit path calls it before notifying the listener.
	 */
	public void close() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
	}

	/**
	 * Returns true only when it leaves at once. When it shows a dialog it returns false, and any
	 * leaving happens from a dialog button. Name and note are compared with equals here, so
	 * mWorkout.name and mWorkout.note must be non-null.
	 */
	public boolean back() {

		if (!mWorkout.name.equals(mNameField.getText().toString()))
			isChanged = true;

		if (!mWorkout.note.equals(mDescField.getText().toString()))
			isChanged = true;

		// The empty check comes first, so an empty workout always gets the delete-or-stay dialog,
		// even when nothing changed.
		if (mWorkout.getExercises().size() == 0) {
			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle(mContext.getString(R.string.workout_empty_title));
			builder.setMessage(mContext.getString(R.string.workout_empty_desc));
			builder.setCancelable(false);
			builder.setPositiveButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.setNegativeButton(mContext.getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Deleting reloads the workout list and reports onDone, not onCancel,
							// passing the deleted workout.
							mWorkout.delete();
							DataHelper.getInstance().loadWorkouts();

							close();
							if (mListener != null)
								mListener.onDone(mWorkout);
						}
					});
			builder.show();

			return false;

		} else {

			// When changed, it asks first: Leave calls mWorkout.restore, closes and reports
			// onCancel, while Cancel keeps the editor open.
			if (isChanged) {
				Context contextThemeWrapper = new ContextThemeWrapper(
						mContext, android.R.style.Theme_Holo_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						contextThemeWrapper);
				builder.setTitle(mContext
						.getString(R.string.workouts_edit_leave_title));
				builder.setMessage(mContext
						.getString(R.string.workouts_edit_leave_desc));
				builder.setCancelable(false);
				builder.setPositiveButton(mContext.getString(R.string.leave),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								mWorkout.restore();

								close();
								if (mListener != null)
									mListener.onCancel();
							}
						});
				builder.setNegativeButton(mContext.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				builder.show();
				return false;
			}
		}

		close();
		if (mListener != null)
			mListener.onCancel();

		return true;
	}

	/**
	 * Runs four checks in order, each showing a dialog and returning on failure: a non-blank name,
	 * a name no other workout uses, at least one exercise, and confirmation for a preset. Only
	 * then are name and note copied in and stored.
	 */
	private void save() {

		if (mNameField.getText().toString().trim().length() == 0) {
			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle("");
			builder.setMessage(mContext
					.getString(R.string.enter_workout_name));
			builder.setCancelable(false);
			builder.setPositiveButton(mContext.getString(R.string.ok)
					.toUpperCase(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.show();

			return;
		}

		// Uniqueness is checked only for new workouts or when the name changed other than by
		// letter case, so renaming Legs to legs keeps the workout from matching itself; the
		// comparison ignores case, so Chest clashes with chest.
		if (mWorkout.identifier == -1
				|| (mWorkout.identifier != -1 && !mWorkout.name
						.equalsIgnoreCase(mNameField.getText().toString())))
			for (Workout w : DataHelper.getInstance().getWorkouts())
				if (w.name.equalsIgnoreCase(mNameField.getText().toString())) {
					Context contextThemeWrapper = new ContextThemeWrapper(
							mContext, android.R.style.Theme_Holo_Dialog);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							contextThemeWrapper);
					builder.setTitle("");
					builder.setMessage(mContext.getString(
							R.string.workout_name_exists, mNameField.getText()
									.toString()));
					builder.setCancelable(false);
					builder.setPositiveButton(mContext.getString(R.string.ok)
							.toUpperCase(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
					builder.show();

					return;
				}

		// Same empty-workout dialog as in back: Delete removes the workout and reports onDone, and
		// Cancel stays.
		if (mWorkout.getExercises().size() == 0) {
			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle(mContext.getString(R.string.workout_empty_title));
			builder.setMessage(mContext.getString(R.string.workout_empty_desc));
			builder.setCancelable(false);
			builder.setPositiveButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.setNegativeButton(mContext.getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							mWorkout.delete();
							DataHelper.getInstance().loadWorkouts();

							close();
							if (mListener != null)
								mListener.onDone(mWorkout);
						}
					});
			builder.show();

			return;
		}

		// For user workouts, removes four preference keys built from the current user's identifier
		// and the workout's; user 5 and workout 12 give 5_12_Workout, 5_12_Attempt, 5_12_Exercise
		// and 5_12_Statuses. commit writes them synchronously.
		if (mWorkout.isUser) {
			String prefPrefix = DataHelper.getInstance().getCurrentUser().identifier
					+ "_" + mWorkout.identifier + "_";

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();

			editor.remove(prefPrefix + "Workout");
			editor.remove(prefPrefix + "Attempt");
			editor.remove(prefPrefix + "Exercise");
			editor.remove(prefPrefix + "Statuses");

			editor.commit();
		}

		// For a preset, Yes sets isUser and calls save again, which repeats the checks and then
		// takes the user-workout path; No leaves without saving through onCancel, and Cancel
		// stays.
		if (!mWorkout.isUser) {
			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle(mContext.getString(R.string.preset_edit_title));
			builder.setMessage(mContext.getString(R.string.preset_edit_desc));
			builder.setCancelable(false);
			builder.setPositiveButton(mContext.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mWorkout.isUser = true;
							save();
						}
					});
			builder.setNegativeButton(mContext.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							close();
							if (mListener != null)
								mListener.onCancel();
						}
					});
			builder.setNeutralButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.show();

			return;
		}

		// Text fields are copied into the workout only after every check passes; the workout lists
		// and favourites are then reloaded before onDone.
		mWorkout.name = mNameField.getText().toString();
		mWorkout.note = mDescField.getText().toString();

		mWorkout.save();

		DataHelper.getInstance().loadWorkouts();
		DataHelper.getInstance().loadFavoritesWorkouts();

		close();
		if (mListener != null)
			mListener.onDone(mWorkout);

	}

	/**
	 * Scrolls the strip so the tile at index starts at its left edge; index 3 with a 100px item
	 * width gives scrollX 300. It then opens that exercise's sets, or closes them if it is already
	 * selected.
	 */
	public void selectExerciseAtIndex(int index) {
		mExercisesScrollView
				.scrollTo(
						index * mContext.getResources().getDimensionPixelSize(
								R.dimen.workouts_edit_item_width), 0);
		showSets(mWorkout.getExercises().get(index));
	}

	/**
	 * Rebuilds the strip from mWorkout with one fixed-width tile per exercise. Each tile's tag
	 * holds its WorkoutExercise, so the click handler finds the right one after tiles move.
	 * Long-click handlers are attached separately by updateExercises.
	 */
	private void createExercisesView() {
		mExercisesView.removeAllViews();

		for (final WorkoutExercise exercise : mWorkout.getExercises()) {
			ExerciseView view = new ExerciseView(mContext);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mContext
					.getResources().getDimensionPixelSize(
							R.dimen.workouts_edit_item_width),
					FrameLayout.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(params);
			view.setExercise(exercise.exercise);

			view.setTag(exercise);
			view.setThumbnail(exercise.exercise.getImage());

			mExercisesView.addView(view);

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					WorkoutExercise workoutExercise = (WorkoutExercise) v
							.getTag();
					showSets(workoutExercise);
				}
			});
		}
	}

	/**
	 * Attaches a long-click drag start to every strip tile, then loads the strip animations.
	 */
	private void updateExercises() {
		for (int i = 0; i < mExercisesView.getChildCount(); i++) {
			final View v = mExercisesView.getChildAt(i);
			if (v != null) {
				v.setOnLongClickListener(new OnLongClickListener() {

					public boolean onLongClick(View view) {

						// The index is looked up when the long click happens, so it is still right
						// after earlier moves; draggedExercise is not set here, and the drag
						// listeners treat a null one as a move.
						int index = mExercisesView.indexOfChild(view);
						draggedView = view;
						draggedPosition = index;
						ClipData data = ClipData.newPlainText("id",
								String.valueOf(index));

						View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
								view);

						// The tile gets WorkoutDragListener, so it hides itself when the drag
						// starts and reappears when it ends.
						view.setOnDragListener(mWorkoutDragListener);

						view.startDrag(data, shadowBuilder, null, 0);

						return false;
					}
				});
			}
		}

		loadWorkoutAnimations();
	}

	/**
	 * Builds a WorkoutExercise for the dropped exercise and fills its sets. It inserts it into the
	 * workout and adds a matching tile at the same index, or appends both when the index is at or
	 * past the end. It then refreshes the handlers, opens the new sets and updates the hint.
	 */
	private void insertExerciseAt(final Exercise exercise, int index) {
		WorkoutExercise workoutExercise = new WorkoutExercise(DatabaseHelper
				.getInstance(mContext).getWritableDatabase());
		workoutExercise.workoutID = mWorkout.identifier;
		workoutExercise.exercise = exercise;

		int lastAttempt = DataHelper.getInstance().getLastAttempt(
				DataHelper.getInstance().getCurrentUser(), exercise);

		// If the current user has a previous attempt, that attempt's sets are reused;
		// getLastAttempt returning -1 means none, and default sets are built instead.
		if (lastAttempt != -1) {

			// The ArrayList copy is shallow, so the conversion below changes the Set objects that
			// getSets returned.
			ArrayList<Set> oldSets = new ArrayList<Set>(
					DataHelper.getInstance().getSets(
							DataHelper.getInstance().getCurrentUser(),
							exercise, lastAttempt));

			for (Set oldSet : oldSets) {

				// The weight is converted from the set's own unit to the user's unit, and the
				// set's unit is then updated to match.
				oldSet.weight = Utils.convertKgLb(oldSet.weight.floatValue(),
						oldSet.weightType, DataHelper.getInstance()
								.getCurrentUser().weightType);
				oldSet.weightType = DataHelper.getInstance().getCurrentUser().weightType;

				workoutExercise.addSet(oldSet);
			}
		} else {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// Defaults come from preferences, falling back to 3 sets of 8 repeats; each set gets
			// weight 3.0 in the user's unit and orderID 0, 1, 2 and so on.
			int numberOfSets = prefs.getInt("default_number_of_sets", 3);
			int numberOfReps = prefs.getInt("default_number_of_reps", 8);

			for (int i = 0; i < numberOfSets; i++) {
				Set set = new Set(DatabaseHelper.getInstance(mContext)
						.getWritableDatabase());
				set.workoutID = mWorkout.identifier;
				set.repeats = numberOfReps;
				set.weight = 3.0f;
				set.weightType = DataHelper.getInstance().getCurrentUser().weightType;
				set.hasWeight = exercise.hasWeight;
				set.limbs = exercise.limbs;
				set.orderID = i;

				workoutExercise.addSet(set);
			}

		}

		// The size here is taken before insertion, so an index equal to it appends.
		if (index < mWorkout.getExercises().size())
			mWorkout.insertExerciseAt(index, workoutExercise);
		else {
			mWorkout.addExercise(workoutExercise);
		}

		ExerciseView view = new ExerciseView(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mContext
				.getResources().getDimensionPixelSize(
						R.dimen.workouts_edit_item_width),
				FrameLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		view.setExercise(exercise);

		view.setTag(workoutExercise);
		view.setThumbnail(exercise.getImage());

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				WorkoutExercise workoutExercise = (WorkoutExercise) v.getTag();
				showSets(workoutExercise);
			}
		});

		// The workout now has one more exercise, so an append index equal to the old size passes
		// this test; addView at an index equal to the child count also appends.
		if (index < mWorkout.getExercises().size())
			mExercisesView.addView(view, index);
		else {
			mExercisesView.addView(view);
		}

		mExercisesView.requestLayout();

		// Tile positions are valid only after layout, so the arrow is moved on the next global
		// layout, and the listener removes itself after that one call.
		mExercisesView.getViewTreeObserver().addOnGlobalLayoutListener(

		new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				updateSetsArrow();

				mExercisesView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		});

		updateExercises();

		showSets(workoutExercise);

		toggleHint();
	}

	/**
	 * Moves draggedView within the strip when there is more than one tile, then moves the matching
	 * entry in the workout's list.
	 */
	private void reorderWorkoutExercisesAt(int indexFrom, int indexTo) {

		if (draggedView != null) {
			if (mExercisesView.getChildCount() > 1) {

				mExercisesView.removeView(draggedView);

				if (indexTo < mWorkout.getExercises().size())
					mExercisesView.addView(draggedView, indexTo);
				else
					mExercisesView.addView(draggedView);
			}

		}

		{
			// a position past the last tile is the last place
			indexFrom = Math.min(indexFrom, mWorkout.getExercises().size() - 1);
			// With 4 exercises, moving from 1 to slot 4 clamps indexTo to 3, so entry 1 is removed
			// and reinserted at 3. The tile is appended because 4 is not below the size, so both
			// end last.
			indexTo = Math.min(indexTo, mWorkout.getExercises().size() - 1);
			if (indexFrom < mWorkout.getExercises().size()
					&& indexTo < mWorkout.getExercises().size()) {
				WorkoutExercise workoutExercise = mWorkout.getExercises().get(
						indexFrom);
				mWorkout.removeExerciseAt(indexFrom);
				mWorkout.insertExerciseAt(indexTo, workoutExercise);
			}
		}
	}

	/**
	 * Tapping the selected tile again closes the panel. Otherwise the editor receives the
	 * exercise's sets and weight equipment, and the arrow moves under the tile. A hidden panel
	 * then opens, with a 300ms DropDownAnimation of 120dp on tablets or a 400ms fade-in on phones;
	 * an open panel only changes content.
	 */
	private void showSets(WorkoutExercise workoutExercise) {

		if (mSelectedExercise != null && mSelectedExercise == workoutExercise) {
			hideSets();

			return;
		}

		setsFragment.setSets(workoutExercise.getSets(),
				workoutExercise.exercise.weightEquipment);

		mSelectedExercise = workoutExercise;
		updateSetsArrow();

		if (mSetsEditFrame.getVisibility() == View.INVISIBLE) {

			if (Utils.isTablet(mContext)) {
				mSetsEditFrame.setVisibility(View.VISIBLE);

				DropDownAnimation anim = new DropDownAnimation(mSetsEditFrame,
						Utils.convertDpToPixels(mContext, 120), true);
				anim.setDuration(300);

				mSetsEditFrame.startAnimation(anim);
			} else {
				mSetsEditFrame.setVisibility(View.VISIBLE);

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(400);

				mSetsEditFrame.startAnimation(anim);
			}
		}

	}

	/**
	 * Does nothing unless the panel is visible. On tablets the panel turns invisible only when the
	 * closing DropDownAnimation ends, so it stays drawn while animating; on phones it turns
	 * invisible right after the fade starts. The selection is cleared in both cases.
	 */
	private void hideSets() {

		if (mSetsEditFrame.getVisibility() == View.VISIBLE) {

			if (Utils.isTablet(mContext)) {

				DropDownAnimation anim = new DropDownAnimation(mSetsEditFrame,
						Utils.convertDpToPixels(mContext, 120), false);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mSetsEditFrame.setVisibility(View.INVISIBLE);
					}
				});

				mSetsEditFrame.startAnimation(anim);

			} else {
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(400);

				mSetsEditFrame.startAnimation(anim);

				mSetsEditFrame.setVisibility(View.INVISIBLE);
				this.invalidate();
			}

			mSelectedExercise = null;
		}
	}

	/**
	 * Places the arrow under the selected tile. The tile's x within the exercises frame is clamped
	 * so the arrow keeps 40dp from each edge, then half a tile width is added to reach its centre.
	 * For a 1000px frame, 200px tiles and 40dp of 80px, x is capped at 1000 - 80 - 100 = 820, and
	 * the arrow is drawn at 920.
	 */
	private void updateSetsArrow() {

		if (mSelectedExercise != null) {
			// The workout index is used as the child index, which relies on the strip's tiles
			// following the workout order; tablets also add the frame's left offset below.
			int index = mWorkout.getExercises().indexOf(mSelectedExercise);

			View childView = mExercisesView.getChildAt(index);

			Point p = Utils.locationOnParent(childView, mExercisesFrame);

			Point startPoint = Utils.locationOnParent(mExercisesScrollView,
					mExercisesFrame);

			if (p.x < startPoint.x - childView.getWidth() / 2
					+ Utils.convertDpToPixels(mContext, 40)) {
				p.x = startPoint.x - childView.getWidth() / 2
						+ Utils.convertDpToPixels(mContext, 40);
			}

			if (p.x > mExercisesFrame.getWidth()
					- Utils.convertDpToPixels(mContext, 40)
					- childView.getWidth() / 2) {
				p.x = mExercisesFrame.getWidth()
						- Utils.convertDpToPixels(mContext, 40)
						- childView.getWidth() / 2;
			}

			if (Utils.isTablet(mContext))
				mSetsArrowView.drawArrowAtPoint(new Point(p.x
						+ mExercisesFrame.getLeft() + childView.getWidth() / 2,
						0));
			else
				mSetsArrowView.drawArrowAtPoint(new Point(p.x
						+ childView.getWidth() / 2, 0));

		}
	}

	/**
	 * Rebuilds the grid from mExercises with case-insensitive rules. The name must contain the
	 * search text, and the area must equal the area filter. Type and equipment are comma-separated
	 * lists in which one trimmed entry must equal the filter. A new adapter is set each time, the
	 * empty hint is toggled, and tile animations are scheduled.
	 */
	private void filterExercises() {

		mFilteredExercises.clear();

		for (Exercise e : mExercises) {

			String name = e.name.toLowerCase();
			String area = e.area.toLowerCase();
			String type = e.type.toLowerCase();
			String equipment = e.equipment.toLowerCase();

			// Favourite and user exercises get extra type entries the type filter can match; a
			// favourite of type strength becomes strength,favorites after lowercasing and matches
			// a type filter of Favorites.
			if (e.isFavourite)
				type += ",Favorites";
			if (e.isUser)
				type += ",My Exercises";

			if (mSearchString.length() > 0
					&& !name.contains(mSearchString.toLowerCase()))
				continue;

			if (mSearchArea.length() > 0
					&& !area.equals(mSearchArea.toLowerCase()))
				continue;

			if (mSearchType.length() > 0) {
				boolean found = false;
				String[] types = type.toLowerCase().split(",");
				for (int i = 0; i < types.length; i++)
					if (types[i].trim().equals(mSearchType.toLowerCase())) {
						found = true;
						break;
					}

				if (!found)
					continue;
			}

			if (mSearchEquipment.length() > 0) {

				boolean found = false;
				String[] equipments = equipment.toLowerCase().split(",");
				for (int i = 0; i < equipments.length; i++)
					if (equipments[i].trim()
							.equals(mSearchEquipment.toLowerCase())) {
						found = true;
						break;
					}

				if (!found)
					continue;

			}

			mFilteredExercises.add(e);
		}

		// Selecting a grid tile opens its read-only details; deleting goes through deleteExercise.
		ExercisesAdapter adapter = new ExercisesAdapter(mContext,
				mFilteredExercises);
		adapter.setExercisesAdapterListener(new ExercisesAdapter.ExercisesAdapterListener() {

			@Override
			public void onSelect(ExerciseView exerciseView) {
				selectExercise(exerciseView.getExercise());

			}

			@Override
			public void onDelete(Exercise exercise) {
				deleteExercise(exercise);
			}
		});

		// The hint is hidden first and shown only when nothing passed the filter.
		mHintFrame.setVisibility(View.INVISIBLE);
		if (mFilteredExercises.size() == 0)
			mHintFrame.setVisibility(View.VISIBLE);

		mGridView.setAdapter(adapter);

		loadAnimations();
	}

	public void setWorkoutsEditListener(WorkoutsEditListener listener) {
		mListener = listener;
	}

	/**
	 * Queues every strip tile for animation loading; each child is cast to ExerciseView, so the
	 * strip must hold only ExerciseView tiles, placeholders included.
	 */
	private void loadWorkoutAnimations() {
		ArrayList<ExerciseView> loadables = new ArrayList<ExerciseView>();

		for (int i = 0; i < mExercisesView.getChildCount(); i++) {
			loadables.add((ExerciseView) mExercisesView.getChildAt(i));
		}

		mWorkoutAnimationsLoader.loadAnimations(loadables);
	}

	/**
	 * Waits one second on the calling thread's looper before loading, and a grid scroll starting
	 * meanwhile sets mCancelAnimations so the run returns early. Visible children are indexed from
	 * the first visible one, so first 6 and last 11 give visibleCount 5 and children 0 to 5.
	 */
	private void loadAnimations() {
		mCancelAnimations = false;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				if (mCancelAnimations)
					return;

				ArrayList<ExerciseView> loadables = new ArrayList<ExerciseView>();

				int visibleCount = mGridView.getLastVisiblePosition()
						- mGridView.getFirstVisiblePosition();
				for (int i = 0; i <= visibleCount; i++) {
					ExerciseView loadable = (ExerciseView) mGridView.getChildAt(i);

					if (loadable != null)
						loadables.add(loadable);
				}

				mAnimationsLoader.loadAnimations(loadables);
			}
		}, 1000);
	}

	/**
	 * Refuses to delete an exercise used by any workout. Otherwise it remembers the grid item
	 * before it, or the first item when deleting index 0. After deleting and refiltering, it
	 * selects the first item whose name matches that neighbour, ignoring case.
	 */
	private void deleteExercise(final Exercise exercise) {

		if (DataHelper.getInstance().isExerciseExistsInWorkouts(exercise)) {

			Context contextThemeWrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					contextThemeWrapper);
			builder.setTitle(mContext.getString(R.string.exercise_delete_title,
					exercise.name));
			builder.setMessage(mContext
					.getString(R.string.exercise_cant_delete));
			builder.setPositiveButton(mContext.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.show();

			return;
		}

		int currentIndex = mFilteredExercises.indexOf(exercise);
		// Deleting at index 5 keeps the item at 4; at index 0 the neighbour is the deleted
		// exercise itself, which is gone after refiltering, so no selection is made.
		if (currentIndex > 0)
			currentIndex--;
		final Exercise nearestExercise = mFilteredExercises.get(currentIndex);

		Context contextThemeWrapper = new ContextThemeWrapper(mContext,
				android.R.style.Theme_Holo_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				contextThemeWrapper);
		builder.setTitle(mContext.getString(R.string.exercise_delete_title,
				exercise.name));
		builder.setMessage(mContext.getString(R.string.exercise_delete_desc,
				exercise.name));
		builder.setPositiveButton(mContext.getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The exercise leaves the local list, storage and the current workout, and
						// the strip is rebuilt. DataHelper then reloads its exercises and the grid
						// is refiltered before the selection is restored.
						mExercises.remove(exercise);
						exercise.delete();
						mWorkout.removeExercise(exercise);
						createExercisesView();

						DataHelper.getInstance().loadExercises();
						filterExercises();

						int selection = 0;
						for (Exercise e : mFilteredExercises) {
							if (e.name.equalsIgnoreCase(nearestExercise.name)) {
								mGridView.setSelection(selection);
								break;
							}

							selection++;
						}

					}
				});
		builder.setNegativeButton(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.show();

	}

	/**
	 * Only one details view can be open, so this returns while detailsFragment is set;
	 * hideDetailsView clears it. The view slides in read-only over the main frame, and its video
	 * starts 200ms after the slide ends.
	 */
	private void selectExercise(Exercise exercise) {

		if (detailsFragment != null)
			return;

		detailsFragment = new ExercisesDetailsFragment(mContext, null);
		detailsFragment.setExercise(exercise);
		detailsFragment.setReadOnly(true);
		detailsFragment.update();
		detailsFragment.updateTitle();
		detailsFragment
				.setExercisesDetailsListener(new ExercisesDetailsFragment.ExercisesDetailsListener() {

					@Override
					public void onDone(final Exercise exercise) {

						hideDetailsView();
					}

					@Override
					public void onChange(Exercise exercise) {

						filterExercises();

						hideDetailsView();
					}
				});

		mMainFrame.addView(detailsFragment);

		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						detailsFragment.startVideo();
					}
				}, 200);
			}
		});

		detailsFragment.startAnimation(animation);
	}

	/**
	 * Slides the details view out. When the slide ends, the video stops, the view is removed,
	 * detailsFragment is cleared for the next open, and this screen's title is set again. With an
	 * active workout an OpenWorkout event is posted; otherwise grid animations reload after a
	 * second.
	 */
	private void hideDetailsView() {
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_out);
		detailsFragment.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				detailsFragment.stopVideo();
				mMainFrame.removeView(detailsFragment);
				detailsFragment = null;

				updateTitle();

				if (DataHelper.getInstance().getActiveWorkout() != null)
					EventService.getInstance().post("OpenWorkout", null);
				else
					new Handler().postDelayed(new Runnable() {
						public void run() {
							loadAnimations();
						}
					}, 1000);
			}
		});
	}

	/**
	 * Listens on a long-pressed strip tile. At drag start it closes the sets panel, hides the tile
	 * so its slot stays empty, and locks the controls. At drag end it shows the tile, detaches
	 * itself and unlocks, but only while draggedView is still set, so between the strip's listener
	 * and this one the tile is restored once.
	 */
	protected class WorkoutDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:
				Log.v("1", "WorkoutDragListener ACTION_DRAG_STARTED");

				hideSets();

				v.setVisibility(View.INVISIBLE);

				toggleControls(false);

				break;

			case DragEvent.ACTION_DRAG_ENDED:
				Log.v("1", "WorkoutDragListener ACTION_DRAG_ENDED");

				if (draggedView != null) {
					v.setVisibility(View.VISIBLE);

					draggedView = null;
					v.setOnDragListener(null);

					toggleControls(true);
				}

				break;

			}

			return false;
		}
	}

	/**
	 * Listens on the grid tile being dragged and returns true for start and end. It locks the
	 * controls at start; at end it clears draggedExercise, so a later strip drag counts as a move,
	 * and unlocks them.
	 */
	protected class ExerciseDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent e) {
			switch (e.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED: {

				toggleControls(false);

				return true;
			}

			case DragEvent.ACTION_DRAG_ENDED: {

				draggedExercise = null;

				toggleControls(true);

				return true;
			}

			}

			return false;
		}
	}

	/**
	 * Listens on the strip's scroll view and handles both kinds of drag; it returns true for every
	 * event so it keeps receiving them.
	 */
	protected class ExercisesListDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:

				Log.v("iMuscle 2",
						"ExercisesListDragListener ACTION_DRAG_STARTED");

				// For a strip drag the moved tile is hidden at start; for a grid drag draggedView
				// is still null here, so nothing happens until the drag enters the strip.
				if (draggedView != null) {
					hideSets();

					draggedView.setVisibility(View.INVISIBLE);

					toggleControls(false);
				}

				return true;

			case DragEvent.ACTION_DRAG_LOCATION:

				if (draggedView != null) {

					// The slot is the content x divided by the item width; rounding first makes it
					// an integer division that truncates, so scrollX 150 plus x 370 over 200px
					// gives 520 / 200 = 2. The slot is capped at the workout's size, the append
					// slot.
					int position = Math.round(Math
							.round(mExercisesScrollView.getScrollX()
									+ event.getX())
							/ (mContext.getResources()
									.getDimensionPixelSize(
											R.dimen.workouts_edit_item_width)));
					if (position > mWorkout.getExercises().size())
						position = mWorkout.getExercises().size();

					if (position != draggedPosition) {

						// For a grid drag only the invisible placeholder moves, and the workout
						// changes on drop; reaching the end slot appends the placeholder and
						// scrolls to that slot's start.
						if (draggedExercise != null) {

							Log.v("iMuscle 2", "ExercisesListDragListener "
									+ position + " / " + draggedPosition);

							mExercisesView.removeView(draggedView);
							mExercisesView.requestLayout();

							if (position == mWorkout.getExercises().size()) {
								Log.v("iMuscle 2",
										"ExercisesListDragListener scroll to "
												+ mContext
														.getResources()
														.getDimensionPixelSize(
																R.dimen.workouts_edit_item_width)
												* position);
								mExercisesView.addView(draggedView);
								mExercisesScrollView
										.scrollTo(
												mContext.getResources()
														.getDimensionPixelSize(
																R.dimen.workouts_edit_item_width)
														* position, 0);
							} else {
								mExercisesView.addView(draggedView, position);
								Log.v("iMuscle 2",
										"ExercisesListDragListener addView "
												+ position
												+ " "
												+ mExercisesView
														.getChildCount());
							}

							mExercisesView.requestLayout();
						} else {
							// For a move, the workout and tiles are reordered live on every slot
							// change, so the drop needs no further reordering.
							Log.v("iMuscle 2",
									"ExercisesListDragListener reorderWorkoutExercisesAt");
							reorderWorkoutExercisesAt(draggedPosition, position);
							isChanged = true;
						}

						draggedPosition = position;
						Log.v("iMuscle 2",
								"ExercisesListDragListener draggedPosition "
										+ draggedPosition);
					}
				}

				else {

					// Without a dragged view only the slot is tracked, computed from x alone
					// without the scroll offset.
					draggedPosition = (int) (event.getX() / (mContext
							.getResources().getDimensionPixelSize(
									R.dimen.workouts_edit_item_width)));
					if (draggedPosition > mWorkout.getExercises().size())
						draggedPosition = mWorkout.getExercises().size();

				}

				return true;

			case DragEvent.ACTION_DRAG_ENTERED:

				// A grid drag entering the strip gets an invisible placeholder tile at the slot
				// under the pointer, measured without the scroll offset; it becomes draggedView so
				// later location events move it.
				if (draggedExercise != null) {

					ExerciseView view = new ExerciseView(mContext);

					Log.v("iMuscle 2",
							"ExercisesListDragListener mWorkout size "
									+ mWorkout.getExercises().size());

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mContext
							.getResources().getDimensionPixelSize(
									R.dimen.workouts_edit_item_width),
							FrameLayout.LayoutParams.MATCH_PARENT);
					view.setLayoutParams(params);

					draggedPosition = (int) (event.getX() / (mContext
							.getResources().getDimensionPixelSize(
									R.dimen.workouts_edit_item_width)));
					if (draggedPosition > mWorkout.getExercises().size())
						draggedPosition = mWorkout.getExercises().size();

					mExercisesView.addView(view, draggedPosition);
					view.setVisibility(View.INVISIBLE);

					draggedView = view;
				}

				return true;

			case DragEvent.ACTION_DRAG_ENDED:

				Log.v("1", "ExercisesListDragListener ACTION_DRAG_ENDED");

				// Whatever tile is still set is shown again, detached, and the drag state cleared.
				if (draggedView != null) {
					draggedView.setVisibility(View.VISIBLE);

					draggedView.setOnDragListener(null);
					draggedView = null;
					toggleControls(true);
				}

				return true;

			case DragEvent.ACTION_DROP:

				Log.v("1", "ExercisesListDragListener ACTION_DROP");

				// Dropping a grid exercise swaps the placeholder for a real tile via
				// insertExerciseAt; dropping a moved tile only shows it again, since the move
				// already happened.
				if (draggedExercise != null) {

					mExercisesView.removeView(draggedView);

					insertExerciseAt(draggedExercise, draggedPosition);

					isChanged = true;
				} else if (draggedView != null) {

					draggedView.setVisibility(View.VISIBLE);

					draggedView.setOnDragListener(null);

					draggedView = null;

					toggleControls(true);
				}

				return true;

			}

			return true;
		}

	}

	/**
	 * Listens on the grid. A strip tile dropped here is removed from the workout, and delete is
	 * called on its WorkoutExercise; draggedPosition is first clamped to the last index, so with 3
	 * exercises slot 3 becomes 2. Any draggedView, a moved tile or a placeholder, is taken out of
	 * the strip, so a grid exercise dropped back on the grid is not added.
	 */
	protected class ExercisesGridDragListener implements OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:

				return true;

			case DragEvent.ACTION_DRAG_ENTERED:

				return true;

			case DragEvent.ACTION_DRAG_ENDED:

				return true;

			case DragEvent.ACTION_DROP:

				if (draggedExercise == null) {

					if (draggedPosition >= mWorkout.getExercises().size())
						draggedPosition = mWorkout.getExercises().size() - 1;

					WorkoutExercise workoutExercise = mWorkout.getExercises()
							.get(draggedPosition);

					mWorkout.removeExerciseAt(draggedPosition);
					workoutExercise.delete();

					isChanged = true;

					toggleHint();
				}

				if (draggedView != null)
					mExercisesView.removeView(draggedView);

				return true;

			}

			return true;
		}
	}

	/**
	 * Locks or unlocks the filter view and both text fields for the length of a drag; the
	 * focusable flags are toggled together with enabled, so a disabled field cannot take focus.
	 */
	private void toggleControls(boolean enabled) {

		Log.v("iMuscle 2", "toggleControls " + enabled);

		if (Utils.isTablet(mContext))
			mFilterTabView.setEnabled(enabled);
		else
			mFilterView.setEnabled(enabled);

		mNameField.setEnabled(enabled);
		mNameField.setFocusable(enabled);
		mNameField.setFocusableInTouchMode(enabled);

		mDescField.setEnabled(enabled);
		mDescField.setFocusable(enabled);
		mDescField.setFocusableInTouchMode(enabled);

		mDescField.setVerticalScrollBarEnabled(enabled);
		mDescField.setHorizontalScrollBarEnabled(enabled);

	}
}
