/*
 * A plain ValuesAdapter over muscle names, with single-row selection and no behaviour of its own.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;

import java.util.ArrayList;

public class HighlightMusclesAdapter extends ValuesAdapter {
    public HighlightMusclesAdapter(Context context, ArrayList<String> muscles) {
        super(context, muscles);
    }
}
