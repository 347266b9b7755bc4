package com.zenlevio.imuscle.fragments;

import com.zenlevio.imuscle.views.ExerciseView;

import java.util.ArrayList;

class MusclePopupFragmentClosure7 implements Runnable {

	final MusclePopupFragment fragment;

	MusclePopupFragmentClosure7(MusclePopupFragment fragment) {
		this.fragment = fragment;
	}// end constructor

	@Override
	public void run() {

		if (fragment.mCancelAnimation) {
			return;
		}// end if

		// stop animations
		fragment.mAnimationsLoader.stopAnimations();
		fragment.mAnimationsLoader.clearAnimations();

		ArrayList<ExerciseView> visibleExercises = new ArrayList<ExerciseView>();

		// iterate all exercises
		for (int i = 0; i < fragment.mExercisesView.getChildCount(); i++) {

			ExerciseView exercise = (ExerciseView) fragment.mExercisesView.getChildAt(i);
			int itemLeftBoundary = exercise.getLeft();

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
				exercise.setExercise(exercise.getExercise());
			}// end else

		}// end for

		fragment.mAnimationsLoader.loadAnimations(visibleExercises);
	}

}// end class
