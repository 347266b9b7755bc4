/*
 * Drives the started MainActivity under Robolectric the way a person would, tapping views by id
 * and reading back what is on screen, to check adding, editing, switching and deleting users and
 * the figures the profile panel shows. Each test calls fresh() first, may then seed rows straight
 * into the new database, and only then calls launch(), so the activity loads that data when it
 * starts. After each click, AppLauncher.idle lets the app's queued work run before anything is
 * asserted. Screens are compared as the flat list of visible texts built by texts(), so an
 * assertion depends on view order as well as content. Database counts come from rows(), and saved
 * users are read back from the database.
 */
package com.zenlevio.imuscle.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Users and profile (issue 9, jobs 2-6), through MainActivity as the app joins it; helpers shared with MenuJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {

    @Test
    public void addUserFromTheProfilePanelRefusingAnEmptyName() throws Exception {
        // Runs before launch so the activity starts on an empty database with no users.
        fresh();
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        tap(root, R.id.profile_button);
        tap(users(activity), R.id.add_user);
        View form = form(activity);

        // Save with the name field still empty must raise an alert instead of storing a user.
        tap(form, R.id.save);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enter_user_name), shadowOf(refused).getMessage().toString());
        // The alert is dismissed before the form is filled in, and the zero count that follows
        // shows nothing was written.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows("users"));

        ((EditText) form.findViewById(R.id.name)).setText("Bea");
        // A single tap switches sex, and the form text asserted below reads Female.
        tap(form, R.id.sex);
        tap(form, R.id.age);
        // Row 20 of the age list ends up as age 30 in the asserted form text.
        pick(0, 20);
        // Toggles the form's weight unit; after it the form shows kg.
        tap(form, R.id.weight_type);
        tap(form, R.id.button_weight);
        // The weight picker has a whole list (0) and a fraction list (1); rows 30 and 5 end up as
        // the 60.5 shown below.
        pick(0, 30);
        pick(1, 5);
        // The two-list picker is closed by dismissing its window before the next field is used.
        popup().dismiss();
        tap(form, R.id.height_type);
        tap(form, R.id.height);
        pick(0, 0);
        // Whole row 0 and fraction row 70 read back as 1.70 m once the height unit has been
        // toggled.
        pick(1, 70);
        popup().dismiss();
        tap(form, R.id.select_image);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Answers the image chooser the form started with a real PNG file, as a gallery would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        AppLauncher.idle(100);
        // An empty EditText adds no entry to texts(), so the typed name Bea appears here between
        // Done and the image hint.
        assertEquals("[Cancel, Done, Bea, Press to select image, Age, 30, Sex, Female, Weight, 60.5, kg, Height, 1.70, m]", texts(form).toString());
        tap(form, R.id.save);

        User bea = DataHelper.getInstance().getCurrentUser();
        assertEquals(1, rows("users"));
        assertEquals("Bea", bea.name);
        // The new user becomes current, and its database identifier is stored under the
        // current_user preference.
        assertEquals(bea.identifier.intValue(), PreferenceManager.getDefaultSharedPreferences(activity).getInt("current_user", -1));
        // Saving writes the chosen image into the pictures folder under the user's imageName.
        assertTrue(new File(Utils.getPicturesPath(), bea.imageName).isFile());
        // BMI is 60.5 kg / (1.70 m)² = 60.5 / 2.89 ≈ 20.93, which displays as 20.9.
        assertEquals("[Bea, Weight: , 60.5, Body fat, N/A, BMI: , 20.9, Info, Edit Profile, Add User]", texts(users(activity)).toString());
    }

    // The unit toggles of a new user's form convert its values (rule of the edit screen) but save nothing
    // and leave the current user's body tracker alone; they save at once only for an existing user.
    @Test
    public void newUserFormConvertsUnitsWithoutSavingOrTouchingTheBodyTracker() throws Exception {
        // Ann is stored in kg and cm, so her body tracker shows 80.0 before the new-user form is
        // opened.
        seed(fresh(), "Ann", true, 80f, "K", 180f, "C");
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        menu(root, R.id.progress_group, R.id.body_tracker);
        TextView trackerWeight = root.findViewById(R.id.weight_button);
        assertEquals("80.0", trackerWeight.getText().toString());

        tap(root, R.id.profile_button);
        tap(users(activity), R.id.add_user);
        View form = form(activity);
        tap(form, R.id.weight_type);
        tap(form, R.id.height_type);
        // With the name empty, entries 8 to 12 are the weight value and unit and the height label,
        // value and unit; the form's starting values become 59.0 kg and 1.68 m after one toggle of
        // each.
        assertEquals("[59.0, kg, Height, 1.68, m]", texts(form).subList(8, 13).toString());
        tap(form, R.id.weight_type);
        tap(form, R.id.height_type);
        // A second toggle of each unit gives back 130.0 lb and 5' 6".
        assertEquals("[130.0, lb, Height, 5' 6\", ft]", texts(form).subList(8, 13).toString());
        tap(form, R.id.cancel);

        assertEquals(1, rows("users"));
        // The user count and the tracker's weight are the same as before the form was opened.
        assertEquals("80.0", trackerWeight.getText().toString());
    }

    @Test
    public void editUserSwitchingUnitsKeepsTheBmi() throws Exception {
        // Bea is stored as 130 lb and 66 in; BMI = (130 / 2.2046 kg) / (1.6764 m)² ≈ 58.97 / 2.810
        // ≈ 20.98, which shows as 21.0.
        User bea = seed(fresh(), "Bea", false, 130f, "P", 66f, "F");
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        tap(root, R.id.profile_button);
        assertEquals("[Bea, Weight: , 130.0, Body fat, N/A, BMI: , 21.0]", texts(users(activity)).subList(0, 7).toString());
        tap(users(activity), R.id.edit_profile);
        View form = form(activity);
        // For an existing user these toggles save at once, so the database read below holds the
        // converted values even though the name change is saved afterwards.
        tap(form, R.id.weight_type);
        tap(form, R.id.height_type);
        ((EditText) form.findViewById(R.id.name)).setText("Beatrice");
        tap(form, R.id.save);

        // The weight now shows in kg, and the BMI is still 21.0 because only the units changed.
        assertEquals("[Beatrice, Weight: , 59.0, Body fat, N/A, BMI: , 21.0]", texts(users(activity)).subList(0, 7).toString());
        User saved = new User(DatabaseHelper.getInstance(activity).getReadableDatabase(), bea.identifier);
        assertEquals("K", saved.weightType);
        // 130 / 2.2046 ≈ 58.967 kg, and 66 in × 2.54 = 167.64 cm on the next check.
        assertEquals(58.967, saved.weight, 0.001);
        assertEquals("C", saved.heightType);
        assertEquals(167.64, saved.height, 0.01);
    }

    @Test
    public void switchingUsersShowsTheChosenUsersWorkoutsAndFavourites() throws Exception {
        SQLiteDatabase db = fresh();
        User ann = seed(db, "Ann", true, 80f, "K", 180f, "C");
        seed(db, "Bea", false, 130f, "P", 66f, "F");
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        View content = activity.findViewById(R.id.content_frame);
        // Ann, seeded first, is the current user when the app starts.
        assertEquals(ann.name, DataHelper.getInstance().getCurrentUser().name);
        menu(root, R.id.workouts_group, R.id.my_workouts);
        assertEquals("[Import, Edit, Add, Favorite, Ann workout]", texts(content).subList(0, 5).toString());

        tap(root, R.id.profile_button);
        tap(users(activity), R.id.switch_user);
        ((ViewGroup) users(activity).findViewById(R.id.users_list)).getChildAt(0).performClick();
        AppLauncher.idle(1500);
        assertEquals("Bea", texts(users(activity)).get(0));
        // The workouts list that was already open reloads for the new user without being opened
        // again.
        assertEquals("[Import, Edit, Add, Favorite, Bea workout]", texts(content).subList(0, 5).toString());
        tap(root, R.id.profile_button);
        menu(root, R.id.exercises_group, R.id.fav_exercises);
        // Favourites now come from Bea's favourite row.
        assertEquals("[Filter - Off, Clear, Bench Press]", texts(content).toString());
    }

    @Test
    public void deletingTheLastUserBringsBackTheNoUserState() throws Exception {
        SQLiteDatabase db = fresh();
        seed(db, "Ann", true, 80f, "K", 180f, "C");
        seed(db, "Bea", false, 130f, "P", 66f, "F");
        MainActivity activity = launch(false, false).get();
        View root = activity.getWindow().getDecorView();
        menu(root, R.id.exercises_group, R.id.fav_exercises);
        tap(root, R.id.profile_button);

        deleteCurrentUser(activity, "Delete Ann?");
        assertEquals("Bea", DataHelper.getInstance().getCurrentUser().name);
        // The open favourites screen follows the switch to Bea that the delete caused.
        assertEquals("[Filter - Off, Clear, Bench Press]", texts(activity.findViewById(R.id.content_frame)).toString());
        deleteCurrentUser(activity, "Delete Bea?");

        assertNull(DataHelper.getInstance().getCurrentUser());
        // None of the counts can be negative, so a zero sum means each table (users, workouts and
        // stats_body) is empty.
        assertEquals(0, rows("users") + rows("workouts") + rows("stats_body"));
        // With no user, the panel shows placeholder text and zero figures.
        assertEquals("[User Name, Weight: , 0.0, Body fat, N/A, BMI: , 0.0, Info, Edit Profile, Add User]", texts(users(activity)).toString());
        assertFalse(users(activity).findViewById(R.id.edit_profile).isEnabled());
        assertTrue(activity.findViewById(R.id.plus).isShown());
    }

    @Test
    public void profileShowsWeightBodyFatBmiAndTheBmiHint() throws Exception {
        SQLiteDatabase db = fresh();
        User ann = seed(db, "Ann", true, 80f, "K", 180f, "C");
        // One body measurement with only a waist value, which is enough for the body fat figure
        // shown below.
        measure(db, ann, 80f, "K", 34f, 0f, 0f, 0f);
        MainActivity activity = launch(false, false).get();
        tap(activity.getWindow().getDecorView(), R.id.profile_button);
        // BMI is 80 / 1.8² = 80 / 3.24 ≈ 24.69, which shows as 24.7.
        assertEquals("[Ann, Weight: , 80.0, Body fat, 18%, BMI: , 24.7]", texts(users(activity)).subList(0, 7).toString());

        users(activity).findViewById(R.id.hint_button).performClick();
        ViewGroup mainFrame = activity.findViewById(R.id.main_frame);
        // The hint popup is added as the last child of main_frame.
        View popup = mainFrame.getChildAt(mainFrame.getChildCount() - 1);
        TextView hint = (TextView) ((ViewGroup) popup.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals(activity.getString(R.string.bmi_hint), hint.getText().toString());
        // dismissed by a tap before the looper runs: PopupView lays itself out again on every layout pass
        popup.performClick();
        AppLauncher.idle(600);
        // indexOf returns -1 once the popup has been removed from main_frame.
        assertEquals(-1, mainFrame.indexOfChild(popup));
    }

    // Body fat (YMCA formulas, in pounds, clamped to 0-90; 0 shows N/A) and BMI (kg / m²) whatever the units.
    @Test
    public void bodyFatAndBmiFormulasAsTheProfileShowsThem() throws Exception {
        SQLiteDatabase db = fresh();
        // Each seed call returns the user that measure() then gives one body record; A is female
        // and in lb and in.
        measure(db, seed(db, "A female", false, 130f, "P", 66f, "F"), 130f, "P", 28f, 36f, 6f, 10f);
        measure(db, seed(db, "B big waist", true, 80f, "K", 180f, "C"), 80f, "K", 100f, 0f, 0f, 0f);
        measure(db, seed(db, "C lean", true, 80f, "K", 180f, "C"), 80f, "K", 20f, 0f, 0f, 0f);
        measure(db, seed(db, "D no arms", false, 60f, "K", 170f, "C"), 60f, "K", 28f, 36f, 0f, 10f);
        MainActivity activity = launch(false, false).get();
        tap(activity.getWindow().getDecorView(), R.id.profile_button);
        List<String> shown = new ArrayList<String>();
        // Each pass records the profile of the current user and then switches to the named user;
        // null on the last pass only opens the list, with no switch.
        for (String next : new String[] {"B big waist", "C lean", "D no arms", null}) {
            List<String> profile = texts(users(activity));
            // Entries 0, 4 and 6 of the profile texts are the name, the body fat and the BMI.
            shown.add(profile.get(0) + " " + profile.get(4) + " " + profile.get(6));
            tap(users(activity), R.id.switch_user);
            ViewGroup list = users(activity).findViewById(R.id.users_list);
            for (int i = 0; next != null && i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i)).getText().toString().equals(next)) {
                    list.getChildAt(i).performClick();
                    AppLauncher.idle(1500);
                }
            }
        }
        // As this assertion expects, the first seeded user is current at launch; D's BMI is 60 /
        // 1.7² ≈ 20.76, shown as 20.8.
        assertEquals("[A female 25% 21.0, B big waist 90% 24.7, C lean N/A 24.7, D no arms N/A 20.8]", shown.toString());
    }

    // An editor closed and replaced by the next one leaves the weight events; the open one follows them (issue 24, find 23)
    @Test
    public void aReplacedEditorLeavesTheWeightEvents() throws Exception {
        seed(fresh(), "Ann", true, 80f, "K", 180f, "C");
        MainActivity activity = launch(false, false).get();
        tap(activity.getWindow().getDecorView(), R.id.profile_button);
        tap(users(activity), R.id.edit_profile);
        // Keeps the weight-unit label of the first editor, which is then cancelled and replaced by
        // a new editor.
        TextView closed = form(activity).findViewById(R.id.weight_type);
        tap(form(activity), R.id.cancel);
        tap(users(activity), R.id.edit_profile);

        // The unit is changed on the user object directly and the event is posted by hand, so only
        // the event can update the labels.
        DataHelper.getInstance().getCurrentUser().toogleWeightType();
        EventService.getInstance().post("WeightDidChanged", null);
        assertEquals("lb", ((TextView) form(activity).findViewById(R.id.weight_type)).getText().toString());
        // The cancelled editor's label still reads kg after the event.
        assertEquals("kg", closed.getText().toString());
    }

    // --- helpers shared by the job tests ---

    // Robolectric keeps the app's singletons between tests: a fresh database, data and event bus for each launch
    static SQLiteDatabase fresh() throws Exception {
        // The old helper is closed before its instance is dropped, so the next getInstance builds
        // a new helper and a new database.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        singleton(DatabaseHelper.class, null);
        // Private constructors are called through reflection so each singleton starts with no
        // state left from an earlier test.
        singleton(DataHelper.class, create(DataHelper.class));
        singleton(EventService.class, create(EventService.class));
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    // firstRun: the tour and hint prefs are left as they are (a new install has none), else both are off
    static ActivityController<MainActivity> launch(boolean firstRun, boolean rate) throws Exception {
        // These preferences are written before AppLauncher.launch, so the activity reads them as
        // it starts.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (!firstRun) {
            editor.putBoolean("show_tour", false).putBoolean("first_run", false);
        }
        // The rate prompt counts as already shown unless rate is true.
        editor.putBoolean("rate_alert_shown", !rate).commit();
        ActivityController<MainActivity> controller = AppLauncher.launch(true);
        AppLauncher.idle(1000);
        return controller;
    }

    /**
     * save() gives the user its identifier, which the workout and the favourite row then use, so
     * it must run before them.
     */
    static User seed(SQLiteDatabase db, String name, boolean male, float weight, String weightType, float height, String heightType) {
        User user = new User(db);
        user.name = name;
        user.isMale = male;
        user.weight = weight;
        user.weightType = weightType;
        user.height = height;
        user.heightType = heightType;
        user.save();
        Workout workout = new Workout(db);
        workout.userID = user.identifier;
        workout.name = name + " workout";
        workout.isUser = true;
        workout.save();
        // Adds one favourite exercise whose id depends on male, without going through a model
        // class.
        db.execSQL("INSERT INTO exercises_favourites (user_id, exercise_id) VALUES (" + user.identifier + ", '" + (male ? "0001" : "0003") + "')");
        return user;
    }

    static void tap(View root, int id) {
        // Throws a NullPointerException if no view with this id is in the tree.
        root.findViewById(id).performClick();
        AppLauncher.idle(1500);
    }

    // Opens the menu and taps a group (0: the open one) and one of its items
    static void menu(View root, int group, int item) {
        tap(root, R.id.menu_button);
        // Group 0 means the wanted group is already open, so only the item is tapped.
        if (group != 0) {
            tap(root, group);
            // Gives the group extra idle time to open on top of what tap already allows.
            AppLauncher.idle(1500);
        }
        tap(root, item);
    }

    /**
     * Collects texts depth-first in view order. EditTexts count as TextViews, and empty texts are
     * skipped.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A view that is not shown is left out together with all of its children.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static View users(MainActivity activity) {
        // The user panel is the first child of right_frame.
        return ((ViewGroup) activity.findViewById(R.id.right_frame)).getChildAt(0);
    }

    static int rows(String table) {
        // The table name goes straight into the SQL, so only fixed table names are passed.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private static View form(MainActivity activity) {
        // The add or edit form sits inside the user panel as the first child of edit_frame.
        return ((ViewGroup) users(activity).findViewById(R.id.edit_frame)).getChildAt(0);
    }

    private static void measure(SQLiteDatabase db, User user, float weight, String weightType, float waist, float hip, float lowerArm, float upperArm) {
        BodyStats stats = new BodyStats(db);
        stats.userID = user.identifier;
        stats.weight = weight;
        stats.weightType = weightType;
        stats.waist = waist;
        stats.hip = hip;
        stats.lowerArm = lowerArm;
        stats.upperArm = upperArm;
        stats.save();
    }

    private static void deleteCurrentUser(MainActivity activity, String question) {
        // Opens the current user's edit form, where the delete button is.
        tap(users(activity), R.id.edit_profile);
        tap(form(activity), R.id.delete_user);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title names the user about to be deleted.
        assertEquals(question, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits longer than a plain tap, so the delete and the change of user have finished before
        // anything is asserted.
        AppLauncher.idle(3000);
    }

    private static PopupWindow popup() {
        // The newest popup window the application opened, which is the picker the last tap showed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // Taps a row of the open drop-down list (a DoubleListView's whole or fraction list)
    private static void pick(int list, int row) {
        View content = popup().getContentView();
        // A single list is the popup's whole content view; with two lists, the index picks the
        // child list.
        ListView listView = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(list));
        // The row number is passed as both position and id; the row's own view is not needed.
        listView.performItemClick(null, row, row);
        AppLauncher.idle(300);
    }

    private static File picture() throws Exception {
        // A plain 40×40 PNG is enough for the image pick to end in a file being saved.
        File file = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void singleton(Class<?> type, Object instance) throws Exception {
        // Each app singleton holds its instance in a static field named mInstance, which this sets
        // by reflection.
        Field field = type.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, instance);
    }

    private static Object create(Class<?> type) throws Exception {
        // getDeclaredConstructor also finds a private no-argument constructor, and setAccessible
        // lets it be called.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
