/*
 * Builds a MusclesIndexView over five muscle names put on the shared DataHelper, then reads its
 * list back row by row to check the letter sections, the flat position of each muscle and which
 * row shows the check mark. setUp sets the muscles before making the view, and every row asserted
 * comes from that list. The listener records clicks into mSelected, and rows() turns the whole
 * adapter into strings so that one assertion can compare the complete layout, headers included.
 */
package com.zenlevio.imuscle.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zenlevio.imuscle.adapters.MusclesIndexGroupAdapter;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The muscles index: letter sections, the flat positions of their rows, and the selected muscle. */
@RunWith(RobolectricTestRunner.class)
public class MusclesIndexViewTest {
    private MusclesIndexView mView;
    private ListView mList;
    private MusclesIndexGroupAdapter mAdapter;
    /**
     * Holds each muscle the listener reports, in click order; JUnit makes a new test instance per
     * test, so it starts empty every time.
     */
    private final List<String> mSelected = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The input is unsorted, yet the tests expect the rows sorted and grouped under A, B and
        // D, with Abductor and Adductor before Biceps.
        DataHelper.getInstance().setMuscles(new ArrayList<String>(Arrays.asList("Deltoid", "Biceps", "Abductor", "Brachialis", "Adductor")));
        mView = new MusclesIndexView(activity, null);
        mView.setMusclesIndexListener(new MusclesIndexView.MusclesIndexListener() {
            @Override
            public void onMuscleSelect(String muscle) {
                mSelected.add(muscle);
            }
        });
        mList = (ListView)mView.findViewById(R.id.list);
    }

    /** The rows as the list shows them: headers as "[A]", the selected muscle as "*name". */
    private List<String> rows() {
        mAdapter = (MusclesIndexGroupAdapter)mList.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View row = mAdapter.getView(i, null, mList);
            // Disabled rows are read as section headers, and their item is the letter itself.
            if (!mAdapter.isEnabled(i)) {
                rows.add("[" + mAdapter.getItem(i) + "]");
            } else {
                // A row counts as selected only when its check view is visible; each row is built
                // with a null convertView, so no recycled row is reused.
                boolean checked = row.findViewById(R.id.row_check).getVisibility() == View.VISIBLE;
                rows.add((checked ? "*" : "") + mAdapter.getItem(i));
            }
        }
        return rows;
    }

    @Test
    public void selectingAMuscleMarksItsRowUnderItsLetter() {
        // A lower-case name still marks "Brachialis", so the match ignores case.
        mView.setSelectedMuscle("brachialis");
        assertEquals(Arrays.asList("[A]", "Abductor", "Adductor", "[B]", "Biceps", "*Brachialis", "[D]", "Deltoid"), rows());
        // Positions count the header rows: [A] 0, Abductor 1, Adductor 2, [B] 3, Biceps 4,
        // Brachialis 5. The letter "B" is a header and not an item, so it gives -1.
        assertEquals(5, mAdapter.getItemPosition("Brachialis"));
        assertEquals(-1, mAdapter.getItemPosition("B"));

        // Position 7 is Deltoid, after the [D] header at 6; the click both reports it and moves
        // the check mark off Brachialis.
        mList.performItemClick(null, 7, 7);
        assertEquals(Arrays.asList("Deltoid"), mSelected);
        assertEquals(Arrays.asList("[A]", "Abductor", "Adductor", "[B]", "Biceps", "Brachialis", "[D]", "*Deltoid"), rows());

        // An empty name clears the check from every row.
        mView.setSelectedMuscle("");
        assertFalse(rows().toString().contains("*"));
    }

    @Test
    public void headersAreNotRowsAndUnknownMusclesSelectNothing() {
        mView.setSelectedMuscle("Trapezius");
        assertFalse(rows().toString().contains("*"));

        // Index 3 is the [B] header, so selecting it by index checks no row.
        mAdapter.setSelectedIndex(3);
        assertFalse(rows().toString().contains("*"));
    }
}
