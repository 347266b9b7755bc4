package com.zenlevio.imuscle.adapters;

import android.content.Context;

import java.util.ArrayList;

/** One of the two lists of a DoubleListView (whole part / fraction). */
public class DoubleListAdapter extends ValuesAdapter {
    public DoubleListAdapter(Context context, ArrayList<String> items) {
        super(context, items);
    }

    public int getSelectedIndex() {
        return this.mSelectedIndex;
    }
}
