/*
 * Shows a search field, a filter button and a clear button, and keeps four criteria: free text
 * plus area, type and equipment. The text changes when the field reports done or clear. The other
 * three change through an ExercisesFilterPopup that is created fresh on each filter button click
 * and seeded with the current values. Every change ends in filter(), which passes all four
 * criteria to the listener. The isPopup layout attribute decides whether that panel appears as an
 * arrowed popup at the button or as a closable overlay.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlevio.imuscle.activites.MainActivity;
import com.the3d4medical.imuscle2.smartphones.R;

public class ExercisesFilterView extends LinearLayout {
    /**
     * The parameter order differs from ExercisesFilterPopupListener: here it is text, area, type,
     * equipment.
     */
    public interface OnFilterChangedListener {
        void onFilterChanged(String searchString, String searchArea, String searchType, String searchEquipment);
    }

    private Context mContext;
    private View mView;

    private SearchField mSearchField;

    private FrameLayout mFilterButtonFrame;
    private Button mFilterButton;
    private Button mClearButton;

    private OnFilterChangedListener mListener;

    /**
     * Read from the isPopup XML attribute, and false when the attribute is absent.
     */
    private boolean isPopup = false;

    private String mSearchString = "";
    private String mSearchArea = "";
    private String mSearchType = "";
    private String mSearchEquipment = "";

    public ExercisesFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ExercisesFilterView, 0, 0);
        try {
            isPopup = ta.getBoolean(R.styleable.ExercisesFilterView_isPopup, false);
        }
        finally {
            // Recycling in finally releases the TypedArray even if reading the attribute throws.
            ta.recycle();
        }

        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = inflater.inflate(R.layout.exercises_filter, this);

        // In the layout editor the children are left unwired, so the listeners and the initial
        // button label exist only at run time.
        if (isInEditMode()) {
            return;
        }

        mSearchField = (SearchField)mView.findViewById(R.id.search_field);
        mSearchField.setHint(mContext.getString(R.string.search_placeholder));
        mSearchField.setOnSearchFieldListener(new SearchField.OnSearchFieldListener() {
            public void onDone(String value) {
                mSearchString = value;

                filter();
            }

            public void onClear(String value) {
                mSearchString = value;

                filter();
            }

            // Typing alone does not filter; only onDone and onClear update mSearchString.
            public void onChange(String value) {

            }
        });

        mFilterButtonFrame = (FrameLayout)mView.findViewById(R.id.filter_button_frame);

        mFilterButton = (Button)mView.findViewById(R.id.filter_button);
        mFilterButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // A new panel on each click keeps no state between openings: setFilter copies the
                // current values in, and the listener below copies the chosen ones back.
                final ExercisesFilterPopup exercisesFilterPopup = new ExercisesFilterPopup(mContext);
                exercisesFilterPopup.setFilter(mSearchEquipment, mSearchArea, mSearchType);
                exercisesFilterPopup.setExercisesFilterPopupListener(new ExercisesFilterPopup.ExercisesFilterPopupListener() {
                    @Override
                    public void onChange(String searchEquipment, String searchArea, String searchType) {
                        mSearchEquipment = searchEquipment;
                        mSearchArea = searchArea;
                        mSearchType = searchType;

                        updateValues();

                        filter();
                    }
                });

                // Both variants are attached to MainActivity.mMainFrame; the popup form is
                // anchored to the clicked button with its arrow pointing up.
                if (isPopup) {
                    final PopupView popup = new PopupView(mContext);
                    popup.setContentView(exercisesFilterPopup);
                    popup.showInView(MainActivity.mMainFrame, view, PopupView.ARROW_DIRECTION_UP);
                }
                else {
                    final PopupCloseView popupCloseView = new PopupCloseView(mContext);
                    popupCloseView.setPopupCloseViewListener(new PopupCloseView.PopupCloseViewListener() {
                        public void onClickClose() {
                            popupCloseView.dismiss(true);
                        }

                        // This listener dismisses the overlay only from onClickClose; background
                        // taps trigger nothing here.
                        public void onClickBackground() {

                        }
                    });
                    popupCloseView.setContentView(exercisesFilterPopup);
                    popupCloseView.showInView(MainActivity.mMainFrame);
                }
            }
        });

        mClearButton = (Button)mView.findViewById(R.id.clear_filter_button);
        mClearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Clearing resets the field text and all four criteria, then reports the empty
                // filter once.
                mSearchField.setText("");
                mSearchString = "";
                mSearchArea = "";
                mSearchType = "";
                mSearchEquipment = "";

                updateValues();
                filter();
            }
        });

        updateValues();
    }

    /**
     * Passes the enabled state on to the three child controls, because LinearLayout does not pass
     * it to its children by itself.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mSearchField.setEnabled(enabled);
        mFilterButton.setEnabled(enabled);
        mClearButton.setEnabled(enabled);
    }

    private void updateValues() {
        // Only area, type and equipment decide between On and Off, so a non-empty search string
        // alone still shows Off. Any chosen criterion also adds the hint border around the button.
        if ((mSearchArea.length() == 0) && (mSearchType.length() == 0) && (mSearchEquipment.length() == 0)) {
            mFilterButton.setText(mContext.getText(R.string.filter) + " - " + mContext.getText(R.string.off));
            mFilterButtonFrame.setBackground(null);
        }
        else {
            mFilterButton.setText(mContext.getText(R.string.filter) + " - " + mContext.getText(R.string.on));
            mFilterButtonFrame.setBackground(getResources().getDrawable(R.drawable.button_hint_border));
        }
    }

    /**
     * With no listener set, changes are kept locally and nothing is reported.
     */
    private void filter() {
        if (mListener != null) {
            mListener.onFilterChanged(mSearchString, mSearchArea, mSearchType, mSearchEquipment);
        }
    }

    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        mListener = listener;
    }
}
