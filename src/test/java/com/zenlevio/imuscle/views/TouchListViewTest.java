/*
 * Drives a TouchListView with made-up touch events over four saved workouts, checking that a drag
 * in edit mode reorders both the adapter's list and DataHelper's list, while the listener reports
 * the start and the finish. setUp resets the DatabaseHelper singleton, creates and opens the
 * database, loads DataHelper, then saves a user and workouts A to D whose orderID equals their
 * index. Only after that does it wire the drop to WorkoutsAdapter.moveItem, set the adapter and
 * lay the list out. The tall screen qualifier gives centre() room to find each row by its child
 * index.
 */
package com.zenlevio.imuscle.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenlevio.imuscle.adapters.WorkoutsAdapter;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reordering the workouts list by dragging a row, joined to WorkoutsAdapter as WorkoutsListFragment joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h900dp")
public class TouchListViewTest {
    private TouchListView mList;
    private ArrayList<Workout> mWorkouts;
    /**
     * Gets "started <position>" when a drag begins and "finished" when it ends, in that order.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Clearing the static mInstance makes getInstance build a new helper for this test's
        // activity instead of reusing one left from an earlier test.
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper database = DatabaseHelper.getInstance(activity);
        database.createDataBase();
        database.openDataBase();
        DataHelper data = DataHelper.getInstance();
        data.setContext(activity);
        data.setDatabase(database);
        data.loadData(false);
        SQLiteDatabase db = database.getWritableDatabase();

        User user = new User(db);
        user.name = "Ann";
        user.save();
        for (String name : new String[] {"A", "B", "C", "D"}) {
            Workout workout = new Workout(db);
            workout.name = name;
            workout.userID = user.identifier;
            // The list size before adding gives orderIDs 0, 1, 2 and 3 for A, B, C and D.
            workout.orderID = data.getWorkouts().size();
            workout.save();
            data.getWorkouts().add(workout);
        }
        data.setCurrentUser(user);
        // The adapter gets a copy, so DataHelper's list is a separate list; the assertions expect
        // a drop to reorder both of them.
        mWorkouts = new ArrayList<Workout>(data.getWorkouts());

        // as WorkoutsListFragment: the drop moves the workout in the adapter
        mList = new TouchListView(activity, null);
        mList.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                ((WorkoutsAdapter)mList.getAdapter()).moveItem(from, to);
            }
        });
        mList.setTouchListViewListener(new TouchListView.TouchListViewListener() {
            @Override
            public void onDragStarted(View view) {
                mEvents.add("started " + mList.getPositionForView(view));
            }

            @Override
            public void onDragFinished(View view) {
                mEvents.add("finished");
            }
        });
        mList.setAdapter(new WorkoutsAdapter(activity, mWorkouts));
        activity.setContentView(mList);
        // Running the pending layout gives the rows their positions before centre() reads them.
        ShadowLooper.idleMainLooper();
    }

    /** A finger down on the first row, moving through the others' centres and lifted on the last. */
    private void drag(int... rows) {
        // Every event uses the horizontal middle of the list, so only y changes.
        int x = mList.getWidth() / 2;
        long down = SystemClock.uptimeMillis();
        float y = centre(rows[0]);
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        long time = down;
        for (int i = 1; i < rows.length; i++) {
            float toY = centre(rows[i]);
            // Four moves per hop, 50 ms apart. For example, from a centre at 30 to one at 90 the
            // finger passes 45, 60, 75 and 90, never jumping a whole row at once.
            for (int step = 1; step <= 4; step++) {
                time += 50;
                mList.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 4, 0));
            }
            y = toY;
        }
        // The finger lifts at the last centre 50 ms after the last move; idling then runs whatever
        // the drop posted to the main looper before the assertions read the lists.
        mList.dispatchTouchEvent(MotionEvent.obtain(down, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private float centre(int row) {
        // Uses the child index as the adapter position, which holds while the list stays scrolled
        // to its top.
        View view = mList.getChildAt(row);
        return view.getTop() + view.getHeight() / 2f;
    }

    private List<String> names(List<Workout> workouts) {
        List<String> names = new ArrayList<String>();
        for (Workout workout : workouts) {
            names.add(workout.name);
        }
        return names;
    }

    @Test
    public void dragInEditModeMovesTheWorkoutAndSavesTheOrder() {
        // A drag only starts in edit mode (see the second test).
        mList.setEditMode(true);

        // Moving A from row 0 to row 2 takes it out and inserts it at index 2: B, C, A, D.
        drag(0, 2);
        assertEquals(Arrays.asList("started 0", "finished"), mEvents);
        assertEquals(Arrays.asList("B", "C", "A", "D"), names(mWorkouts));
        assertEquals(Arrays.asList("B", "C", "A", "D"), names(DataHelper.getInstance().getWorkouts()));

        // In B, C, A, D, moving D from row 3 to row 1 gives B, D, C, A.
        drag(3, 1);
        assertEquals(Arrays.asList("B", "D", "C", "A"), names(DataHelper.getInstance().getWorkouts()));
    }

    @Test
    public void dragOutsideEditModeOrBackToItsOwnRowMovesNothing() {
        // Outside edit mode the same gesture starts no drag, and the listener hears nothing.
        drag(0, 2);
        assertEquals(Arrays.asList(), mEvents);

        mList.setEditMode(true);
        // Going out to row 3 and back to row 1 still starts and finishes a drag, but the drop
        // lands on its own row, so the order stays A, B, C, D.
        drag(1, 3, 1);
        assertEquals(Arrays.asList("started 1", "finished"), mEvents);
        assertEquals(Arrays.asList("A", "B", "C", "D"), names(DataHelper.getInstance().getWorkouts()));
    }
}
