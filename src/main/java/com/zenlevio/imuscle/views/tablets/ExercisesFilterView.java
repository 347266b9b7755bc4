/*
 * Keeps four filter strings and reports all of them together whenever one changes. The search
 * field sets the search text on done or clear; typing alone reports nothing. The embedded
 * ExercisesFilterPopup lists set equipment, area and type. Each change calls filter, which passes
 * search, area, type and equipment, in that order, to the OnFilterChangedListener if one is set.
 * setEnabled and onInterceptTouchEvent together lock the whole view while it is disabled.
 */
package com.zenlevio.imuscle.views.tablets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zenlevio.imuscle.views.ExercisesFilterPopup;
import com.zenlevio.imuscle.views.SearchField;
import com.the3d4medical.imuscle2.smartphones.R;

/**
 * The tablet's exercises filter: the search field with the area, type and equipment lists below it, always shown
 * (the phone's views.ExercisesFilterView opens the same lists in a popup). "" is no filter.
 */
public class ExercisesFilterView extends LinearLayout {
    public interface OnFilterChangedListener {
        void onFilterChanged(String search, String area, String type, String equipment);
    }

    private SearchField mSearchField;
    private OnFilterChangedListener mListener;

    /**
     * All four start empty, so the first report carries only the filter that just changed.
     */
    private String mSearchString = "";
    private String mSearchArea = "";
    private String mSearchType = "";
    private String mSearchEquipment = "";

    public ExercisesFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        this.mSearchField = new SearchField(context, null);
        addView(this.mSearchField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // In a layout editor only the search field is built, without string resources or the
        // lists.
        if (isInEditMode()) {
            return;
        }

        this.mSearchField.setHint(context.getString(R.string.search_placeholder));
        this.mSearchField.setOnSearchFieldListener(new SearchField.OnSearchFieldListener() {
            public void onDone(String value) {
                ExercisesFilterView.this.mSearchString = value;
                filter();
            }

            public void onClear(String value) {
                ExercisesFilterView.this.mSearchString = value;
                filter();
            }

            public void onChange(String value) {
            }
        });

        ExercisesFilterPopup filterLists = new ExercisesFilterPopup(context);
        // The popup takes equipment, area and type in this order, while onFilterChanged reports
        // area, type and equipment.
        filterLists.setFilter(this.mSearchEquipment, this.mSearchArea, this.mSearchType);
        filterLists.setExercisesFilterPopupListener(new ExercisesFilterPopup.ExercisesFilterPopupListener() {
            @Override
            public void onChange(String searchEquipment, String searchArea, String searchType) {
                ExercisesFilterView.this.mSearchEquipment = searchEquipment;
                ExercisesFilterView.this.mSearchArea = searchArea;
                ExercisesFilterView.this.mSearchType = searchType;
                filter();
            }
        });
        addView(filterLists, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The search field is switched directly; the lists below are locked by
        // onInterceptTouchEvent instead.
        this.mSearchField.setEnabled(enabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // disabled: the lists below the search field get no touches
        return !isEnabled() || super.onInterceptTouchEvent(ev);
    }

    /**
     * Runs after every change, even when the new value equals the old one, so the listener can
     * receive repeated identical filters.
     */
    private void filter() {
        if (this.mListener != null) {
            this.mListener.onFilterChanged(this.mSearchString, this.mSearchArea, this.mSearchType, this.mSearchEquipment);
        }
    }

    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        this.mListener = listener;
    }
}
