/*
 * Imports a shared workout archive and saves it as the current user's workout. onCreate opens the
 * database, loads the shared data if needed, then reads the launching Intent; a content URI is
 * first copied to a temporary zip. extractWorkout unpacks the zip into the external cache, parses
 * the "workout.data" plist into the three NSDictionary/NSArray fields and moves every other entry
 * to the pictures folder. The Import button runs showImportAlert, which checks how many of the
 * workout's exercises are available before calling importWorkout. importWorkout needs those parsed
 * fields, saves the bundled exercises and the workout, reloads DataHelper's lists and returns to
 * MainActivity with the new workout's name.
 */
package com.zenlevio.imuscle.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.PropertyListParser;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportActivity extends Activity {
    private TextView mTitleView;
    private Button mImportButton;
    private Button mCancelButton;

    /**
     * The plist's "workout" dictionary; its "exercises" array holds workout entries that name an
     * exercise under "exercise" and carry their "sets".
     */
    NSDictionary mWorkoutDict;
    /**
     * The plist's root "exercises" array of full exercise definitions shipped in the file, which
     * importWorkout saves as user exercises.
     */
    NSArray mExercises;

    /**
     * Root dictionary parsed from "workout.data"; it is reset to null before each extraction, and
     * a null after unzipping means no workout was found.
     */
    private NSDictionary mWorkout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database is created and opened before DataHelper gets it, so that loadData and the
        // later saves have a database to work with; an SQLException is logged and rethrown, which
        // ends onCreate.
        DatabaseHelper database = DatabaseHelper.getInstance(this.getApplicationContext());
        try {
            database.createDataBase();
            database.openDataBase();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

        // load main data
        DataHelper dataHelper = DataHelper.getInstance();
        // The isDataLoaded flag keeps the full load from running again when the data is already in
        // memory.
        if (!dataHelper.isDataLoaded) {
            dataHelper.setContext(this.getApplicationContext());
            dataHelper.setDatabase(database);
            dataHelper.loadData(false);
        }

        Log.v("iMuscle 2", "ImportActivity onCreate");

        setContentView(R.layout.import_workout);

        mTitleView = (TextView)findViewById(R.id.title);
        mImportButton = (Button)findViewById(R.id.import_button);
        mImportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImportAlert();
            }
        });

        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends a null workout name back to MainActivity, so no workout is chosen
                // there.
                back(null);
                finish();
            }
        });

        extractIntent(getIntent());
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP lets a MainActivity already at the top of the task receive this
     * Intent rather than be stacked again; the "workout" extra is null on cancel or store and the
     * saved name after an import.
     */
    private void back(String workout) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("workout", workout);
        startActivity(intent);
    }

    /**
     * Hiding Import here keeps importWorkout from running when mWorkoutDict and mExercises were
     * never filled.
     */
    private void showNoFileAlert() {
        mTitleView.setText(getString(R.string.cant_open_file));
        mImportButton.setVisibility(View.GONE);
    }

    private void extractIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Log.v("iMuscle 2", "ImportActivity extract intent");

        Uri uri = intent.getData();
        if (uri != null) {
            Log.v("iMuscle 2", "ImportActivity extract intent " + uri.toString());

            // The scheme is matched with contains, so a "file" URI is read straight from its path
            // while a "content" URI must be copied first, because only a file path can be handed
            // to extractWorkout.
            if (uri.getScheme().toString().contains("file")) {
                String filename = uri.getPath();
                extractWorkout(filename);
            } else if (uri.getScheme().toString().contains("content")) {
                try {
                    Log.v("iMuscle 2", "ImportActivity create temp file");

                    // copy the shared content into a temporary zip file
                    File temp = new File(this.getCacheDir(), "temp.zip");
                    FileOutputStream out = new FileOutputStream(temp);
                    InputStream fileInput = getContentResolver().openInputStream(uri);

                    int count = 0;
                    byte[] readBuffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1; only count bytes of each
                    // chunk are written, so a short last read adds no stale bytes.
                    while ((count = fileInput.read(readBuffer)) != -1) {
                        out.write(readBuffer, 0, count);
                    }

                    out.close();
                    fileInput.close();

                    extractWorkout(temp.getAbsolutePath());
                    // The temporary zip is deleted once extraction has finished with it; when an
                    // exception is thrown first, the delete is skipped.
                    temp.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showNoFileAlert();
                } catch (SecurityException e) {
                    Log.v("iMuscle 2", "ImportActivity " + e.toString());
                    e.printStackTrace();
                    showNoFileAlert();
                } catch (IOException e) {
                    e.printStackTrace();
                    showNoFileAlert();
                }
            }
        }
    }

    private void extractWorkout(String filename) {
        // load users
        DataHelper.getInstance().loadUsers();

        // Without a current user the workout could not be given a userID later, so nothing is
        // unpacked and Import is hidden.
        if (DataHelper.getInstance().getCurrentUser() == null) {
            mTitleView.setText(getString(R.string.import_workout_no_users));
            mImportButton.setVisibility(View.GONE);

            return;
        }

        Log.v("iMuscle 2", "ImportActivity extractWorkout " + filename);

        byte[] buffer = new byte[1024];

        mWorkout = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(filename))) {

            ZipEntry entry = zip.getNextEntry();

            while (entry != null) {
                String name = entry.getName();

                File subdir = new File(name);
                // An entry with no parent path is top level; when File.isDirectory also reports
                // true for it, the whole loop ends rather than just skipping it.
                if (subdir.getParent() == null) {
                    if (subdir.isDirectory()) {
                        // stop at a top-level directory
                        break;
                    }
                }

                File newFile = new File(getExternalCacheDir(), name);
                // skip entries that would be written outside the cache directory
                if (!newFile.getCanonicalPath().startsWith(getExternalCacheDir().getCanonicalPath() + File.separator)) {
                    zip.closeEntry();
                    entry = zip.getNextEntry();
                    continue;
                }

                try (FileOutputStream out = new FileOutputStream(newFile)) {
                    int count = 0;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies exactly one entry's bytes into newFile.
                    while ((count = zip.read(buffer, 0, buffer.length)) > -1) {
                        out.write(buffer, 0, count);
                    }
                }

                zip.closeEntry();
                // The next entry is fetched before the just-written file is handled; name and
                // newFile still refer to the entry that was copied.
                entry = zip.getNextEntry();

                // Only an entry named "workout.data" (any case) is parsed; the title then shows
                // the workout's name, and the extracted plist is deleted after parsing.
                if (name.equalsIgnoreCase("workout.data")) {
                    // parse plist data
                    mWorkout = (NSDictionary)PropertyListParser.parse(newFile);
                    if (mWorkout != null) {
                        mWorkoutDict = (NSDictionary)mWorkout.get("workout");
                        mExercises = (NSArray)mWorkout.get("exercises");

                        mTitleView.setText(getString(R.string.import_workout_message, mWorkoutDict.get("name").toString()));
                    }
                    newFile.delete();
                } else {
                    // move photo
                    newFile.renameTo(new File(Utils.getPicturesPath(), newFile.getName()));
                }
            }

            zip.close();

            // A zip that held no "workout.data" leaves mWorkout null and ends in the same "can't
            // open" state as an I/O failure.
            if (mWorkout == null) {
                showNoFileAlert();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showNoFileAlert();
        } catch (IOException e) {
            e.printStackTrace();
            showNoFileAlert();
        } catch (Exception e) {
            e.printStackTrace();
            showNoFileAlert();
        }
    }

    private void importWorkout() {
        // Each bundled exercise is saved as a user exercise; its references in the workout are
        // rewritten when it must be renamed.
        for (int i = 0; i < mExercises.count(); i++) {
            NSDictionary data = (NSDictionary)mExercises.objectAtIndex(i);
            String name = data.get("name").toString();

            boolean renamed = false;
            int index = 1;

            // Walks the existing exercises once and bumps the suffix on each exact match with the
            // current name: with "Squat" already stored, the name becomes "Squat (1)", and a later
            // stored "Squat (1)" would push it to "Squat (2)".
            for (Exercise exercise : DataHelper.getInstance().getAllExercises()) {
                if (exercise.name.equals(name)) {
                    name = String.format("%s (%d)", data.get("name").toString(), index++);
                    renamed = true;
                }
            }

            Exercise exercise = new Exercise(DatabaseHelper.getInstance(this).getWritableDatabase());
            exercise.name = name;
            exercise.number = data.get("number").toString();
            exercise.description = data.get("description").toString();
            exercise.comment = data.get("comment").toString();
            exercise.limbs = data.get("limbs").toString();
            exercise.setPrimaryMuscles(data.get("primaryMuscles").toString());
            exercise.setSecondaryMuscles(data.get("secondaryMuscles").toString());
            exercise.imageName = data.get("imageName").toString();
            exercise.area = data.get("area").toString();
            exercise.type = data.get("type").toString();
            exercise.equipment = data.get("equipment").toString();
            exercise.difficulty = data.get("difficulty").toString();
            // Boolean.valueOf is true only for the text "true" in any case, so a missing or other
            // value gives false.
            exercise.stretch = Boolean.valueOf(data.get("stretch").toString());
            exercise.isUser = true;
            exercise.hasWeight = Boolean.valueOf(data.get("hasWeight").toString());

            exercise.save();

            // Workout entries still name the exercise by its original name, so each entry equal to
            // that name is changed to the new one; otherwise the later index lookup would find the
            // old exercise rather than the one just saved.
            if (renamed) {
                // replace workout exercises
                NSArray exercises2 = (NSArray)mWorkoutDict.get("exercises");
                for (int j = 0; j < exercises2.count(); j++) {
                    NSDictionary data2 = (NSDictionary)exercises2.objectAtIndex(j);
                    String name2 = data2.get("exercise").toString();

                    if (name2.equals(data.get("name").toString())) {
                        data2.put("exercise", name);
                    }
                }
            }
        }
        // Reloading exercises before the workout is built puts the newly saved exercises into the
        // index used by the lookup below.
        DataHelper.getInstance().loadExercises();

        Workout workout = new Workout(DatabaseHelper.getInstance(this).getWritableDatabase());
        workout.name = mWorkoutDict.get("name").toString();
        workout.note = mWorkoutDict.get("note").toString();
        workout.userID = DataHelper.getInstance().getCurrentUser().identifier;

        NSArray exercises = (NSArray)mWorkoutDict.get("exercises");
        for (int i = 0; i < exercises.count(); i++) {
            NSDictionary data = (NSDictionary)exercises.objectAtIndex(i);

            WorkoutExercise wExercise = new WorkoutExercise(DatabaseHelper.getInstance(this).getWritableDatabase());

            // Entries are matched by their lowercased exercise name; when nothing matches,
            // wExercise.exercise is left unset and the entry is still added.
            if (DataHelper.getInstance().getExercisesIndex().get(data.get("exercise").toString().toLowerCase()) != null) {
                wExercise.exercise = DataHelper.getInstance().getExercisesIndex().get(data.get("exercise").toString().toLowerCase());
            }
            wExercise.note = data.get("note").toString();

            NSArray sets = (NSArray)data.get("sets");
            for (int j = 0; j < sets.count(); j++){
                NSDictionary setData = (NSDictionary)sets.objectAtIndex(j);

                Set set = new Set(DatabaseHelper.getInstance(this).getWritableDatabase());
                set.repeats = Integer.valueOf(setData.get("repeats").toString());
                // Commas become dots so weights written with a decimal comma parse, e.g. "12,5"
                // becomes 12.5.
                set.weight = Float.valueOf(setData.get("weight").toString().replace(",", "."));
                set.weightType = setData.get("weightType").toString();
                set.hasWeight = Boolean.valueOf(setData.get("hasWeight").toString());
                set.limbs = setData.get("limbs").toString();
                set.heart = Integer.valueOf(setData.get("heart").toString());
                set.orderID = Integer.valueOf(setData.get("orderID").toString());

                wExercise.addSet(set);
            }

            workout.addExercise(wExercise);
        }

        String name = workout.name;
        int index = 1;

        // The same suffix scheme as for exercises: with "Legs" already saved, the new workout is
        // stored as "Legs (1)".
        for (Workout workout1 : DataHelper.getInstance().getWorkouts()) {
            if (workout1.name.equals(name)) {
                name = String.format("%s (%d)", workout.name, index++);
            }
        }
        workout.name = name;
        workout.isUser = true;

        // Places the workout after the existing ones, e.g. 4 saved workouts give orderID 5.
        workout.orderID = DataHelper.getInstance().getWorkouts().size() + 1;
        workout.save();

        // The workout and favourite lists are reloaded after saving so MainActivity sees the new
        // workout when it is opened by name.
        DataHelper.getInstance().loadWorkouts();
        DataHelper.getInstance().loadFavoritesWorkouts();

        back(workout.name);
        finish();
    }

    private void showImportAlert() {
        // homeExercisesCount returns 0 when every entry is available, 1 when none is, and -1 when
        // only some are.
        int homeCount = homeExercisesCount();
        if (homeCount == 0) {
            importWorkout();
        } else if (homeCount == 1){
            // With no usable exercise the user can only dismiss the dialog or go to the store; the
            // positive button, labelled cancel, just closes the dialog.
            ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder alert = new AlertDialog.Builder(cw);
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.workouts_import_no_exercises));
            alert.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.setNegativeButton(getString(R.string.store), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // go to shop
                    EventService.getInstance().post("OpenStore", null);
                    back(null);
                    finish();
                }
            });
            alert.show();
        } else {
            // Final so the neutral-button listener can read the workout's entries after the dialog
            // is shown.
            final NSArray exercises = (NSArray)mWorkoutDict.get("exercises");

            ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder alert = new AlertDialog.Builder(cw);
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.workouts_import_no_exercises));
            alert.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.setNegativeButton(getString(R.string.store), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // go to shop
                    EventService.getInstance().post("OpenStore", null);
                    back(null);
                    finish();
                }
            });

            alert.setNeutralButton(getString(R.string.import_without_home), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // import
                    int count = 0;

                    // find count home
                    for (int i = 0; i < exercises.count(); i++) {
                        NSDictionary data = (NSDictionary)exercises.objectAtIndex(i);
                        if (isBundled(data) || DataHelper.getInstance().getExercisesIndex().get(data.get("exercise").toString().toLowerCase()) != null) {
                            count++;
                        }
                    }
                    NSArray homeExercises = new NSArray(count);

                    // find exercise
                    int j = 0;
                    for (int i = 0; i < exercises.count(); i++) {
                        NSDictionary data = (NSDictionary)exercises.objectAtIndex(i);
                        if (isBundled(data) || DataHelper.getInstance().getExercisesIndex().get(data.get("exercise").toString().toLowerCase()) != null) {
                            homeExercises.setValue(j++, data);
                        }
                    }

                    // Replacing the workout's entry list means importWorkout builds the workout
                    // from available exercises only; every bundled exercise definition is still
                    // saved.
                    mWorkoutDict.put("exercises", homeExercises);

                    importWorkout();
                }
            });

            alert.show();
        }
    }

    // the sender's own exercises come in the file
    private boolean isBundled(NSDictionary data) {
        boolean bundled = false;
        for (int j = 0; j < mExercises.count(); j++) {
            bundled |= ((NSDictionary)mExercises.objectAtIndex(j)).get("name").toString().equals(data.get("exercise").toString());
        }
        return bundled;
    }

    private int homeExercisesCount() {
        NSArray exercises = (NSArray)mWorkoutDict.get("exercises");

        int count = exercises.count();
        int homeCount = 0;

        for (int i = 0; i < exercises.count(); i++) {
            NSDictionary data = (NSDictionary)exercises.objectAtIndex(i);

            // An entry counts as available when the file bundles its exercise or an exercise of
            // that lowercased name is already in the index.
            if (isBundled(data) || DataHelper.getInstance().getExercisesIndex().get(data.get("exercise").toString().toLowerCase()) != null) {
                homeCount++;
            }
        }

        // Example: of 5 entries, 3 available gives -1, 0 available gives 1, and 5 available gives
        // 0; an empty entry list also gives 1.
        if (homeCount == 0) {
            // no home exercises
            return 1;
        } else if (count > homeCount) {
            // no full workout
            return -1;
        }

        // allowed import
        return 0;
    }
}
