/*
 * Builds the settings screen as a view: the sets and reps buttons open a drop-down list of numbers
 * in a PopupWindow, two check boxes toggle boolean preferences, and a button opens the weight
 * lists. Each choice is committed at once to the default SharedPreferences, and updateValues
 * re-reads the two integer preferences to relabel the buttons after every pick. On a tablet the
 * weight lists are embedded under the settings for the life of this view; on a phone they are laid
 * over the screen in the overlay frame on request and removed when that view reports onClose.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class SettingsFragment extends FrameLayout {

    private Context mContext;
    private View mView;
    private SharedPreferences mPreferences;
    private Button mSetsButton;
    private Button mRepsButton;
    private FrameLayout mWeightsFrame;
    private FrameLayout mOverlayFrame;
    private PopupWindow mPopupWindow;
    /**
     * On a tablet this holds the embedded weight view permanently; on a phone it is non-null only
     * while the overlay is open, which is what showWeightSettings checks to avoid stacking a
     * second overlay.
     */
    private WeightSettingsFragment mWeightSettingsFragment;

    public SettingsFragment(Context context) {
        super(context, null);

        this.mContext = context;
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.settings, this);

        this.mWeightsFrame = (FrameLayout) this.mView.findViewById(R.id.settings_weights_frame);
        this.mOverlayFrame = (FrameLayout) this.mView.findViewById(R.id.settings_overlay_frame);

        // One popup serves both the sets and the reps list; each showValues call swaps its content
        // and width, while its height stays fixed at 200 dp.
        this.mPopupWindow = new PopupWindow(context);
        this.mPopupWindow.setFocusable(true);
        this.mPopupWindow.setHeight(Utils.convertDpToPixels(context, 200));

        this.mSetsButton = (Button) this.mView.findViewById(R.id.sets_button);
        this.mSetsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> values = new ArrayList<String>();
                // Sets offer 1 to 10 as text; each entry must parse as an integer, because
                // showValues converts it with Integer.valueOf.
                for (int i = 1; i <= 10; i++) {
                    values.add(String.valueOf(i));
                }
                // The key and the fallback 3 must match those in updateValues, or the list would
                // mark a different value than the button shows.
                showValues(v, values, "default_number_of_sets", 3);
            }
        });

        this.mRepsButton = (Button) this.mView.findViewById(R.id.reps_button);
        this.mRepsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry from DataHelper must be a plain integer string, or Integer.valueOf
                // in showValues throws NumberFormatException.
                showValues(v, DataHelper.getInstance().getRepeats(), "default_number_of_reps", 8);
            }
        });

        CheckBox caloriesBox = (CheckBox) this.mView.findViewById(R.id.calories_box);
        // Both boxes start checked while no preference has been stored yet.
        caloriesBox.setChecked(this.mPreferences.getBoolean("calories_burned", true));
        caloriesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean("calories_burned", isChecked).commit();
            }
        });

        CheckBox sendAlertBox = (CheckBox) this.mView.findViewById(R.id.send_alert_box);
        sendAlertBox.setChecked(this.mPreferences.getBoolean("show_send_alert", true));
        sendAlertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean("show_send_alert", isChecked).commit();
            }
        });

        Button weightsButton = (Button) this.mView.findViewById(R.id.weights_button);
        weightsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeightSettings();
            }
        });

        // Runs after both buttons are found, since updateValues dereferences them.
        updateValues();

        // The tablet popup shows the weight lists under the settings; the phone opens them from a button
        if (Utils.isTablet(context)) {
            weightsButton.setVisibility(View.GONE);
            setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDpToPixels(context, 320), Utils.convertDpToPixels(context, 560)));
            // Created without a close listener, so it stays; being non-null, it makes
            // showWeightSettings return at once on tablets.
            this.mWeightSettingsFragment = new WeightSettingsFragment(context, null);
            this.mWeightsFrame.addView(this.mWeightSettingsFragment);
        } else {
            MainActivity.setTitle(context.getString(R.string.settings));
        }
    }

    // From a weight picker's gear: the weight list of that equipment
    public void openWeightSettings(String type) {
        // Clears the request flag in DataHelper so the request is acted on only once.
        DataHelper.getInstance().openWeightSettings = false;

        showWeightSettings();
        // On a phone this is the overlay just created, on a tablet the embedded view, so the field
        // is non-null in both cases.
        this.mWeightSettingsFragment.showList(type);
    }

    private void showWeightSettings() {
        if (this.mWeightSettingsFragment != null) return;

        this.mWeightSettingsFragment = new WeightSettingsFragment(this.mContext, null);
        this.mWeightSettingsFragment.setWeightSettingsFragmentListener(new WeightSettingsFragment.WeightSettingsFragmentListener() {
            @Override
            public void onClose() {
                // The field is nulled on close so the next request builds a fresh overlay instead
                // of returning early.
                mOverlayFrame.removeView(mWeightSettingsFragment);
                mOverlayFrame.setVisibility(View.GONE);
                mWeightSettingsFragment = null;
            }
        });
        this.mOverlayFrame.addView(this.mWeightSettingsFragment);
        this.mOverlayFrame.setVisibility(View.VISIBLE);
    }

    private void showValues(View button, ArrayList<String> texts, final String key, int defaultValue) {
        ArrayList<Object> values = new ArrayList<Object>();
        for (String text : texts) {
            // The Integer values run parallel to the texts, so a click at index i hands back
            // values.get(i), the number committed under the key.
            values.add(Integer.valueOf(text));
        }

        ValuesListView listView = new ValuesListView(this.mContext, texts, values);
        // Marks the stored number; with nothing stored for sets, the list marks 3.
        listView.setCurrentValue(Integer.valueOf(this.mPreferences.getInt(key, defaultValue)));
        listView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            @Override
            public void onValuesListClick(int index, Object value) {
                mPreferences.edit().putInt(key, (Integer) value).commit();
                updateValues();
                mPopupWindow.dismiss();
            }
        });

        // The popup takes the button's width so the list drops straight below it.
        this.mPopupWindow.setWidth(button.getWidth());
        this.mPopupWindow.setContentView(listView);
        this.mPopupWindow.showAsDropDown(button);
    }

    private void updateValues() {
        this.mSetsButton.setText(String.valueOf(this.mPreferences.getInt("default_number_of_sets", 3)));
        this.mRepsButton.setText(String.valueOf(this.mPreferences.getInt("default_number_of_reps", 8)));
    }
}
