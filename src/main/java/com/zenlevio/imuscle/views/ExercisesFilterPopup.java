/*
 * Builds a filter panel with three toggle buttons (equipment, area, type). Each button opens a
 * list of choices from DataHelper, headed by an "all" entry whose value is the empty string. The
 * three selections live in mSearchEquipment, mSearchArea and mSearchType. Picking a list item
 * stores it, relabels the buttons through updateValues, closes that list and reports all three
 * values to the listener. Opening one list first hides the other two, so at most one list is
 * visible at a time. Callers seed the state with setFilter before showing the panel.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class ExercisesFilterPopup extends FrameLayout {
    /**
     * Receives all three selections whenever any single one changes; note the parameter order is
     * equipment, area, type.
     */
    public interface ExercisesFilterPopupListener {
        void onChange(String searchEquipment, String searchArea, String searchType);
    }

    private Context mContext;
    private View mView;

    private Button mEquipmentButton;
    private Button mAreaButton;
    private Button mTypeButton;

    private FrameLayout mEquipmentFrame;
    private FrameLayout mAreaFrame;
    private FrameLayout mTypeFrame;

    private ValuesListView mAreaListView;
    private ValuesListView mTypeListView;
    private ValuesListView mEquipmentListView;

    private ExercisesFilterPopupListener mListener;

    /**
     * Each criterion holds the chosen value, or the empty string for "all"; they must stay
     * non-null because updateValues calls length() on them.
     */
    private String mSearchArea = "";
    private String mSearchType = "";
    private String mSearchEquipment = "";

    public ExercisesFilterPopup(Context context) {
        super(context, null);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout's children to this FrameLayout, so
        // the lookups through mView below find them.
        mView = inflater.inflate(R.layout.exercises_filter_popup, this);

        mEquipmentButton = (Button)mView.findViewById(R.id.equipment_button);
        mAreaButton = (Button)mView.findViewById(R.id.area_button);
        mTypeButton = (Button)mView.findViewById(R.id.type_button);

        mEquipmentFrame = (FrameLayout)mView.findViewById(R.id.equipment_list);
        mAreaFrame = (FrameLayout)mView.findViewById(R.id.area_list);
        mTypeFrame = (FrameLayout)mView.findViewById(R.id.type_list);

        // All three lists start hidden; only a button click reveals one.
        mEquipmentFrame.setVisibility(View.GONE);
        mAreaFrame.setVisibility(View.GONE);
        mTypeFrame.setVisibility(View.GONE);

        // Labels and values are parallel lists. Index 0 pairs the localized "all" label with "",
        // and each DataHelper area serves as both its own label and value, so for areas A and B
        // the lists are [All, A, B] and ["", A, B].
        ArrayList<String> areaLabels = new ArrayList<String>();
        ArrayList<Object> areaValues = new ArrayList<Object>();

        areaLabels.add(mContext.getString(R.string.all));
        areaValues.add("");

        areaLabels.addAll(DataHelper.getInstance().getAreas());
        areaValues.addAll(DataHelper.getInstance().getAreas());

        mAreaListView = new ValuesListView(context, areaLabels, areaValues);
        mAreaListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            public void onValuesListClick(int index, Object value) {
                // The cast holds because every entry added to areaValues is a String.
                mSearchArea = (String)value;

                // The button text is refreshed first, then the list is closed and the whole
                // combination reported. Picking the already-current value still notifies the
                // listener.
                updateValues();

                mAreaFrame.setVisibility(View.GONE);

                if (mListener != null) {
                    mListener.onChange(mSearchEquipment, mSearchArea, mSearchType);
                }
            }
        });

        mAreaButton = (Button)mView.findViewById(R.id.area_button);
        mAreaButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mEquipmentFrame.setVisibility(View.GONE);
                mTypeFrame.setVisibility(View.GONE);

                // The list is given the current selection each time it opens, so it reflects
                // values set through setFilter as well as earlier picks.
                mAreaListView.setCurrentValue(mSearchArea);

                // Clicking the same button again closes its own list.
                if (mAreaFrame.getVisibility() == View.VISIBLE) {
                    mAreaFrame.setVisibility(View.GONE);
                }
                else {
                    mAreaFrame.setVisibility(View.VISIBLE);
                }
            }
        });

        mAreaFrame.addView(mAreaListView);

        // Same structure as the area lists, filled from DataHelper's types.
        ArrayList<String> typeLabels = new ArrayList<String>();
        ArrayList<Object> typeValues = new ArrayList<Object>();

        typeLabels.add(mContext.getString(R.string.all));
        typeValues.add("");

        typeLabels.addAll(DataHelper.getInstance().getTypes());
        typeValues.addAll(DataHelper.getInstance().getTypes());

        mTypeListView = new ValuesListView(context, typeLabels, typeValues);
        mTypeListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            public void onValuesListClick(int index, Object value) {
                mSearchType = (String)value;

                updateValues();

                mTypeFrame.setVisibility(View.GONE);

                if (mListener != null) {
                    mListener.onChange(mSearchEquipment, mSearchArea, mSearchType);
                }
            }
        });

        mTypeFrame.addView(mTypeListView);

        mTypeButton = (Button)mView.findViewById(R.id.type_button);
        mTypeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mAreaFrame.setVisibility(View.GONE);
                mEquipmentFrame.setVisibility(View.GONE);

                mTypeListView.setCurrentValue(mSearchType);

                if (mTypeFrame.getVisibility() == View.VISIBLE) {
                    mTypeFrame.setVisibility(View.GONE);
                }
                else {
                    mTypeFrame.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same structure again, filled from DataHelper's equipments.
        ArrayList<String> equipmentLabels = new ArrayList<String>();
        ArrayList<Object> equipmentValues = new ArrayList<Object>();

        equipmentLabels.add(mContext.getString(R.string.all));
        equipmentValues.add("");

        equipmentLabels.addAll(DataHelper.getInstance().getEquipments());
        equipmentValues.addAll(DataHelper.getInstance().getEquipments());

        mEquipmentListView = new ValuesListView(context, equipmentLabels, equipmentValues);
        mEquipmentListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            public void onValuesListClick(int index, Object value) {
                mSearchEquipment = (String)value;

                updateValues();

                mEquipmentFrame.setVisibility(View.GONE);

                if (mListener != null) {
                    mListener.onChange(mSearchEquipment, mSearchArea, mSearchType);
                }
            }
        });

        mEquipmentButton = (Button)mView.findViewById(R.id.equipment_button);
        mEquipmentButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mAreaFrame.setVisibility(View.GONE);
                mTypeFrame.setVisibility(View.GONE);

                mEquipmentListView.setCurrentValue(mSearchEquipment);

                if (mEquipmentFrame.getVisibility() == View.VISIBLE) {
                    mEquipmentFrame.setVisibility(View.GONE);
                }
                else {
                    mEquipmentFrame.setVisibility(View.VISIBLE);
                }
            }
        });

        mEquipmentFrame.addView(mEquipmentListView);
    }

    /**
     * Each button shows the chosen value on its own, or the category name, " - " and the "all"
     * label when its value is empty. For example, an empty area gives the area string followed by
     * " - " and the all string in the current locale.
     */
    private void updateValues() {
        if (mSearchArea.length() == 0) {
            mAreaButton.setText(mContext.getString(R.string.area) + " - " + mContext.getString(R.string.all));
        }
        else {
            mAreaButton.setText(mSearchArea);
        }

        if (mSearchType.length() == 0) {
            mTypeButton.setText(mContext.getString(R.string.type) + " - " + mContext.getString(R.string.all));
        }
        else {
            mTypeButton.setText(mSearchType);
        }

        if (mSearchEquipment.length() == 0) {
            mEquipmentButton.setText(mContext.getString(R.string.equipment) + " - " + mContext.getString(R.string.all));
        }
        else {
            mEquipmentButton.setText(mSearchEquipment);
        }
    }

    /**
     * Replaces all three selections and relabels the buttons without notifying the listener. The
     * arguments must be non-null, since updateValues calls length() on each. The lists pick up
     * these values the next time they are opened.
     */
    public void setFilter(String searchEquipment, String searchArea, String searchType) {
        mSearchEquipment = searchEquipment;
        mSearchArea = searchArea;
        mSearchType = searchType;

        updateValues();
    }

    public void setExercisesFilterPopupListener(ExercisesFilterPopupListener listener) {
        mListener = listener;
    }
}
