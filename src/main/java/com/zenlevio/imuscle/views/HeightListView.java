/*
 * Shows a height as two side-by-side lists and converts between the selected pair and a single
 * number. Type "F" offers 3' to 9' and 0" to 11" and works in total inches; any other type offers
 * whole units 1 and 2 with hundredths .0 to .99 and works in hundredths. setType rebuilds both
 * adapters, and setCurrentValue turns a number into list positions. Each tap stores the tapped
 * index, then recomputes the number and passes it to the listener.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.zenlevio.imuscle.adapters.DoubleListAdapter;

import java.util.ArrayList;

public class HeightListView extends DoubleListView {
    private Context mContext;

    /**
     * "F" selects the feet and inch lists; any other string selects the decimal lists.
     */
    private String mType;

    /**
     * Label lists backing the two adapters; setCurrentValue looks up these exact strings.
     */
    private ArrayList<String> mItems;
    private ArrayList<String> mSubItems;

    OnHeightListClickListener mListener;

    public interface OnHeightListClickListener {
        public void onHeightListClick(Number value);
    }

    public HeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mItems = new ArrayList<String>();
        mSubItems = new ArrayList<String>();

        // Fills the lists before the click handlers are attached, starting in the decimal layout.
        setType("P");

        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored in the adapter first because onClick reads the selected
                // index from both adapters.
                mItemsAdapter.setSelectedIndex(position);
                onClick();
            }
        });

        mSubItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSubItemsAdapter.setSelectedIndex(position);
                onClick();
            }
        });

        mItemsView.setDividerHeight(0);
        mSubItemsView.setDividerHeight(0);
    }

    /**
     * Replaces both adapters with new ones and resets each selection to the first entry, so any
     * earlier selection is lost.
     */
    public void setType(String type) {
        mType = type;
        mItems.clear();
        mSubItems.clear();

        if (type.equals("F")) {
            // i from 2 to 8 produces the labels 3' to 9'.
            for (int i = 2; i < 9; i++) {
                mItems.add(String.valueOf(i + 1) + "'");
            }
            for (int i = 0; i < 12; i++) {
                mSubItems.add(String.valueOf(i) + "\"");
            }
        }
        else {
            for (int i = 0; i < 2; i++) {
                mItems.add(String.valueOf(i + 1));
            }
            for (int i = 0; i < 100; i++) {
                mSubItems.add("." + String.valueOf(i));
            }
        }

        mItemsAdapter = new DoubleListAdapter(mContext, mItems);
        mSubItemsAdapter = new DoubleListAdapter(mContext, mSubItems);

        mItemsView.setAdapter(mItemsAdapter);
        mSubItemsView.setAdapter(mSubItemsAdapter);

        mItemsAdapter.setSelectedIndex(0);
        mSubItemsAdapter.setSelectedIndex(0);
    }

    /**
     * In feet mode the value is rounded to inches: 70 gives 70 / 12 = 5 and 70 - 60 = 10, so 5'
     * and 10". Otherwise it is split as hundredths: 175 becomes "1.75", so "1" and ".75".
     */
    public void setCurrentValue(Number value) {
        int main = 0;

        String[] values = new String[] {"", ""};

        if (mType.equals("F")) {
            main = Math.round(value.floatValue()) / 12;
            int sub = Math.round(value.floatValue()) - main * 12;
            values[0] = String.valueOf(main) + "'";
            values[1] = String.valueOf(sub) + "\"";
        }
        else {
            float valueCM = value.floatValue() / 100.0f;

            // Commas are replaced so that locales which format with a decimal comma still split on
            // the dot.
            String stringCM = String.format("%.2f", valueCM).replace(",", ".");
            values = stringCM.split("\\.");
            // Parsing drops the leading zero, so 105 gives ".5", which matches the list entry
            // built from String.valueOf(5) rather than ".05".
            int decCM = Integer.valueOf(values[1]);
            values[1] = "." + String.valueOf(decCM);
        }

        // A label that is not in the lists gives index -1 from indexOf, which is passed on as it
        // is.
        setSelectedItemIndex(mItems.indexOf(values[0]));
        setSelectedSubItemIndex(mSubItems.indexOf(values[1]));
    }

    /**
     * Rebuilds the number from both selections by stripping the unit marks: 5' and 10" give 5 * 12
     * + 10 = 70 as an Integer, while "1" and ".75" give 100 + 75 = 175 as a Float.
     */
    private void onClick() {
        Number result = 0;

        if (mType.equals("F")) {
            String items = mItems.get(mItemsAdapter.getSelectedIndex());
            String subItems = mSubItems.get(mSubItemsAdapter.getSelectedIndex());
            items = items.substring(0, items.length() - 1);
            subItems = subItems.substring(0, subItems.length() - 1);
            result = Integer.valueOf(items) * 12 + Integer.valueOf(subItems);
        }
        else {
            String items = mItems.get(mItemsAdapter.getSelectedIndex());
            String subItems = mSubItems.get(mSubItemsAdapter.getSelectedIndex());

            Float resultMain = 100.0f * Float.valueOf(items);
            Float resultSub = Float.valueOf(subItems.replace(".", ""));
            result = resultMain + resultSub;
        }

        if (mListener != null) {
            mListener.onHeightListClick(result);
        }
    }

    /**
     * Overloads View.setOnClickListener with a different parameter type, so it sets only the
     * height listener and leaves View's own click listener untouched.
     */
    public void setOnClickListener(OnHeightListClickListener listener) {
        mListener = listener;
    }
}
