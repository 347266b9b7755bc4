/*
 * Feeds a grid with one ExerciseView per entry of the list it was given, reusing recycled views
 * and passing their select and delete taps to a single adapter-level listener. The list is held by
 * reference, not copied, so a caller that edits it must call notifyDataSetChanged for the grid to
 * follow.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.views.ExerciseView;

import java.util.ArrayList;

/** The exercises grid: one ExerciseView per exercise; user exercises show their delete button. */
public class ExercisesAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Exercise> mExercises;
    /**
     * Optional: taps are dropped while it is null, and it is read at tap time, so it can be set
     * after views exist.
     */
    private ExercisesAdapterListener mListener;

    /**
     * onDelete receives the exercise the tapped view shows at that moment, not the view itself.
     */
    public interface ExercisesAdapterListener {
        public void onSelect(ExerciseView view);
        public void onDelete(Exercise exercise);
    }

    public ExercisesAdapter(Context context, ArrayList<Exercise> exercises) {
        this.mContext = context;
        this.mExercises = exercises;
    }

    public void setExercisesAdapterListener(ExercisesAdapterListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return this.mExercises.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mExercises.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExerciseView view = (ExerciseView)convertView;

        // The inner listener is attached only when a view is created. It reads the exercise from
        // the view at tap time, so a recycled view reports whatever exercise it was last bound to.
        if (view == null) {
            view = new ExerciseView(this.mContext);
            view.setExerciseViewListener(new ExerciseView.ExerciseViewListener() {
                @Override
                public void onSelect(ExerciseView exerciseView) {
                    if (ExercisesAdapter.this.mListener != null) {
                        ExercisesAdapter.this.mListener.onSelect(exerciseView);
                    }
                }

                @Override
                public void onDelete(ExerciseView exerciseView) {
                    if (ExercisesAdapter.this.mListener != null) {
                        ExercisesAdapter.this.mListener.onDelete(exerciseView.getExercise());
                    }
                }
            });
        }

        Exercise exercise = this.mExercises.get(position);
        view.setExercise(exercise);
        view.setThumbnail(exercise.getImage());
        // INVISIBLE keeps the button's space, so cells for built-in and user exercises share one
        // layout.
        view.setDeleteButtonVisibility(exercise.isUser ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
