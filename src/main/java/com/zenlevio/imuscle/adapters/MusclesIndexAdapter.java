package com.zenlevio.imuscle.adapters;

import android.content.Context;

import java.util.ArrayList;

/** The muscle rows of one letter section in MusclesIndexGroupAdapter. */
public class MusclesIndexAdapter extends ValuesAdapter {
    public MusclesIndexAdapter(Context context, ArrayList<String> muscles) {
        super(context, muscles);
    }
}
