package com.zenlevio.imuscle.adapters;

import android.content.Context;

import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

/** The plates of a machine's weight stack, one row per weight with its unit ("P" = lb, "K" = kg). */
public class StackAdapter extends ValuesAdapter {
    private ArrayList<Number> mValues;

    public StackAdapter(Context context, ArrayList<Number> values, String weightType) {
        super(context, new ArrayList<String>());
        this.mValues = values;

        String unit = context.getString(weightType.equals("K") ? R.string.kg : R.string.lb);
        for (Number value : values) {
            this.mItems.add(Utils.formattedValue(value.floatValue()) + " " + unit);
        }
    }

    @Override
    public Object getItem(int position) {
        return this.mValues.get(position);
    }
}
