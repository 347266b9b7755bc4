/*
 * Shows the exercises for one muscle, split into primary, secondary and stretch tabs. setMuscle
 * fills the three lists from DataHelper's full exercise list, hides tabs that have no entries and
 * opens the first visible tab. selectTab recolours the buttons, rebuilds the row of ExerciseViews
 * through createExercisesList, picks the tab-strip image from the tab count and position, then
 * calls loadAnimations. Touching the horizontal scroller sets mCancelAnimation, and lifting the
 * finger starts the scroller's stop check, whose callback calls loadAnimations again. Choosing an
 * exercise halts the AnimationsLoader before the listener hears of it.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.AnimationsLoader;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.views.EventHorizontalScrollView;
import com.zenlevio.imuscle.views.ExerciseView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class MusclePopupFragment extends LinearLayout {

	/**
	 * Receives the ExerciseView the user tapped, after animation loading has been stopped.
	 */
	public interface MusclePopupListener {
		public void onSelect(ExerciseView exercise);
	}// end interface

	private Context mContext;
	private View mView;

	private MusclePopupListener mListener;

	LinearLayout mExercisesView;

	private TextView mTitleView;

	private Button mPrimaryButton;
	private Button mSecondaryButton;
	private Button mStretchesButton;

	private ImageView mTabsImage;

	/**
	 * Filled only by setMuscle; selectTab hands one of these three lists to createExercisesList.
	 */
	private ArrayList<Exercise> mPrimaryExercises;
	private ArrayList<Exercise> mSecondaryExercises;
	private ArrayList<Exercise> mStretchesExercises;

	EventHorizontalScrollView mExercisesScrollView;

	AnimationsLoader mAnimationsLoader;

	/**
	 * Number of non-empty lists (0 to 3), set by setMuscle; selectTab uses it to choose the
	 * tab-strip image.
	 */
	private int mTabsCount;

	/**
	 * Set on any touch of the scroller and cleared only in the constructor;
	 * LoadVisibleAnimationsTask returns early while it is true.
	 */
	boolean mCancelAnimation;

	public MusclePopupFragment(Context context) {

		super(context, null);

		mContext = context;
		mAnimationsLoader = new AnimationsLoader(mContext);

		// Inflating with this as root attaches the layout to this view, so the findViewById
		// lookups below search this view's own tree.
		mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.muscle_popup, this);
		mExercisesView = (LinearLayout) mView.findViewById(R.id.muscle_exercises_list);

		mTitleView = (TextView) mView.findViewById(R.id.title);

		mPrimaryButton = (Button) mView.findViewById(R.id.primary_button);
		mSecondaryButton = (Button) mView.findViewById(R.id.secondary_button);
		mStretchesButton = (Button) mView.findViewById(R.id.stretches_button);

		mTabsImage = (ImageView) mView.findViewById(R.id.tabs);

		mPrimaryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectTab(0);
			}
		});
		mSecondaryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectTab(1);
			}
		});
		mStretchesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectTab(2);
			}
		});

		mPrimaryExercises = new ArrayList<Exercise>();
		mSecondaryExercises = new ArrayList<Exercise>();
		mStretchesExercises = new ArrayList<Exercise>();

		mExercisesScrollView = (EventHorizontalScrollView) mView.findViewById(R.id.exercises_scroll);
		mExercisesScrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// Only a finger lift starts the scroller task; the scroller then reports a stop
				// through the listener set below, which calls loadAnimations.
				if (motionevent.getAction() == MotionEvent.ACTION_UP) {
					mExercisesScrollView.startScrollerTask();
				}// end if

				mCancelAnimation = true;
				// Returning false leaves the event unconsumed, so the scroll view still scrolls
				// normally.
				return false;
			}
		});
		mExercisesScrollView.setOnScrollStoppedListener(new EventHorizontalScrollView.OnScrollStoppedListener() {
			@Override
			public void onScrollStopped() {
				loadAnimations();
			}
		});
		
		mCancelAnimation = false;
	}

	public void setMuscle(String muscleID) {

		mTitleView.setText(mContext.getString(R.string.muscle_popup_title, muscleID));

		// Clearing first means a second call for another muscle does not mix in the previous
		// muscle's exercises.
		mPrimaryExercises.clear();
		mSecondaryExercises.clear();
		mStretchesExercises.clear();

		ArrayList<Exercise> exercises = DataHelper.getInstance().getAllExercises();
		for (Exercise exercise : exercises) {

			// PRIMARY EXERCISES
			for (String primary : exercise.getPrimaryMuscles()) {

				// Muscle ids are compared without regard to case.
				if (primary.equalsIgnoreCase(muscleID)) {

					// A stretch always goes to the stretches list, whether it names the muscle as
					// primary or secondary; the contains checks keep it to one entry when it
					// matches both ways or lists the muscle twice.
					if (!exercise.stretch) {
						if (!mPrimaryExercises.contains(exercise)) {
							mPrimaryExercises.add(exercise);
						}// end if
					}
					else {
						if (!mStretchesExercises.contains(exercise)) {
							mStretchesExercises.add(exercise);
						}// end if
					}// end else

				}// end if
			}// end for

			// SECONDARY EXERCISES
			for (String secondary : exercise.getSecondaryMuscles()) {

				if (secondary.equalsIgnoreCase(muscleID)) {

					if (!exercise.stretch) {
						if (!mSecondaryExercises.contains(exercise)) {
							mSecondaryExercises.add(exercise);
						}// end if
					}
					else {
						if (!mStretchesExercises.contains(exercise)) {
							mStretchesExercises.add(exercise);
						}// end if
					}// end else

				}// end if
			}// end for

		}// end for

		// Matches the look of tab 0; selectTab below sets the colours again for whichever tab it
		// opens.
		mPrimaryButton.setTextColor(getResources().getColor(R.color.text));
		mSecondaryButton.setTextColor(getResources().getColor(R.color.text_disabled));
		mStretchesButton.setTextColor(getResources().getColor(R.color.text_disabled));
		
		// CHOOSE TABS
		mTabsCount = 0;
		// Each non-empty list shows its button and adds one to mTabsCount; an empty list hides its
		// button.
		if (mPrimaryExercises.size() == 0) {
			mPrimaryButton.setVisibility(View.GONE);
		}// end if
		else {
			mPrimaryButton.setVisibility(View.VISIBLE);
			mTabsCount++;
		}// end else

		if (mSecondaryExercises.size() == 0) {
			mSecondaryButton.setVisibility(View.GONE);
		}// end if
		else {
			mSecondaryButton.setVisibility(View.VISIBLE);
			mTabsCount++;
		}// end else

		if (mStretchesExercises.size() == 0) {
			mStretchesButton.setVisibility(View.GONE);
		}// end if
		else {
			mStretchesButton.setVisibility(View.VISIBLE);
			mTabsCount++;
		}// end else

		// OPEN FIRST VISIBLE TAB
		if (mPrimaryButton.getVisibility() == View.VISIBLE) {
			selectTab(0);
		}// end if
		else if (mSecondaryButton.getVisibility() == View.VISIBLE) {
			selectTab(1);
		}// end if
		else if (mStretchesButton.getVisibility() == View.VISIBLE) {
			selectTab(2);
		}// end if
		else{
			// With no exercises at all, tab 0 builds an empty row from the empty primary list, and
			// since mTabsCount is 0, selectTab leaves the tab image unchanged.
			selectTab(0);
		}

	}

	public void createExercisesList(LinearLayout list, ArrayList<Exercise> exercises) {

		// Clears the old items and returns to the start, so a new tab always opens scrolled to its
		// first exercise.
		list.removeAllViews();
		mExercisesScrollView.scrollTo(0, 0);

		for (Exercise exersice : exercises) {
			ExerciseView exerciseView = new ExerciseView(mContext);
			// Each item has a fixed width taken from a dimension resource and fills the row's
			// height.
			LayoutParams params = new LayoutParams(
					mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_item_width),
					ViewGroup.LayoutParams.MATCH_PARENT);

			exerciseView.setLayoutParams(params);
			exerciseView.setExercise(exersice);
			exerciseView.setThumbnail(exersice.getImage());

			// A tap on an item goes through selectExercise, so animations are stopped before the
			// popup's listener runs.
			exerciseView.setExerciseViewListener(new ExerciseView.ExerciseViewListener() {
				@Override
				public void onSelect(ExerciseView exerciseView) {
					selectExercise(exerciseView);
				}

				@Override
				public void onDelete(ExerciseView exerciseView) {
				}
			});

			list.addView(exerciseView);
		}// end for
	}

	public void update() {
		updateExercisesList(mExercisesView);
	}

	/**
	 * Updates each item's favourite mark from its Exercise's isFavourite flag without rebuilding
	 * the row; every child is expected to be an ExerciseView because of the cast.
	 */
	private void updateExercisesList(LinearLayout list) {

		for (int i = 0; i < list.getChildCount(); i++) {
			ExerciseView exerciseView = (ExerciseView) list.getChildAt(i);
			Exercise exercise = exerciseView.getExercise();
			exerciseView.setFavorite(exercise.isFavourite);
		}// end for
	}

	private void selectTab(int tab) {

		if (tab == 0) {
			mPrimaryButton.setTextColor(getResources().getColor(R.color.text));
			mSecondaryButton.setTextColor(getResources().getColor(R.color.text_disabled));
			mStretchesButton.setTextColor(getResources().getColor(R.color.text_disabled));
			createExercisesList(mExercisesView, mPrimaryExercises);
		}// end if

		if (tab == 1) {
			mPrimaryButton.setTextColor(getResources().getColor(R.color.text_disabled));
			mSecondaryButton.setTextColor(getResources().getColor(R.color.text));
			mStretchesButton.setTextColor(getResources().getColor(R.color.text_disabled));

			createExercisesList(mExercisesView, mSecondaryExercises);
		}// end if

		if (tab == 2) {
			mPrimaryButton.setTextColor(getResources().getColor(R.color.text_disabled));
			mSecondaryButton.setTextColor(getResources().getColor(R.color.text_disabled));
			mStretchesButton.setTextColor(getResources().getColor(R.color.text));
			createExercisesList(mExercisesView, mStretchesExercises);
		}// end if

		// With a single tab, the one-tab image is used whatever the index.
		if (mTabsCount == 1) {

			mTabsImage.setImageResource(R.drawable.exercises_left_1);
		}// end if

		if (mTabsCount == 2) {

			// With two tabs, the left image means the first visible tab is open. For example,
			// primary and stretches visible: tab 0 gives left, tab 2 gives right. Secondary and
			// stretches: tab 1 is the leftmost, so it gives left. Primary and secondary: tab 1
			// falls to right.
			if (tab == 0 && mPrimaryExercises.size() > 0) {
				mTabsImage.setImageResource(R.drawable.exercises_left_2);
			}// end if
			else if (tab == 1 && mPrimaryExercises.size() == 0) {
				mTabsImage.setImageResource(R.drawable.exercises_left_2);
			}// end if
			else {
				mTabsImage.setImageResource(R.drawable.exercises_right_2);
			}// end else

		}// end if

		if (mTabsCount == 3) {

			// With all three tabs visible, the tab index maps straight to left, centre or right.
			if (tab == 0) {
				mTabsImage.setImageResource(R.drawable.exercises_left_3);
			}// end if

			if (tab == 1) {
				mTabsImage.setImageResource(R.drawable.exercises_center_3);
			}// end if

			if (tab == 2) {
				mTabsImage.setImageResource(R.drawable.exercises_right_3);
			}// end if

		}// end if

		// LOAD EXERCISE ANIMATIONS
		loadAnimations();
	}

	public void selectExercise(ExerciseView exerciseView) {

		// stop animation loading
		mAnimationsLoader.stopAnimations();
		// Loading is stopped and cancelled before the listener runs, so the chosen exercise's
		// screen does not compete with loads for the popup's row.
		mAnimationsLoader.cancelLoadingAnimations();

		if (mListener != null) {
			mListener.onSelect(exerciseView);
		}// end if
	}

	public void setMusclePopupListener(MusclePopupListener listener) {
		mListener = listener;
	}

	private void loadAnimations() {
	}

	/**
	 * Reads the fragment's fields directly to find which items lie inside the scroller's window
	 * and passes only those to the AnimationsLoader.
	 */
	static class LoadVisibleAnimationsTask implements Runnable {

		final MusclePopupFragment fragment;

		LoadVisibleAnimationsTask(MusclePopupFragment fragment) {
			this.fragment = fragment;
		}// end constructor

		@Override
		public void run() {

			if (fragment.mCancelAnimation) {
				return;
			}// end if

			// stop animations
			fragment.mAnimationsLoader.stopAnimations();
			// Loaded animations are cleared before the visible set is worked out again.
			fragment.mAnimationsLoader.clearAnimations();

			ArrayList<ExerciseView> visibleExercises = new ArrayList<ExerciseView>();

			// iterate all exercises
			for (int i = 0; i < fragment.mExercisesView.getChildCount(); i++) {

				ExerciseView exercise = (ExerciseView) fragment.mExercisesView.getChildAt(i);
				int itemLeftBoundary = exercise.getLeft();

				// Visible means overlapping the scroll window. E.g. scrollX 300 and width 720 give
				// window 300 to 1020; an item at left 200, width 150 ends at 350, which is at
				// least 300, and it starts before 1020, so it counts as visible. The right edge
				// test is inclusive, so an item ending exactly at 300 also counts.
				int scrollPosition = fragment.mExercisesScrollView.getScrollX();
				int itemRightBoundary = itemLeftBoundary + exercise.getWidth();
				int scrollWindowEnd = scrollPosition + fragment.mExercisesScrollView.getWidth();

				// check if item visible
				boolean isVisible = (itemRightBoundary >= scrollPosition)
						&& (itemLeftBoundary < scrollWindowEnd);

				if (isVisible) {
					// visible item - load animations
					visibleExercises.add(exercise);
				}// end if
				else {
					// hidden item - clear thumbnail
					exercise.setThumbnail(null);
					// The view's own exercise is applied again after its thumbnail is cleared.
					exercise.setExercise(exercise.getExercise());
				}// end else

			}// end for

			// Only items that overlap the window are handed on for loading.
			fragment.mAnimationsLoader.loadAnimations(visibleExercises);
		}

	}// end class
}
