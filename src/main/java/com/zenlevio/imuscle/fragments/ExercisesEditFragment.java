/*
 * Provides an inline form for creating or editing one custom exercise. It binds name and
 * description fields, an image picker, and popup lists for area, type, equipment, difficulty and
 * muscles to a shared mExercise. Callers first pass an exercise to setExercise, which resets
 * change tracking and fills the views through update and updateValues. Each popup pick writes
 * straight into mExercise, sets isChanged and refreshes the button labels. save validates the name
 * and writes resized images; for an existing exercise it also renames references in the index, two
 * database tables and workouts, then stores and reloads data before calling onDone. back asks
 * before discarding edits, and a picked photo arrives through an EventService subscription that is
 * held only while the view is attached.
 */
package com.zenlevio.imuscle.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.MusclesAdapter;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every handler below dereferences mExercise without a null check, so setExercise must run before
 * the user can interact with the form.
 */
public class ExercisesEditFragment extends LinearLayout {

    /**
     * onDone receives the exercise after it has been stored and the DataHelper lists reloaded;
     * onCancel is used when leaving without saving.
     */
    public interface ExercisesEditListener {
        public void onDone(Exercise exercise);

        public void onCancel();
    }

    /**
     * When this listener is set, the confirmed leave in back calls it instead of onCancel.
     */
    public interface ExercisesEditOnCloseListener {
        public void onClose();
    }

    /**
     * Request code passed with the chooser intent; Android delivers the result to the hosting
     * Activity, not to this view.
     */
    public static int PICK_IMAGE = 999;

    private Context mContext;
    private Exercise mExercise;
    private View mView;
    /**
     * Set by popup picks, muscle toggles and a new photo; name and description edits are only
     * detected when back compares the text against mExercise.
     */
    private boolean isChanged;
    /**
     * True from setExercise until a save or a completed leave; closeExercise uses it to return at
     * once when nothing is open.
     */
    private boolean mIsOpen;

    private ExercisesEditListener mListener;
    private ExercisesEditOnCloseListener mCloseListener;

    private ImageView mImageView;
    private EditText mNameField;
    private EditText mDescField;

    private PopupWindow popupWindow;
    private ValuesListView mAreaListView;
    private Button mAreaButton;
    private ValuesListView mTypeListView;
    private Button mTypeButton;
    private ValuesListView mEquipmentListView;
    private Button mEquipmentButton;
    private ValuesListView mDifficultyListView;
    private Button mDifficultyButton;
    private Button mMusclesButton;
    private ListView mMusclesListView;
    /**
     * Cleaned, de-duplicated muscle names. The same list is given to the MusclesAdapter, so a row
     * position maps directly to a name here.
     */
    private ArrayList<String> mMuscles;

    /**
     * Anchor of the most recently shown popup, assigned in showPopupAtView.
     */
    private View mPopupView;
    private TextView mSelectImageTitleView;

    /**
     * Bitmap delivered by the PhotoDidSelect event. Non-null means save must write new image
     * files; update clears it for each newly opened exercise.
     */
    private Bitmap image;
    private EventService.Command mPhotoCommand;
    private EventService.Command mRotateCommand;

    /**
     * All value lists are built once here from DataHelper, so they reflect the data that exists
     * when the view is constructed.
     */
    public ExercisesEditFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.exercises_edit, this);

        /* popup */
        popupWindow = new PopupWindow(mContext);
        // Focusable so the list placed inside the popup receives touch and key input.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(120);
        // Placeholder size only; showPopupAtView sets the width and height for each anchor before
        // every show.
        popupWindow.setHeight(0);

        /* image */
        mImageView = (ImageView) mView.findViewById(R.id.exercise_image);
        mImageView.setImageResource(R.drawable.default_exercise);
        // Opens a system chooser for any image type. The cast requires the view's context to be an
        // Activity.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, mContext
                        .getString(R.string.select_picture)), PICK_IMAGE);
            }
        });

        /* name */
        mNameField = (EditText) mView.findViewById(R.id.exercise_name);
        // Any editor action hides the keyboard and moves focus to the root view. Returning true
        // consumes the action so the default handling does not run.
        mNameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
                mView.requestFocus();
                return true;
            }
        });
        // The placeholder hint is cleared while the field has focus and put back when focus
        // leaves.
        mNameField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mNameField.setHint("");
                } else {
                    mNameField.setHint(mContext.getString(R.string.exercise_name_placeholder));
                }
            }
        });

        /* desc */
        mDescField = (EditText) mView.findViewById(R.id.exercise_description);
        mDescField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
                mView.requestFocus();
                return true;
            }
        });
        mDescField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mDescField.setHint("");
                } else {
                    mDescField.setHint(mContext.getString(R.string.exercise_desc_placeholder));
                }
            }
        });

        /* Muscles */
        mMuscles = new ArrayList<>();
        // The contains check keeps only the first of any names that become equal after
        // clearMuscleName, so each muscle appears once in the list.
        for (String s : DataHelper.getInstance().getMuscles()) {
            s = Utils.clearMuscleName(s);
            if (!mMuscles.contains(s)) {
                mMuscles.add(s);
            }
        }

        /* Area */
        ArrayList<String> area = new ArrayList<>();
        ArrayList<Object> areaValues = new ArrayList<Object>();
        area.add(mContext.getString(R.string.all));
        areaValues.add("");
        area.addAll(DataHelper.getInstance().getAreas());
        areaValues.addAll(DataHelper.getInstance().getAreas());
        mAreaListView = new ValuesListView(mContext, area, areaValues);

        // A pick closes the popup, stores the value in the exercise, marks the form changed and
        // refreshes every button label.
        mAreaListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

            @Override
            public void onValuesListClick(int position, Object value) {
                popupWindow.dismiss();
                mExercise.area = (String) value;
                isChanged = true;
                updateValues();
            }
        });

        mAreaButton = (Button) mView.findViewById(R.id.exercise_area);
        mAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is marked with the exercise's current value before it is shown.
                mAreaListView.setCurrentValue(mExercise.area);
                showPopupAtView(view, mAreaListView);
            }
        });

        /* Type */
        ArrayList<String> type = new ArrayList<String>();
        ArrayList<Object> typeValues = new ArrayList<Object>();
        type.addAll(DataHelper.getInstance().getTypes());
        typeValues.addAll(DataHelper.getInstance().getTypes());
        type.remove(0);
        type.remove(0);
        typeValues.remove(0);
        typeValues.remove(0);
        type.add(0, mContext.getString(R.string.all));
        typeValues.add(0, "");
        mTypeListView = new ValuesListView(mContext, type, typeValues);

        mTypeListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

            @Override
            public void onValuesListClick(int position, Object value) {
                popupWindow.dismiss();
                mExercise.type = (String) value;
                isChanged = true;
                updateValues();
            }
        });

        mTypeButton = (Button) mView.findViewById(R.id.exercise_type);
        mTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTypeListView.setCurrentValue(mExercise.type);
                showPopupAtView(view, mTypeListView);
            }
        });

        /* Equipment */
        ArrayList<String> equipments = new ArrayList<>();
        ArrayList<Object> equipmentsValues = new ArrayList<Object>();
        equipments.addAll(DataHelper.getInstance().getEquipments());
        equipmentsValues.addAll(DataHelper.getInstance().getEquipments());
        mEquipmentListView = new ValuesListView(mContext, equipments, equipmentsValues);

        mEquipmentListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

            @Override
            public void onValuesListClick(int position, Object value) {
                popupWindow.dismiss();
                mExercise.equipment = (String) value;
                isChanged = true;
                updateValues();
            }
        });

        mEquipmentButton = (Button) mView.findViewById(R.id.exercise_equipment);
        mEquipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEquipmentListView.setCurrentValue(mExercise.equipment);
                showPopupAtView(view, mEquipmentListView);
            }
        });

        /* Difficulty */
        mDifficultyListView = new ValuesListView(mContext, DataHelper.getInstance().getDifficulty(),
                new ArrayList<Object>(DataHelper.getInstance().getDifficulty()));
        mDifficultyListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {

            @Override
            public void onValuesListClick(int position, Object value) {
                popupWindow.dismiss();
                mExercise.difficulty = (String) value;
                isChanged = true;
                updateValues();
            }

        });

        mDifficultyButton = (Button) mView.findViewById(R.id.exercise_difficulty);
        mDifficultyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDifficultyListView.setCurrentValue(mExercise.difficulty);
                showPopupAtView(view, mDifficultyListView);
            }
        });

        /* Muscles */
        mMusclesButton = (Button) mView.findViewById(R.id.exercise_muscles);
        // No current value is set here; the selection state is held by the MusclesAdapter that
        // update builds for each exercise.
        mMusclesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupAtView(view, mMusclesListView);
            }
        });

        // The list is created after the button listener, which works because that listener runs
        // only after construction. A zero divider height and a transparent selector hide the row
        // separators and the press highlight.
        mMusclesListView = new ListView(mContext, null);
        mMusclesListView.setDividerHeight(0);
        mMusclesListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mMusclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the name at the tapped position, which matches the adapter row because
                // both use mMuscles. updateValues then rebuilds the button label from
                // mExercise.getPrimaryMuscles().
                MusclesAdapter myAdapter = (MusclesAdapter) mMusclesListView.getAdapter();
                myAdapter.toggleSelectedItem(mMuscles.get(position));
                isChanged = true;
                updateValues();
            }
        });

        /* Images */
        mSelectImageTitleView = (TextView) mView.findViewById(R.id.select_image_title);
        mSelectImageTitleView.setText(mContext.getString(R.string.press_to_select_image));

        /* Done */
        Button done = (Button) mView.findViewById(R.id.save_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        /* Cancel */
        Button cancel = (Button) mView.findViewById(R.id.back_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true makes back call onCancel when nothing has changed.
                back(true);
            }
        });

        /* Events */
        mPhotoCommand =
                new EventService.Command() {
                    @Override
                    public void onCommand(Object object) {
                        image = (Bitmap) object;
                        if (image != null) {
                            mImageView.setImageBitmap(image);
                            mSelectImageTitleView.setText(mContext
                                    .getString(R.string.press_to_change_image));
                            isChanged = true;
                        }
                    }
                };

        // Only on tablets is a configuration-change command created, and it dismisses any open
        // popup; on other devices mRotateCommand stays null.
        if (Utils.isTablet(context)) {
            mRotateCommand =
                    new EventService.Command() {
                        @Override
                        public void onCommand(Object object) {
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                        }
                    };
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscriptions follow the attach and detach calls, so the commands receive events only
        // while this view is in a window.
        EventService.getInstance().addSubscription("PhotoDidSelect", mPhotoCommand);
        if (mRotateCommand != null) {
            EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("PhotoDidSelect", mPhotoCommand);
        EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
    }

    /**
     * Clearing image here stops a bitmap picked for an earlier exercise from being saved with this
     * one. The stored picture is looked up as imageName plus ".png" in the pictures folder; if no
     * such file exists, the edit placeholder is shown.
     */
    public void update() {
        image = null;

        File imageFile = new File(Utils.getPicturesPath(), mExercise.imageName + ".png");
        if (imageFile.exists() && imageFile.isFile()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            mImageView.setImageBitmap(myBitmap);
            mSelectImageTitleView.setText(mContext.getString(R.string.press_to_change_image));
        } else {
            mImageView.setImageResource(R.drawable.exercise_edit_image);
        }

        mNameField.setText(mExercise.name);
        mDescField.setText(mExercise.description);

        // An identifier of -1 marks an exercise that has not been stored yet; it selects the add
        // title instead of the edit title.
        if (mExercise.identifier == -1) {
            MainActivity.setTitle(mContext.getString(R.string.add_custom_exercise));
        } else {
            MainActivity.setTitle(mContext.getString(R.string.edit_custom_exercise));
        }

        // A new adapter is built for each opened exercise, seeded with its primary muscles.
        MusclesAdapter adapter = new MusclesAdapter(mContext, mMuscles, mExercise.getPrimaryMuscles());
        mMusclesListView.setAdapter(adapter);

        updateValues();
    }

    /**
     * Entry point for the form. It resets change tracking, marks the form open and fills all views
     * from the given exercise.
     */
    public void setExercise(Exercise exercise) {
        mExercise = exercise;
        isChanged = false;
        mIsOpen = true;

        update();
    }

    /**
     * Returns true when the form is already closed or nothing has changed. Returns false when the
     * leave dialog is shown, in which case the outcome comes later through the listeners.
     */
    public boolean closeExercise() {
        if (mIsOpen) {
            return back(false);
        } else {
            return true;
        }
    }

    /**
     * Name and description are compared against the fields here; all other edits were already
     * flagged when they were made. Returns false whenever the dialog is shown. Requires
     * mExercise.name and description to be non-null.
     */
    private boolean back(boolean cancel) {
        // check if something changed
        if (!mExercise.name.equals(mNameField.getText().toString())) {
            isChanged = true;
        }

        if (!mExercise.description.equals(mDescField.getText().toString())) {
            isChanged = true;
        }

        if (isChanged) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(mContext,
                    android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    themedContext);
            builder.setTitle(mContext.getString(R.string.exercises_edit_leave_title));
            builder.setMessage(mContext.getString(R.string.exercises_edit_leave_desc));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.leave),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Leaving calls restore() on the exercise and closes the form, then
                            // notifies the close listener if one is set, otherwise onCancel.
                            mExercise.restore();
                            mIsOpen = false;
                            if (mCloseListener != null) {
                                mCloseListener.onClose();
                            } else if (mListener != null) {
                                mListener.onCancel();
                            }
                        }
                    });
            // Cancel does nothing, so the form stays open and mIsOpen stays true.
            builder.setNegativeButton(mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                        }
                    });
            builder.show();
            return false;
        }

        // Unchanged path: no restore is needed, and onCancel fires only for the on-screen back
        // button, not for closeExercise.
        mIsOpen = false;
        if (cancel && mListener != null) {
            mListener.onCancel();
        }
        return true;
    }

    /**
     * The order matters: a non-blank name check, a uniqueness check, image files, renaming
     * references, copying the field values, storing, reloading, then notifying the listener. Each
     * failed check shows a dialog and returns without changing anything.
     */
    private void save() {
        // The name is trimmed first, so a name made only of spaces, such as "   ", has length 0
        // and is rejected.
        if (mNameField.getText().toString().trim().length() == 0) {
            ContextThemeWrapper themedContext = new ContextThemeWrapper(mContext,
                    android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    themedContext);
            builder.setTitle("");
            builder.setMessage(mContext.getString(R.string.enter_exercise_name));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.ok).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {

                        }
                    });
            builder.show();
            return;
        }

        // check name exists already in database
        if (mExercise.identifier == -1
                || (mExercise.identifier != -1 && !mExercise.name
                        .equalsIgnoreCase(mNameField.getText().toString()))) {
            for (Exercise ex : DataHelper.getInstance().getAllExercises()) {
                if (ex.name.equalsIgnoreCase(mNameField.getText().toString())) {
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(mContext,
                            android.R.style.Theme_Holo_Dialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            themedContext);
                    builder.setTitle("");
                    builder.setMessage(mContext.getString(R.string.exercise_name_exists,
                            mNameField.getText().toString()));
                    builder.setCancelable(false);
                    builder.setPositiveButton(mContext.getString(R.string.ok).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                }
                            });
                    builder.show();
                    return;
                }

            }
        }

        // Two PNG files are written from the picked image: a 400x400 main image and a 200x200
        // thumbnail, both named from the md5 of the current date string. If anything throws,
        // imageName is set back so the exercise keeps its previous picture.
        if (image != null) {
            String imageName = mExercise.imageName;
            try {
                Bitmap bitmap;
                // save image
                mExercise.imageName = Utils.md5(new Date().toString());

                File imageFile = new File(Utils.getPicturesPath(), mExercise.imageName + ".png");
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    bitmap = Utils.getResizedBitmap(image, 400, 400);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }

                // write thumb
                File thumbFile = new File(Utils.getPicturesPath(), mExercise.imageName + "_thumb.png");
                try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                    bitmap = Utils.getResizedBitmap(image, 200, 200);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                mExercise.imageName = imageName;
                e.printStackTrace();
            }
        }

        // For a stored exercise, number is the key used by the index, the stats and favourites
        // tables, and workout entries. This block must run before number is overwritten below,
        // because the old value is used in the WHERE clauses and comparisons.
        if (mExercise.identifier != -1) {
            // update exercise in workouts
            DataHelper.getInstance().getExercisesIndex().remove(mExercise.number.toLowerCase());
            DataHelper.getInstance().getExercisesIndex()
                    .put(mNameField.getText().toString().toLowerCase(), mExercise);

            // history and favourites are keyed by the number, which is the name
            SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
            // Bind arguments carry both names, so the text typed in the name field goes into the
            // SQL only as a value.
            db.execSQL("UPDATE stats SET exercise_number = ? WHERE exercise_number = ?", new Object[] { mNameField.getText().toString(), mExercise.number });
            db.execSQL("UPDATE exercises_favourites SET exercise_id = ? WHERE exercise_id = ?", new Object[] { mNameField.getText().toString(), mExercise.number });

            for (Workout w : DataHelper.getInstance().getWorkouts()) {
                for (WorkoutExercise wex : w.getExercises()) {
                    // This comparison is case-sensitive, unlike the duplicate-name check above.
                    if (wex.exercise.number.equals(mExercise.number)) {
                        wex.exercise.number = mNameField.getText().toString();
                        wex.save();
                    }
                }
            }
        }

        // Setting number equal to the name keeps the rule that an exercise's number is its name.
        mExercise.name = mNameField.getText().toString();
        mExercise.number = mExercise.name;
        mExercise.description = mDescField.getText().toString();

        // A known equipment entry supplies the weight equipment; unknown or empty equipment sets
        // hasWeight to false. The found path leaves hasWeight unchanged.
        if (DataHelper.getInstance().getEquipmentsIndex().get(mExercise.equipment) != null) {
            mExercise.weightEquipment = DataHelper.getInstance().getEquipmentsIndex()
                    .get(mExercise.equipment);
        } else {
            mExercise.hasWeight = false;
        }

        mExercise.save();

        // The reloads follow the store and the renames, so DataHelper's exercise, favourite and
        // workout lists are rebuilt after both.
        DataHelper.getInstance().loadExercises();
        DataHelper.getInstance().loadFavoritesExercises();
        DataHelper.getInstance().loadWorkouts();

        // mIsOpen is cleared before onDone, so a later closeExercise returns true without
        // prompting.
        mIsOpen = false;
        if (mListener != null) {
            mListener.onDone(mExercise);
        }
    }

    /**
     * An empty string means "not set" for each field, and placeholder text is shown instead.
     * Equipment shows the equipment label joined with "none".
     */
    private void updateValues() {
        // area
        if (mExercise.area.length() == 0) {
            mAreaButton.setText(mContext.getString(R.string.exercise_area));
        } else {
            mAreaButton.setText(mExercise.area);
        }

        // type
        if (mExercise.type.length() == 0) {
            mTypeButton.setText(mContext.getString(R.string.exercise_type));
        } else {
            mTypeButton.setText(mExercise.type);
        }

        // equipment
        if (mExercise.equipment.length() == 0) {
            mEquipmentButton.setText(mContext.getString(R.string.equipment) + " - "
                    + mContext.getString(R.string.none));
        } else {
            mEquipmentButton.setText(mExercise.equipment);
        }

        // difficulty
        if (mExercise.difficulty.length() == 0) {
            mDifficultyButton.setText(mContext.getString(R.string.difficulty_level));
        } else {
            mDifficultyButton.setText(mExercise.difficulty);
        }

        // muscles
        if (mExercise.getPrimaryMuscles().size() == 0) {
            mMusclesButton.setText(mContext.getString(R.string.muscles_targeted));
        } else {
            // Each name is followed by ", " and the last two characters are cut off. For example,
            // [A, B] becomes "A, B, " and then "A, B".
            String muscles = "";
            for (String string : mExercise.getPrimaryMuscles()) {
                muscles += "" + string + ", ";
            }

            if (muscles.length() > 0) {
                muscles = muscles.substring(0, muscles.length() - 2);
            }

            mMusclesButton.setText(muscles);
        }
    }

    /**
     * The popup opens upward from the anchor. For example, with a root height of 1920 and an
     * anchor top at 1500, convHeight is 420 and maxHeight is 1380. A list 2000 tall is capped at
     * 1380, and its bottom edge sits at 1502, overlapping the anchor by 2 pixels.
     */
    private void showPopupAtView(View v, ListView lv) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        int convHeight = v.getRootView().getHeight() - location[1];
        // This equals the anchor's top y minus 120, which leaves a 120 pixel margin above the
        // list.
        int maxHeight = v.getRootView().getHeight() - convHeight - 120;
        int height = Utils.getListViewHeight(lv);

        height = height < maxHeight ? height : maxHeight;

        mPopupView = v;

        popupWindow.setHeight(height);
        popupWindow.setWidth(v.getWidth());
        // A single PopupWindow is reused; each call swaps in the requested list and resizes the
        // window to it.
        popupWindow.setContentView(lv);
        // With BOTTOM gravity the y offset is measured from the bottom of the screen, so
        // convHeight - 2 places the popup's bottom just below the anchor's top edge.
        popupWindow.showAtLocation((View) v.getParent(), Gravity.BOTTOM | Gravity.LEFT, location[0], convHeight - 2);
    }

    public void setExercisesEditListener(ExercisesEditListener listener) {
        mListener = listener;
    }

    public void setExercisesEditOnCloseListener(ExercisesEditOnCloseListener listener) {
        mCloseListener = listener;
    }
}
