/*
 * Covers sharing a workout as an .imuscle2 file and importing it back. Imports go either through
 * ImportActivity, opened by an ACTION_VIEW intent, or through the import list inside My workouts.
 * share walks the send dialog and returns the attached file, download copies it into the public
 * Downloads folder, open builds ImportActivity on it, and backToApp hands the intent it starts to
 * the running MainActivity. fromAnotherApp and withOwn rewrite a shared file entry by entry: they
 * parse each binary property list, change it and write it back to model files made elsewhere.
 * describe flattens a workout into one string, so an export and a re-import can be compared with a
 * single assertEquals.
 */
package com.zenlevio.imuscle.jobs;

import static com.zenlevio.imuscle.jobs.ProgressJobsTest.find;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.names;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.openWorkouts;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.restart;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.row;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.saveAsOwn;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.startWithUser;
import static com.zenlevio.imuscle.jobs.ProgressJobsTest.text;
import static com.zenlevio.imuscle.jobs.WorkoutsJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.android.billingclient.api.BillingClient;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.ImportActivity;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.fragments.StoreFragment;
import com.zenlevio.imuscle.fragments.WorkoutsEditFragment;
import com.zenlevio.imuscle.fragments.WorkoutsListFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ImportFileView;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.PropertyListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Sharing a workout by e-mail and importing the shared file (issue 11, jobs 7 and 8). */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    @Test
    public void shareByEmailThenOpenTheFileFromTheMailIntoMyWorkouts() throws Exception {
        MainActivity a = startWithUser("Ann");
        // Saving a preset as one's own gives a copy titled with " Copy" appended, which is the
        // name shared below.
        saveAsOwn(a, "Upper Body");
        saveAsOwn(a, "Lower Body");
        saveAsOwn(a, "Core and Back");
        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        File sent = share(list, "Upper Body Copy");
        // The attachment's name is the workout name with the spaces removed, plus the .imuscle2
        // extension.
        assertEquals("UpperBodyCopy.imuscle2", sent.getName());
        WorkoutsJobsTest.menu(a, true);
        a.findViewById(R.id.muscles_group).performClick();
        AppLauncher.idle(2500);
        // The menu is used to move the app to the muscles screen, so the import has to bring My
        // workouts back on its own.
        WorkoutsJobsTest.menu(a, false);

        // the mail app saves the attachment; Android opens it with ImportActivity
        ImportActivity importer = open(Uri.fromFile(download(sent, "UpperBodyCopy.imuscle2")));
        // The prompt quotes the workout name stored inside the file, not the file's own name.
        assertEquals(a.getString(R.string.import_workout_message, "Upper Body Copy"), text(importer.getWindow().getDecorView(), R.id.title));
        importer.findViewById(R.id.import_button).performClick();
        assertTrue(importer.isFinishing());
        backToApp(a, importer);
        assertEquals(a.getString(R.string.workout_my), text(a.getWindow().getDecorView(), R.id.nav_title));
        list = find(a.getWindow().getDecorView(), WorkoutsListFragment.class);
        // A clashing name gets " (1)" and the import is appended after the existing workouts.
        assertEquals(List.of("Upper Body Copy", "Lower Body Copy", "Core and Back Copy", "Upper Body Copy (1)"), titles(list));
        // scrolled to the imported workout
        assertTrue(shown(list).contains("Upper Body Copy (1)"));

        // from Presets, and from My workouts itself, the same
        int[] from = {R.id.preset_workouts, R.id.my_workouts};
        for (int i = 0; i < from.length; i++) {
            openWorkouts(a, from[i]);
            importer = open(Uri.fromFile(download(sent, "UpperBodyCopy.imuscle2")));
            importer.findViewById(R.id.import_button).performClick();
            backToApp(a, importer);
            assertEquals(a.getString(R.string.workout_my), text(a.getWindow().getDecorView(), R.id.nav_title));
            list = find(a.getWindow().getDecorView(), WorkoutsListFragment.class);
            // Each further import of the same file takes the next free suffix: (2) from Presets,
            // then (3) from My workouts.
            assertTrue(shown(list).contains("Upper Body Copy (" + (i + 2) + ")"));
        }
    }

    @Test
    public void importFromDeviceStorageListAndScan() throws Exception {
        // Downloads inside the storage the scan walks, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity a = startWithUser("Ann");
        saveAsOwn(a, "Upper Body");
        saveAsOwn(a, "Lower Body");
        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        File sent = share(list, "Lower Body Copy");
        download(sent, "legs.imuscle2");
        File mail = new File(Environment.getExternalStorageDirectory(), "Mail/core.imuscle2");
        mail.getParentFile().mkdirs();
        // A second file under a Mail folder, outside Downloads, which only the scan can find.
        Files.copy(share(list, "Upper Body Copy").toPath(), mail.toPath());

        // the Downloads folder is listed at once; Scan finds the file elsewhere too
        list.findViewById(R.id.import_button).performClick();
        AppLauncher.idle(500);
        ImportFileView files = find(list, ImportFileView.class);
        // Before scanning, only the Downloads folder is listed.
        assertEquals(List.of("legs.imuscle2"), fileNames(files));
        files.findViewById(R.id.scan_button).performClick();
        // The scan finishes in the background, so the test polls up to 30 times at 500 ms for its
        // result.
        for (int i = 0; i < 30 && !fileNames(files).contains("core.imuscle2"); i++) {
            AppLauncher.idle(500);
        }
        assertTrue(fileNames(files).containsAll(List.of("core.imuscle2", "legs.imuscle2")));

        // a tap on a file asks, then imports it into My workouts, scrolled to
        ListView fileList = files.findViewById(R.id.list);
        for (int i = 0; i < fileList.getAdapter().getCount(); i++) {
            // The adapter holds items other than File, so only File items are matched by name.
            if (fileList.getAdapter().getItem(i) instanceof File && ((File) fileList.getAdapter().getItem(i)).getName().equals("core.imuscle2")) {
                fileList.performItemClick(null, i, 0);
            }
        }
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.import_workout_message, "Upper Body Copy"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(2000);
        // The file browser closes once the import is confirmed.
        assertEquals(null, find(list, ImportFileView.class));
        assertEquals(List.of("Upper Body Copy", "Lower Body Copy", "Upper Body Copy (1)"), titles(list));
        assertTrue(shown(list).contains("Upper Body Copy (1)"));
    }

    @Test
    public void aFileNeedingHomePackExercisesOffersTheStoreOrAnImportWithoutThem() throws Exception {
        // shared from phones that bought the Home pack: Desk Break (Home exercises only), Home Toning (a Home one and Crunch)
        BillingClient.setPurchasedForTest(Utils.SKU_HOME_PACK);
        MainActivity a = startWithUser("Ann");
        File desk = share(buyHomePack(a, 0), "Desk Break");
        // The preference is removed before each restart, so the next run does not start from it.
        PreferenceManager.getDefaultSharedPreferences(a).edit().remove("home_pack_is_buying").commit();
        File toning = share(buyHomePack(restart(), 1), "Home Toning");
        // this phone has not bought it
        BillingClient.clearPurchasesForTest();
        PreferenceManager.getDefaultSharedPreferences(a).edit().remove("home_pack_is_buying").commit();
        a = restart();

        // only Home exercises: the store or nothing; the store shows in the app
        ImportActivity importer = open(Uri.fromFile(download(desk, "desk.imuscle2")));
        importer.findViewById(R.id.import_button).performClick();
        AlertDialog attention = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.workouts_import_no_exercises), shadowOf(attention).getMessage().toString());
        assertEquals(a.getString(R.string.store), attention.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With only Home exercises there is nothing left to import, so there is no neutral
        // import-without-them button, only Store or dismiss.
        assertFalse(attention.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        attention.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle(500);
        assertTrue(importer.isFinishing());
        backToApp(a, importer);
        // Choosing Store finishes the importer and the running app shows the store fragment.
        assertTrue(find(MainActivity.mMainFrame, StoreFragment.class) != null);

        // some Home exercises: imported without them
        importer = open(Uri.fromFile(download(toning, "toning.imuscle2")));
        importer.findViewById(R.id.import_button).performClick();
        // The neutral button imports the workout without the Home exercises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppLauncher.idle(500);
        assertTrue(importer.isFinishing());
        Workout imported = DataHelper.getInstance().getWorkouts().get(0);
        assertEquals("Home Toning", imported.name);
        // Of the Home Toning exercises only Crunch is left, since its Home exercise is dropped.
        assertEquals(List.of("Crunch"), names(imported));

        // the sender's own exercise in the place of Crunch (0010): kept with the rest
        importer = open(Uri.fromFile(download(withOwn(toning, "0010"), "own.imuscle2")));
        importer.findViewById(R.id.import_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppLauncher.idle(500);
        // The bundled exercise takes Crunch's place and is kept. The name clash with the earlier
        // import gives the " (1)" suffix.
        assertEquals(List.of("Towel Row"), names(DataHelper.getInstance().getWorkouts().stream().filter(w -> w.name.equals("Home Toning (1)")).findFirst().get()));
    }

    @Test
    public void exportThenImportGivesBackTheSameWorkoutWithTheSendersOwnExercise() throws Exception {
        MainActivity a = startWithUser("Ann");
        // the sender's own exercise, with its photo, as the exercise editor saves it
        Exercise towel = new Exercise(DatabaseHelper.getInstance(a).getWritableDatabase());
        towel.name = "Towel Row";
        towel.description = "Pull a towel round a post.";
        towel.area = "Back";
        towel.type = "Strength";
        towel.equipment = "None";
        towel.difficulty = "Easy";
        towel.imageName = "0a1b2c";
        towel.setPrimaryMuscles("Rhomboids,Trapezius");
        towel.save();
        // Both the photo and its thumbnail exist, so the export can bundle them.
        for (String photo : new String[] {"0a1b2c.png", "0a1b2c_thumb.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(Utils.getPicturesPath(), photo))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        DataHelper.getInstance().loadExercises();

        WorkoutsListFragment list = openWorkouts(a, R.id.my_workouts);
        list.findViewById(R.id.add_button).performClick();
        AppLauncher.idle(1000);
        WorkoutsEditFragment edit = find(list, WorkoutsEditFragment.class);
        ((EditText) edit.findViewById(R.id.workout_name)).setText("Home day");
        ((EditText) edit.findViewById(R.id.workout_description)).setText("Towel first");
        EditText filter = (EditText) edit.findViewById(R.id.exercises_filter).findViewById(R.id.field);
        for (String exercise : new String[] {"Towel Row", "Squat"}) {
            filter.setText(exercise);
            filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Each exercise is first filtered into sight, then dragged onto the workout's strip.
            WorkoutsJobsTest.dragToStrip(a, edit, exercise);
        }
        edit.findViewById(R.id.done_button).performClick();
        AppLauncher.idle(1000);
        // The description is taken before sharing, to compare against every re-import below.
        String sent = describe(DataHelper.getInstance().getWorkouts().get(0));
        File file = share(list, "Home day");
        // the same as another sender's app writes it: the exercise under a number of its own (the workout names
        // it), and an entry whose name leads out of the cache folder to a file of the user's
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "notes.txt");
        notes.getParentFile().mkdirs();
        Files.writeString(notes.toPath(), "mine");
        File other = fromAnotherApp(file, notes);

        // received on a phone without the workout and without the exercise: through the mail, then from Downloads
        for (int way = 0; way < 4; way++) {
            // Deleting both the workout and the custom exercise, then restarting, models a phone
            // that has neither.
            DataHelper.getInstance().getWorkouts().get(0).delete();
            DataHelper.getInstance().getExercisesIndex().get("towel row").delete();
            a = restart();
            if (way % 2 == 0) {
                open(Uri.fromFile(download(way < 2 ? file : other, "home.imuscle2"))).findViewById(R.id.import_button).performClick();
            } else {
                download(way < 2 ? file : other, "home.imuscle2");
                list = openWorkouts(a, R.id.my_workouts);
                list.findViewById(R.id.import_button).performClick();
                AppLauncher.idle(500);
                ((ListView) list.findViewById(R.id.list)).performItemClick(null, 1, 0);
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            AppLauncher.idle(500);
            // Each route rebuilds the same workout, including the own exercise's fields, even when
            // the file gives it the number "u1".
            assertEquals(sent, describe(DataHelper.getInstance().getWorkouts().get(0)));
            // The thumbnail was restored from the bundle, since the custom exercise's photos come
            // back with it.
            assertTrue(new File(Utils.getPicturesPath(), "0a1b2c_thumb.png").exists());
            // The extra entry named toward notes.txt left the user's file unchanged in every
            // round.
            assertEquals("mine", Files.readString(notes.toPath()));
        }
    }

    static File fromAnotherApp(File file, File outside) throws Exception {
        File copy = new File(file.getParentFile(), "other.imuscle2");
        // One temporary file holds each entry in turn, and REPLACE_EXISTING overwrites it every
        // time.
        File data = File.createTempFile("workout", ".data");
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Copies only the current entry, because ZipInputStream reads up to that entry's
                // end.
                Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (entry.getName().equals("workout.data")) {
                    NSDictionary root = (NSDictionary) PropertyListParser.parse(data);
                    ((NSDictionary) ((NSArray) root.get("exercises")).objectAtIndex(0)).put("number", "u1");
                    PropertyListParser.saveAsBinary(root, data);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                Files.copy(data.toPath(), out);
            }
            // The entry name is the path from the external cache folder to the outside file, so it
            // climbs out with ".." segments and holds the bytes "theirs".
            out.putNextEntry(new ZipEntry(cache.toPath().relativize(outside.toPath()).toString()));
            out.write("theirs".getBytes());
        }
        return copy;
    }

    // The file with the sender's own exercise bundled in the place of one of the workout's
    static File withOwn(File file, String replaced) throws Exception {
        File copy = new File(file.getParentFile(), "own.imuscle2");
        File data = File.createTempFile("workout", ".data");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Every entry is parsed as a property list, so the shared file must hold only such
                // entries.
                NSDictionary root = (NSDictionary) PropertyListParser.parse(data);
                NSDictionary own = new NSDictionary();
                for (String key : "name,number,description,comment,limbs,primaryMuscles,secondaryMuscles,imageName,area,type,equipment,difficulty,stretch,hasWeight".split(",")) {
                    // Only the name and the primary muscles have values; every other field of the
                    // bundled exercise is an empty string.
                    own.put(key, key.equals("name") ? "Towel Row" : key.equals("primaryMuscles") ? "Rhomboids" : "");
                }
                NSArray bundled = new NSArray(1);
                bundled.setValue(0, own);
                // The bundled list is replaced by this one exercise, so any exercises the file
                // bundled before are gone.
                root.put("exercises", bundled);
                NSArray exercises = (NSArray) ((NSDictionary) root.get("workout")).get("exercises");
                for (int i = 0; i < exercises.count(); i++) {
                    // Workout entries whose exercise equals the replaced number are pointed at the
                    // bundled exercise by its name.
                    if (((NSDictionary) exercises.objectAtIndex(i)).get("exercise").toString().equals(replaced)) {
                        ((NSDictionary) exercises.objectAtIndex(i)).put("exercise", "Towel Row");
                    }
                }
                PropertyListParser.saveAsBinary(root, data);
                out.putNextEntry(new ZipEntry(entry.getName()));
                Files.copy(data.toPath(), out);
            }
        }
        return copy;
    }

    // The store, paid through the billing stand-in, answered with this profession; then the presets
    static WorkoutsListFragment buyHomePack(MainActivity a, int profession) {
        // Opens the store's extra exercises page; with the purchase already reported, answering
        // the questions decides which presets appear.
        ProgressJobsTest.open(a, R.id.exercises_group, R.id.extra_exercises);
        ((ListView) a.findViewById(R.id.profession_list)).performItemClick(null, profession, 0);
        ((ListView) a.findViewById(R.id.interest_list)).performItemClick(null, 0, 0);
        a.findViewById(R.id.questions_done_button).performClick();
        a.findViewById(R.id.close_button).performClick();
        AppLauncher.idle(1000);
        // Returns the presets list, from which the test shares a Home workout.
        return openWorkouts(a, R.id.preset_workouts);
    }

    // A workout's name, note, exercises (with the fields of one's own) and sets
    static String describe(Workout workout) {
        StringBuilder text = new StringBuilder(workout.name + "|" + workout.note);
        for (WorkoutExercise exercise : workout.getExercises()) {
            Exercise e = exercise.exercise;
            text.append("\n").append(e.name).append("|").append(exercise.note).append("|").append(e.isUser);
            if (e.isUser) {
                // The own-exercise fields are included only for custom exercises, so a re-import
                // must rebuild them exactly.
                text.append("|").append(List.of(e.description, e.area, e.type, e.equipment, e.difficulty, e.imageName, e.getPrimaryMuscles()));
            }
            for (Set set : exercise.getSets()) {
                text.append("\n  ").append(List.of(set.orderID, set.repeats, set.weight, set.weightType, set.hasWeight, set.limbs, set.heart));
            }
        }
        return text.toString();
    }

    // The titles of the rows in sight
    static List<String> shown(WorkoutsListFragment list) {
        ListView rows = list.findViewById(R.id.workouts_list);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row counts as in sight if any part of it lies between the list's top and its
            // height.
            if (rows.getChildAt(i).getBottom() > 0 && rows.getChildAt(i).getTop() < rows.getHeight()) {
                titles.add(text(rows.getChildAt(i), R.id.workout_title));
            }
        }
        return titles;
    }

    static List<String> fileNames(ImportFileView view) {
        ListView list = view.findViewById(R.id.list);
        List<String> names = new java.util.ArrayList<>();
        // The adapter can still be null while the view loads, and then the list is empty. The
        // names are sorted so the asserts do not depend on scan order.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof File) {
                names.add(((File) list.getAdapter().getItem(i)).getName());
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    static File share(WorkoutsListFragment list, String workout) {
        row(list, workout).findViewById(R.id.send_button).performClick();
        AppLauncher.idle(600);
        list.findViewById(R.id.send_alert_send).performClick();
        Intent chooser = null;
        // The send is started on the application after background work, so this polls up to 50
        // times at 100 ms for the chooser.
        for (int i = 0; i < 50 && chooser == null; i++) {
            AppLauncher.idle(100);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        // The attachment is read back as a file path from the EXTRA_STREAM URI and must already
        // exist.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.exists());
        return file;
    }

    static File download(File file, String name) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Replacing keeps repeated downloads under one name working across loops and rounds.
        return Files.copy(file.toPath(), new File(downloads, name).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
    }

    static ImportActivity open(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        // setup() takes the activity through create, start and resume with the view intent, as
        // when Android opens the file.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
        AppLauncher.idle(500);
        return importer;
    }

    // The intent ImportActivity started reaches the running MainActivity (single task)
    static void backToApp(MainActivity a, ImportActivity importer) {
        Intent back = shadowOf(importer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Delivered as a new intent to the app that is already running, which then shows My
        // workouts; the long idle lets the list load and scroll.
        WorkoutsJobsTest.sApp.newIntent(back);
        AppLauncher.idle(3000);
    }
}
