package com.zenlevio.imuscle.adapters;

import android.content.Context;

/** The muscles index: one section per first letter, each with its muscles. */
public class MusclesIndexGroupAdapter extends SectionedAdapter<MusclesIndexAdapter> {
    public MusclesIndexGroupAdapter(Context context) {
        super(context);
    }

    /** The flat position of a muscle's row, or -1. */
    public int getItemPosition(String muscle) {
        for (int i = 0; i < getCount(); i++) {
            if (isEnabled(i) && muscle.equalsIgnoreCase((String)getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedItem(String muscle) {
        setSelectedIndex(getItemPosition(muscle));
    }
}
