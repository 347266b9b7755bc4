/*
 * Robolectric tests that start the app past its tour and first-run hint, then drive the 3D muscle
 * model. They cover peeling layers with plus and minus, the hint popup, picking a muscle from the
 * index, the muscle popup's exercise tiles and details, taps on the model, and the model loading
 * error. Model state is read by reflection: groups() takes the renderer's private wolModel and
 * flattens every object's groups, and hidden() and selected() are derived from that list. Each tap
 * helper idles the looper afterwards, so delayed UI work finishes before assertions. The
 * package-visible helpers can be reused by other test classes.
 */
package com.zenlevio.imuscle.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.AppLauncher;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.fragments.ExercisesDetailsFragment;
import com.zenlevio.imuscle.fragments.MusclePopupFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.MusclesIndexView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.wolengine.WOLClasses.RenderScene;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGLSurfaceView;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGroup;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLModel;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The muscle model jobs (issue 10, jobs 1-2) run from the started app, and the name matching they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {

    @Test
    public void modelLoadsPeelsLayersAndShowsTheHint() throws Exception {
        MainActivity a = start();
        // The loaded data holds 17 muscle names.
        assertEquals(17, DataHelper.getInstance().getMuscles().size());
        View plus = a.findViewById(R.id.plus);
        View minus = a.findViewById(R.id.minus);
        // All layers show at start, so there is nothing for plus to restore.
        assertFalse(plus.isEnabled());

        // The first minus hides the outer layer's four groups, listed in model order. The second
        // minus hides a deeper layer, including Rhomboids, and disables minus. Two plus taps then
        // show every group again and disable plus.
        tap(minus);
        assertEquals(List.of("Trapezius", "Pectoralis Major", "Latissimus Dorsi", "Gluteus Maximus"), hidden(a));
        tap(minus);
        assertTrue(hidden(a).contains("Rhomboids"));
        assertFalse(minus.isEnabled());
        tap(plus);
        tap(plus);
        assertTrue(hidden(a).isEmpty());
        assertFalse(plus.isEnabled());

        tap(a.findViewById(R.id.hint));
        // The hint popup is added to MainActivity's static main frame, so it is searched there; a
        // tap on it removes it.
        PopupView hint = find(MainActivity.mMainFrame, PopupView.class);
        assertTrue(texts(hint).contains("Working with Muscles"));
        tap(hint);
        assertNull(find(MainActivity.mMainFrame, PopupView.class));
    }

    // The hint left open closes when the list opens, and stops following the window's layout
    @Test
    public void theHintLeftOpenClosesWithTheListAndLetsTheLayoutGo() throws Exception {
        MainActivity a = start();
        tap(a.findViewById(R.id.hint));
        PopupView hint = find(MainActivity.mMainFrame, PopupView.class);
        tapText(a, "By List");
        assertNull(find(MainActivity.mMainFrame, PopupView.class));
        // The observer's internal listener array keeps its registered listeners in mData. The
        // hint's own onGlobalLayoutListener must no longer be among them once opening the list has
        // closed the hint.
        Object listeners = ReflectionHelpers.getField(MainActivity.mMainFrame.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        assertFalse(((List<?>) ReflectionHelpers.getField(listeners, "mData")).contains(ReflectionHelpers.getField(hint, "onGlobalLayoutListener")));
    }

    @Test
    public void pickFromTheIndexShowsItsExercisesThenDetailsBackHomeAndTap() throws Exception {
        MainActivity a = start();
        tapText(a, "By List");
        MusclesIndexView index = find(a.getWindow().getDecorView(), MusclesIndexView.class);
        EditText search = (EditText) index.findViewById(R.id.field);
        // The search filters the index, with section letters as rows. For "del" the shown texts
        // are the header "A", "Anterior Deltoid", the header "L", then "Lateral Deltoid". Each
        // idle of 300 ms lets the filter apply.
        search.setText("del");
        AppLauncher.idle(300);
        assertEquals(List.of("A", "Anterior Deltoid", "L", "Lateral Deltoid"), texts(index.findViewById(R.id.list)));
        search.setText("ham");
        AppLauncher.idle(300);
        tapText(a, "Hamstrings");
        // 2000 ms lets the model select the muscle and the popup open before checking.
        AppLauncher.idle(2000);

        MusclePopupFragment popup = find(a.getWindow().getDecorView(), MusclePopupFragment.class);
        assertTrue(popup.isShown());
        assertEquals("Hamstrings", selected(a));
        assertEquals("Exercises for Hamstrings", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        // The primary tiles show Kettlebell Swing, the secondary button shows Squat, and stretches
        // shows Hamstring Stretch. Secondary is then tapped again so that the Squat tile is on
        // screen to open.
        assertEquals(List.of("Kettlebell Swing"), tiles(popup));
        tap(popup.findViewById(R.id.secondary_button));
        assertEquals(List.of("Squat"), tiles(popup));
        tap(popup.findViewById(R.id.stretches_button));
        assertEquals(List.of("Hamstring Stretch"), tiles(popup));

        tap(popup.findViewById(R.id.secondary_button));
        tapText(a, "Squat");
        AppLauncher.idle(1000);
        ExercisesDetailsFragment details = find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class);
        assertEquals("Squat", ((TextView) a.findViewById(R.id.nav_title)).getText().toString());
        // The details list Squat's muscles in adapter order, Hamstrings first. Back removes the
        // details and leaves the popup shown.
        assertEquals(List.of("Hamstrings", "Erector Spinae"), items(details.findViewById(R.id.muscles_list)));
        tap(details.findViewById(R.id.back_button));
        AppLauncher.idle(1000);
        assertNull(find(a.getWindow().getDecorView(), ExercisesDetailsFragment.class));
        assertTrue(popup.isShown());

        // a tap on the model picks the group whose colour is under the pointer; with no GPU the pixels read
        // are black, the background's colour: no muscle is picked and the popup closes
        WOLGLSurfaceView model = find(a.getWindow().getDecorView(), WOLGLSurfaceView.class);
        // A down and an up at the same point (100, 200), 50 ms apart, make one tap.
        long t = SystemClock.uptimeMillis();
        model.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        model.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        AppLauncher.idle(1000);
        assertFalse(popup.isShown());
        assertNull(selected(a));

        // Picking Hamstrings again reopens the popup; Home then closes it and clears the
        // selection.
        tapText(a, "By List");
        tapText(a, "Hamstrings");
        AppLauncher.idle(2000);
        assertTrue(popup.isShown());
        tap(a.findViewById(R.id.home));
        assertFalse(popup.isShown());
        assertNull(selected(a));
    }

    @Test
    public void muscleNamesMatchTheModelTheExercisesAndTheLayers() throws Exception {
        MainActivity a = start();
        // every model group is named by at least one exercise, so none is ignored and all are in the index
        for (String muscle : DataHelper.getInstance().getMuscles()) {
            assertFalse(muscle, DataHelper.getInstance().getIgnoredMuscles().contains(muscle));
        }
        // the popup matches the model's name, side dropped, to the exercises' muscles, ignoring case
        MusclePopupFragment popup = new MusclePopupFragment(a);
        // clearMuscleName drops the side suffix, and the lower-case "hamstrings" still yields
        // Kettlebell Swing.
        popup.setMuscle(Utils.clearMuscleName("hamstrings (Left)"));
        assertEquals(List.of("Kettlebell Swing"), tiles(popup));

        // a muscle under the outer layers peels the model down to its layer, and back up for an outer one
        tapText(a, "By List");
        ((EditText) a.findViewById(R.id.field)).setText("erector");
        AppLauncher.idle(300);
        tapText(a, "Erector Spinae");
        AppLauncher.idle(2000);
        assertEquals("Erector Spinae", selected(a));
        // Erector Spinae lies under both Trapezius and Rhomboids. Picking it hides both and
        // disables minus, the deepest state. Picking Rhomboids afterwards goes back to exactly the
        // outer four hidden, with plus enabled.
        assertTrue(hidden(a).containsAll(List.of("Trapezius", "Rhomboids")));
        assertFalse(a.findViewById(R.id.minus).isEnabled());
        tapText(a, "By List");
        ((EditText) a.findViewById(R.id.field)).setText("rhomb");
        AppLauncher.idle(300);
        tapText(a, "Rhomboids");
        AppLauncher.idle(2000);
        assertEquals(List.of("Trapezius", "Pectoralis Major", "Latissimus Dorsi", "Gluteus Maximus"), hidden(a));
        assertTrue(a.findViewById(R.id.plus).isEnabled());
    }

    // The model files can't be written out of the data pack (a file stands where their folder goes): the
    // loading error shows instead of an empty model
    @Test
    public void aModelThatCannotBeExtractedShowsTheLoadingError() throws Exception {
        // An empty file is created at the folder's path, with its parents made first; assertTrue
        // fails the test if the file already existed, so the blocked extraction is certain.
        File folder = new File(Utils.getContentPath(RuntimeEnvironment.getApplication()), "3d4m");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        MainActivity a = start();
        assertEquals(a.getString(R.string.model_loading_error), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Starts the app as AppLauncher does, past the tour and the first-run hint, as a new process: the app's
    // singletons start afresh. The media player plays the pack's placeholder videos as a device's decoder would.
    static MainActivity start() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay. The preferences
        // are committed synchronously so the tour and first-run hint are off before launch.
        UsersJobsTest.fresh();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_tour", false).putBoolean("first_run", false).commit();
        MainActivity activity = AppLauncher.launch(true).get();
        AppLauncher.idle(1500);
        return activity;
    }

    static void tap(View view) {
        view.performClick();
        // Each click is followed by 1200 ms of idle time.
        AppLauncher.idle(1200);
    }

    // Taps the shown text as a user does: its clickable parent, or its row in a list; menu groups open in 2 s.
    static void tapText(MainActivity a, String text) {
        // The search is depth-first over shown TextViews, and a missing text fails at once with
        // its name.
        View view = text(a.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text);
        }
        // The climb stops at the first clickable ancestor, or at a row that is a direct child of
        // an AdapterView. A row that is not clickable is then chosen by an item click with its
        // position and id.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // A LinearLayout target is taken as a menu group and given 2500 ms; anything else gets
        // 1200 ms.
        AppLauncher.idle(view instanceof LinearLayout ? 2500 : 1200);
    }

    // Picks a label in the drop-down list the app has just shown
    static void pick(String label) {
        // The latest popup window's content must be a ListView. Items are compared by
        // String.valueOf and clicked with a null view and id equal to the position; a label not
        // found fails the test.
        PopupWindow window = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) window.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                AppLauncher.idle(800);
                return;
            }
        }
        throw new AssertionError("not in the list: " + label);
    }

    static View text(View view, String text) {
        // contentEquals compares any CharSequence, styled text included. The search is pre-order,
        // so the first shown match wins; null when none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks every ancestor, so text inside a hidden parent is skipped, while the
        // loop still walks all children in pre-order.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static List<String> items(AdapterView<?> list) {
        List<String> items = new ArrayList<>();
        // Values come from the adapter rather than from views, so rows not laid out still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the first match in pre-order is
        // returned; null if none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> tiles(MusclePopupFragment popup) {
        List<String> names = new ArrayList<>();
        ViewGroup list = popup.findViewById(R.id.muscle_exercises_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the tile list is cast to ExerciseView, and its exercise name is read.
            names.add(((ExerciseView) list.getChildAt(i)).getExercise().name);
        }
        return names;
    }

    private static List<WOLGroup> groups(MainActivity a) throws Exception {
        // wolModel is private in RenderScene, read from the GL view's renderer. Groups are
        // gathered object by object in index order, and that is the order the hidden lists compare
        // against.
        Field field = RenderScene.class.getDeclaredField("wolModel");
        field.setAccessible(true);
        WOLModel model = (WOLModel) field.get(find(a.getWindow().getDecorView(), WOLGLSurfaceView.class).getRenderer());
        List<WOLGroup> groups = new ArrayList<>();
        for (WOLObject object : model.objects) {
            for (int i = 0; i < object.getGroups().count(); i++) {
                groups.add((WOLGroup) object.getGroups().objectAtIndex(i));
            }
        }
        return groups;
    }

    private static List<String> hidden(MainActivity a) throws Exception {
        List<String> names = new ArrayList<>();
        for (WOLGroup group : groups(a)) {
            // A group that is not drawable counts as peeled away.
            if (!group.isDrawable()) {
                names.add(group.name);
            }
        }
        return names;
    }

    private static String selected(MainActivity a) throws Exception {
        for (WOLGroup group : groups(a)) {
            // The first group flagged as selected is returned, or null when none is.
            if (group.isSelected) {
                return group.name;
            }
        }
        return null;
    }
}
