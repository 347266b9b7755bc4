/*
 * Shows every muscle name and checks each one found in the caller's selected list. Toggling adds
 * or removes names in that same list, so the caller sees changes directly.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;

import java.util.ArrayList;

/** All muscles, with a check on those in the selected list; toggling edits that list itself. */
public class MusclesAdapter extends ValuesAdapter {
    private ArrayList<String> mSelectedMuscles;

    public MusclesAdapter(Context context, ArrayList<String> muscles, ArrayList<String> selectedMuscles) {
        super(context, muscles);
        this.mSelectedMuscles = selectedMuscles;
    }

    public void toggleSelectedItem(String muscle) {
        if (this.mSelectedMuscles.contains(muscle)) {
            this.mSelectedMuscles.remove(muscle);
        } else {
            this.mSelectedMuscles.add(muscle);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces single-index selection: any number of rows can be checked at once.
     */
    @Override
    protected boolean isSelected(int position) {
        return this.mSelectedMuscles.contains(this.mItems.get(position));
    }
}
