/*
 * Checks WeightListView's two lists, mItemsView and mSubItemsView: which rows show the check after
 * setCurrentValue, and what value a click reports. checked() joins the item of every checked row,
 * first list then second, so one checked row in each list reads as a single string such as "72.3".
 * Each click passes the combined value to the listener, which stores it as a float in mPicked.
 */
package com.zenlevio.imuscle.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.the3d4medical.imuscle2.smartphones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two lists of a DoubleListView as WeightListView uses them: the value shown and the value picked. */
@RunWith(RobolectricTestRunner.class)
public class WeightListViewTest {
    private WeightListView mView;
    private final List<Float> mPicked = new ArrayList<Float>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new WeightListView(activity, null, true);
        mView.setOnClickListener(new WeightListView.OnWeightListClickListener() {
            @Override
            public void onWeightListClick(Number value) {
                mPicked.add(value.floatValue());
            }
        });
    }

    private String checked(DoubleListView view) {
        String items = "";
        for (ListView list : Arrays.asList(view.mItemsView, view.mSubItemsView)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row.findViewById(R.id.row_check).getVisibility() == View.VISIBLE) {
                    items += list.getAdapter().getItem(i);
                }
            }
        }
        return items;
    }

    @Test
    public void theCurrentWeightIsSelectedInBothListsAndAPickKeepsTheOtherPart() {
        mView.setType("K");
        mView.setCurrentValue(72.3f);
        assertEquals("72.3", checked(mView));

        // Sub-item 8 changes only the fraction, keeping the whole part 72, which gives 72.8.
        mView.mSubItemsView.performItemClick(null, 8, 8);
        // The whole-number list starts at 30, so position 50 is 80; the fraction .8 picked just
        // before is kept, which gives 80.8.
        mView.mItemsView.performItemClick(null, 80 - 30, 50);
        assertEquals(Arrays.asList(72.8f, 80.8f), mPicked);
        assertEquals("80.8", checked(mView));
    }

    @Test
    public void poundsUseQuarterFractions() {
        mView.setType("P");
        mView.setCurrentValue(150.25f);
        assertEquals("150.25", checked(mView));

        // After switching to "K", the checked rows read 30 and .0. That is the first whole value
        // with a zero fraction, not a conversion of 150.25.
        mView.setType("K");
        assertEquals("30.0", checked(mView));
    }
}
