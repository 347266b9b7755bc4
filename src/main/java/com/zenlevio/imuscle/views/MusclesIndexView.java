/*
 * Shows the muscle names from DataHelper as a list split into letter sections, filtered by the
 * search field. Each search() builds a new group adapter from the full list and replaces the old
 * one; it runs on each text change, clear or done, and whenever a selection is set from outside.
 * Tapping a row marks it in the adapter, hides the keyboard and reports the name to the listener.
 * mSelectedMuscle keeps the highlighted name across these rebuilds.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlevio.imuscle.adapters.MusclesIndexAdapter;
import com.zenlevio.imuscle.adapters.MusclesIndexGroupAdapter;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class MusclesIndexView extends LinearLayout {

    private ListView mListView;
    private SearchField mSearchField;

    private MusclesIndexListener mListener;
    private Context mContext;

    /**
     * Empty means nothing is selected; when it is not empty, search() highlights that name and
     * scrolls to it.
     */
    private String mSelectedMuscle;

    public interface MusclesIndexListener {

        public void onMuscleSelect(String muscle);

    }

    public MusclesIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.muscles_index, this);

        mSearchField = (SearchField)view.findViewById(R.id.search_field);
        mSearchField.setHint(mContext.getString(R.string.search_placeholder));
        mSearchField.setOnSearchFieldListener(new SearchField.OnSearchFieldListener() {
            @Override
            public void onChange(String text) {
                search();
            }

            @Override
            public void onClear(String text) {
                // Clearing also drops the selection, while onChange keeps it, so typing keeps a
                // highlight that still matches.
                mSelectedMuscle = "";
                search();
            }

            @Override
            public void onDone(String text) {
                search();
            }
        });

        mListView = (ListView)view.findViewById(R.id.list);
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast relies on the adapter always being the MusclesIndexGroupAdapter
                // installed by search().
                MusclesIndexGroupAdapter groupAdapter =  (MusclesIndexGroupAdapter)adapterView.getAdapter();
                groupAdapter.setSelectedIndex(i);
                mSearchField.hideKeyboard();
                if (mListener != null) {
                    mListener.onMuscleSelect((String)groupAdapter.getItem(i));
                }
            }
        });


        mSelectedMuscle = "";

    }

    /**
     * An empty name with an adapter present clears the highlight and the list selection, and
     * rebuilds the list only if a muscle was selected before. An empty name before any adapter
     * exists falls through, is stored, and runs search().
     */
    public void setSelectedMuscle(String str) {
        Log.v("iMuscle 2", "setSelectedMuscle " + str);
        if (str.length() == 0 && mListView.getAdapter() != null) {
            mListView.requestFocus();
            ((MusclesIndexGroupAdapter)mListView.getAdapter()).setSelectedIndex(-1);
            mListView.setSelection(-1);
            if (!str.equalsIgnoreCase(mSelectedMuscle)) {
                mSelectedMuscle = "";
                Log.v("iMuscle 2", "setSelectedMuscle mSelectedMuscle " + mSelectedMuscle);
                search();
            }
            return;
        }
        mSelectedMuscle = str;
        search();
    }

    private void search() {
        // With no data the list keeps whatever adapter it had, or none.
        if (DataHelper.getInstance().getMuscles().size() == 0) {
            return;
        }

        MusclesIndexGroupAdapter groupAdapter = new MusclesIndexGroupAdapter(mContext);

        ArrayList<String> filteredData = new ArrayList<String>();
        // Sections are closed only when the first letter changes, so the muscle list is expected
        // to be ordered by first letter; a letter seen again later would open a second section.
        String section = DataHelper.getInstance().getMuscles().get(0).substring(0, 1).toUpperCase();
        for (String str: DataHelper.getInstance().getMuscles()) {

            // Letters are compared ignoring case, so "Biceps" and "brachialis" fall in the same
            // "B" section.
            if (!section.equalsIgnoreCase(str.substring(0, 1))) {
                if (filteredData.size() > 0) {
                    // A copy is passed because filteredData is cleared and reused for the next
                    // letter; letters with no matches add no section, so a search hides empty
                    // letters.
                    groupAdapter.addSection(section, new MusclesIndexAdapter(mContext, new ArrayList<String>(filteredData)));
                }
                section = str.substring(0, 1).toUpperCase();
                filteredData.clear();
            }

            // The match is a lowercase substring test anywhere in the name, so "ceps" finds
            // "Biceps".
            if (mSearchField.getText().toString().length() > 0) {
                if (str.toLowerCase().contains(mSearchField.getText().toString().toLowerCase())) {
                    filteredData.add(str);
                }
            } else {
                filteredData.add(str);
            }
        }
        // The loop only adds a section when the next letter begins, so the last letter's matches
        // are added here.
        if (filteredData.size() > 0) {
            groupAdapter.addSection(section, new MusclesIndexAdapter(mContext, new ArrayList<String>(filteredData)));
        }

        mListView.setAdapter(groupAdapter);

        if (mSelectedMuscle.length() > 0) {
            groupAdapter.setSelectedItem(mSelectedMuscle);
            mListView.setSelection(groupAdapter.getItemPosition(mSelectedMuscle));
        }
    }

    public void setMusclesIndexListener(MusclesIndexListener listener) {
        mListener = listener;
    }
}
