/*
 * Lets the user correct recorded sets by narrowing a selection step by step: a workout, then a
 * calendar day with completed sets, then an attempt on that day, then an exercise. The sets for
 * that exercise and attempt are shown in an editable list. Choosing a workout runs through
 * updateActiveDates, selectDate and updateAttempts down to selectAttempt and updateSets. It then
 * rebuilds the exercise strip and selects its first entry, which calls updateSets again. Every
 * lookup is a raw query on the stats table filtered by the current user, and the selection fields
 * are the shared state each query reads.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.SetsEditAdapter;
import com.zenlevio.imuscle.data.Attempt;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.AnimationsLoader;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.CalendarView;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProgressEditFragment extends LinearLayout
{
    /**
     * Day chosen in the calendar; createExercisesView does nothing while it is still null.
     */
    private Date                     mSelectedDate;
    /**
     * Moments of completed sets, one per local calendar day, in ascending order, so the last entry
     * is the latest day; the calendar uses them to mark days.
     */
    private ArrayList<Date>          mActiveDates;
    /**
     * Current workout, attempt and exercise; updateSets needs both the attempt and the exercise
     * set, else it shows the hint frame instead of the list.
     */
    private Workout                  mSelectedWorkout;
    private Attempt                  mSelectedAttempt;
    private WorkoutExercise          mSelectedExercise;
    private Context                  mContext;
    private AnimationsLoader         mAnimationLoader;
    private FrameLayout              mMainFrame;
    private FrameLayout              mHintFrame;
    private View                     mView;
    private Button                   mWorkoutButton;
    private Button                   mAttemptButton;
    private Button                   mCalendarButton;
    private LinearLayout             mExercisesView;
    private ListView                 mSetsView;
    /**
     * One popup shared by the workout and attempt pickers; each click swaps its content and sizes
     * it to the pressed button.
     */
    private PopupWindow              popupWindow;
    private CalendarView             mCalendarView;
    /**
     * Built by update() and updateAttempts(), so these stay null until those have run; the picker
     * buttons rely on that having happened.
     */
    private ValuesListView           mWorkoutListView;
    private ValuesListView           mAttemptListView;
    private PopupView                mPopupView;
    /**
     * Exercises found for the selected workout and day, in the same order as the cards in
     * mExercisesView; each card is tagged with its entry.
     */
    private ArrayList<WorkoutExercise> mExercises;
    /**
     * Both commands are subscribed only while the view is attached; mRotateCommand exists only on
     * tablets.
     */
    private EventService.Command     mUserChangedCommand;
    private EventService.Command     mRotateCommand;

    public ProgressEditFragment(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        mAnimationLoader = new AnimationsLoader(mContext);
        mExercises = new ArrayList<>();

        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress_workout_edit, this);

        mActiveDates = new ArrayList<>();
        popupWindow = new PopupWindow(mContext);
        popupWindow.setFocusable(true);
        // The 120 width is only a starting value; each picker click sets the width to the pressed
        // button's width.
        popupWindow.setWidth(120);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // A horizontal row built here and made the only child of the layout's scroll view,
        // replacing anything placed there, so createExercisesView can fill it.
        mExercisesView = new LinearLayout(mContext);
        mExercisesView.setOrientation(LinearLayout.HORIZONTAL);
        mExercisesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) mView.findViewById(R.id.workout_exercises);
        horizontalScrollView.removeAllViews();
        horizontalScrollView.addView(mExercisesView);

        mSetsView = (ListView) mView.findViewById(R.id.sets_list);
        mSetsView.setDividerHeight(0);

        mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
        mHintFrame = (FrameLayout) mView.findViewById(R.id.hint_frame);
        // The hint stays hidden until updateSets has nothing to show.
        mHintFrame.setVisibility(View.INVISIBLE);

        mWorkoutButton = (Button) mView.findViewById(R.id.workouts_button);
        mWorkoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Marks the current workout in the list before opening it.
                if (mSelectedWorkout != null)
                {
                    mWorkoutListView.setCurrentValue(mSelectedWorkout);
                }

                // Height is reset on every open because the same popup also shows the attempt
                // list.
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(v.getWidth());
                popupWindow.setContentView(mWorkoutListView);
                popupWindow.showAsDropDown(v);
            }
        });

        mAttemptButton = (Button) mView.findViewById(R.id.attempts_button);
        mAttemptButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedAttempt != null)
                {
                    mAttemptListView.setCurrentValue(mSelectedAttempt);
                }

                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(v.getWidth());
                popupWindow.setContentView(mAttemptListView);
                popupWindow.showAsDropDown(v);
            }
        });

        mCalendarButton = (Button) mView.findViewById(R.id.calendar_button);
        mCalendarButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tablets get a fixed 400dp square; phones get the main frame's width less 20dp
                // and a height of 300dp.
                if (Utils.isTablet(mContext))
                {
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
                } else
                {
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 300)));
                }

                // Active dates and the current date are pushed on every open, since both change
                // whenever a workout is chosen.
                mCalendarView.setActiveDates(mActiveDates);
                mCalendarView.setCurrentDate(mSelectedDate);

                // A fresh PopupView is made for each open and shown over the activity's main
                // frame, with its arrow pointing up at the button.
                mPopupView = new PopupView(mContext);
                mPopupView.setContentView(mCalendarView);
                mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);
            }
        });

        mCalendarView = new CalendarView(mContext, null);
        mCalendarView.setCalendarListener(new CalendarView.CalendarListener()
        {
            @Override
            public void dateDidSelect(Date date)
            {
                // selectDate first rebuilds the attempts for the new day; the exercise strip is
                // then rebuilt for that day and its first exercise selected, so the set list
                // refreshes.
                selectDate(date);
                createExercisesView();
                if (mExercises.size() > 0)
                {
                    selectExercise(mExercises.get(0));
                }
            }
        });

        mUserChangedCommand = new EventService.Command()
        {
            @Override
            public void onCommand(Object sender)
            {
                // Skipped when there is no current user, because every query below reads that
                // user's identifier.
                if (DataHelper.getInstance().getCurrentUser() != null)
                {
                    if (DataHelper.getInstance().getActiveWorkouts().size() > 0)
                    {
                        selectWorkout(DataHelper.getInstance().getActiveWorkouts().get(0));
                    }

                    update();
                }
            }

        };

        // Only tablets dismiss the picker popup when a configuration change is announced; on
        // phones mRotateCommand stays null.
        if (Utils.isTablet(mContext))
        {
            mRotateCommand = new EventService.Command()
            {
                @Override
                public void onCommand(Object sender)
                {
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                    }
                }
            };
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Subscribing on attach and unsubscribing on detach means user changes are handled only
        // while the view is on screen.
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
        if (mRotateCommand != null)
        {
            EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
        EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
    }

    /**
     * Rebuilds the workout picker from the active workouts and selects the first one, which drives
     * the whole selection chain, then refreshes the set list. With no active workouts the picker
     * is empty and the previous selection stays as it was.
     */
    public void update()
    {
        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();

        for (Workout workout : DataHelper.getInstance().getActiveWorkouts())
        {
            texts.add(workout.name);
            values.add(workout);
        }

        // A new list view replaces the old one each time, so the workout picker always matches the
        // current active workouts.
        mWorkoutListView = new ValuesListView(mContext, texts, values);
        mWorkoutListView.setOnClickListener(new ValuesListView.OnValuesListClickListener()
        {
            @Override
            public void onValuesListClick(int itemIndex, Object value)
            {
                selectWorkout((Workout)value);
                popupWindow.dismiss();
            }
        });

        if (DataHelper.getInstance().getActiveWorkouts().size() > 0)
        {
            selectWorkout(DataHelper.getInstance().getActiveWorkouts().get(0));
        }

        updateSets();
    }

    /**
     * Order matters: updateActiveDates picks the latest day and an attempt on it before
     * createExercisesView reads mSelectedDate, and selectExercise then calls updateSets with both
     * attempt and exercise known.
     */
    private void selectWorkout(Workout workout)
    {
        mSelectedWorkout = workout;

        mWorkoutButton.setText(workout.name);
        updateActiveDates();
        createExercisesView();
        if (mExercises.size() > 0)
        {
            selectExercise(mExercises.get(0));
        }
    }

    private void createExercisesView()
    {
        // Nothing can be listed until both a workout and a day are chosen; the old strip is kept
        // in that case.
        if ((mSelectedWorkout == null) || (mSelectedDate == null))
        {
            return;
        }

        mExercisesView.removeAllViews();
        mExercises.clear();

        // The window runs from startTime to one day later, and a row must both start and end
        // inside it. A set that starts before midnight and ends after it, so end_time >= endTime,
        // is left out. Times are compared as epoch milliseconds.
        Date startTime = DateUtils.truncate(mSelectedDate);
        Date endTime = DateUtils.addDays(startTime, 1);

       Log.v("iMuscle 2", "mSelectedWorkout " + mSelectedWorkout.identifier + " " + "mSelectedAttempt " + (mSelectedAttempt != null ? mSelectedAttempt.identifier : null));

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        // Grouping by exercise_id and exercise_number yields one row per distinct exercise of the
        // workout on that day.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT exercise_id, exercise_number FROM stats" +
                        " WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier +
                        " AND workout_id = " + mSelectedWorkout.identifier +
                        " AND start_time >= " + startTime.getTime() +
                        " AND end_time < " + endTime.getTime() +
                        " AND completed = 1" +
                        " GROUP BY exercise_id, exercise_number",
                null);
        cursor.moveToFirst();

        // The loop walks exactly getCount() rows after moveToFirst, so an empty cursor never
        // enters it.
        for (int index = 0; index < cursor.getCount(); index++)
        {
            // Column 1 is looked up lowercased in the exercise index, and rows without a match are
            // skipped, so mExercises can be shorter than the cursor. Column 0 becomes the
            // identifier that updateSets matches against exercise_id.
            Exercise exercise = DataHelper.getInstance().getExercisesIndex().get(cursor.getString(1).toLowerCase());
            if (exercise != null)
            {
                WorkoutExercise workoutExercise = new WorkoutExercise();
                workoutExercise.identifier = cursor.getInt(0);
                workoutExercise.exercise = exercise;
                mExercises.add(workoutExercise);
            }
            cursor.moveToNext();
        }
        cursor.close();

        for (WorkoutExercise workoutExercise : mExercises)
        {
            ExerciseView exerciseView = new ExerciseView(mContext);
            // Each card is a fixed 180dp wide and fills the strip's height, so the scroll view
            // scrolls once the cards no longer fit.
            exerciseView.setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDpToPixels(mContext, 180), FrameLayout.LayoutParams.MATCH_PARENT));
            exerciseView.setExercise(workoutExercise.exercise);
            // The tag links the card back to its WorkoutExercise; both the click handler and
            // selectExercise rely on it.
            exerciseView.setTag(workoutExercise);
            exerciseView.setThumbnail(workoutExercise.exercise.getImage());
            mExercisesView.addView(exerciseView);

            exerciseView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectExercise((WorkoutExercise) v.getTag());
                }
            });
        }

        // Every card now in the strip is handed to the animation loader in a single call.
        ArrayList<ExerciseView> exerciseViews = new ArrayList<ExerciseView>();
        for (int index = 0; index < mExercisesView.getChildCount(); index++)
        {
            exerciseViews.add((ExerciseView) mExercisesView.getChildAt(index));
        }
        mAnimationLoader.loadAnimations(exerciseViews);
    }

    /**
     * Marks the card whose tag is this same object, comparing by reference; this matches because
     * the tags are the very entries of mExercises. It then reloads the sets.
     */
    private void selectExercise(WorkoutExercise exercise)
    {
        mSelectedExercise = exercise;

        for (int index = 0; index < mExercisesView.getChildCount(); index++)
        {
            ExerciseView exerciseView = (ExerciseView) mExercisesView.getChildAt(index);
            if (exerciseView.getTag() == exercise)
            {
                exerciseView.setSelected(true);
            } else
            {
                exerciseView.setSelected(false);
            }
        }

        updateSets();
    }

    /**
     * Null hides the attempt button, and updateSets then shows the hint. Otherwise the button
     * shows the start time as month/day/two-digit year and 24-hour time.
     */
    private void selectAttempt(Attempt attempt)
    {
        mSelectedAttempt = attempt;

        if (attempt != null)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy - HH:mm");
            mAttemptButton.setText(simpleDateFormat.format(attempt.startTime));
            mAttemptButton.setVisibility(View.VISIBLE);
        } else
        {
            mAttemptButton.setVisibility(View.INVISIBLE);
        }

        updateSets();
    }

    /**
     * Changing the day always rebuilds the attempt list, which in turn selects an attempt and
     * refreshes the sets.
     */
    private void selectDate(Date date)
    {
        mSelectedDate = date;
        updateAttempts();
    }

    /**
     * Lists the completed sets of the selected exercise and attempt, loading each one by its row
     * id, and saves edits back as they happen.
     */
    private void updateSets()
    {
        if ((mSelectedExercise == null) || (mSelectedAttempt == null))
        {
            mSetsView.setVisibility(INVISIBLE);
            mHintFrame.setVisibility(VISIBLE);
            return;
        }

        final ArrayList<SetStats> sets = new ArrayList<SetStats>();

        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        // Filtering is by exercise_id and attempt only; the attempt identifier already comes from
        // a query restricted to the selected workout and day.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT id FROM stats" +
                        " WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier +
                        " AND exercise_id = " + mSelectedExercise.identifier +
                        " AND attempt = " + mSelectedAttempt.identifier +
                        " AND completed = 1",
                null);

        cursor.moveToFirst();

        for (int index = 0; index < cursor.getCount(); index++)
        {
            SetStats set = new SetStats(sqLiteDatabase, cursor.getInt(0));
            // A heart value of 0 is shown as 120, and the replaced value stays on the same object
            // that onSetChange later saves.
            if (set.heart == 0)
            {
                set.heart = 120;
            }

            sets.add(set);
            cursor.moveToNext();
        }
        cursor.close();

        // The adapter is told whether the exercise uses weight equipment; each changed set is
        // saved immediately through its own save().
        final SetsEditAdapter adapter = new SetsEditAdapter(mContext, sets, mSelectedExercise.exercise.weightEquipment);
        adapter.setSetsEditAdapterListener(new SetsEditAdapter.SetsEditAdapterListener()
        {
            @Override
            public void onSetChange(SetStats set)
            {
                set.save();
            }
        });

        mSetsView.setAdapter(adapter);

        // The hint takes the list's place when the query found no sets.
        if (sets.size() > 0)
        {
            mSetsView.setVisibility(VISIBLE);
            mHintFrame.setVisibility(INVISIBLE);
        } else
        {
            mSetsView.setVisibility(INVISIBLE);
            mHintFrame.setVisibility(VISIBLE);
        }

        // When the adapter becomes empty, the list is swapped for the hint and the active workouts
        // are reloaded.
        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                if (adapter.getCount() == 0)
                {
                    mSetsView.setVisibility(INVISIBLE);
                    mHintFrame.setVisibility(VISIBLE);

                    DataHelper.getInstance().loadActiveWorkouts();
                }
            }
        });
    }

    /**
     * Finds the attempts of the selected workout on the selected day, one row per attempt id with
     * its minimum start and maximum end, ordered by start_time. It then rebuilds the attempt
     * picker and selects the first attempt, or none.
     */
    private void updateAttempts()
    {
        if (mSelectedWorkout == null)
        {
            return;
        }

        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(mContext).getReadableDatabase();

        ArrayList<Attempt> attempts = new ArrayList<Attempt>();
        Date startTime = DateUtils.truncate(mSelectedDate);
        Date endTime = DateUtils.addDays(startTime, 1);
        // Uses the same day window as createExercisesView, so a row must both start and end within
        // the selected day.
        String query =
                "SELECT attempt, MIN(start_time), MAX(end_time)" +
                        " FROM stats" +
                        " WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier +
                        " AND workout_id = " + mSelectedWorkout.identifier +
                        " AND start_time >= " + startTime.getTime() +
                        " AND end_time < " + endTime.getTime() +
                        " AND completed = 1" +
                        " GROUP BY attempt" +
                        " ORDER BY start_time";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        cursor.moveToFirst();

        for (int index = 0; index < cursor.getCount(); index++)
        {
            Attempt attempt = new Attempt();
            attempt.identifier = cursor.getInt(0);
            // Columns 1 and 2 are epoch milliseconds, turned straight back into Dates.
            attempt.startTime = new Date(cursor.getLong(1));
            attempt.endTime = new Date(cursor.getLong(2));

            attempts.add(attempt);
            cursor.moveToNext();
        }
        cursor.close();

        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<Object> values = new ArrayList<Object>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy - HH:mm");

        for (Attempt attempt : attempts)
        {
            texts.add(simpleDateFormat.format(attempt.startTime));
            values.add(attempt);
        }

        mAttemptListView = new ValuesListView(mContext, texts, values);
        mAttemptListView.setOnClickListener(new ValuesListView.OnValuesListClickListener()
        {
            @Override
            public void onValuesListClick(int itemIndex, Object value)
            {
                selectAttempt((Attempt)value);
                popupWindow.dismiss();
            }
        });

        // A day without attempts leaves none selected, which hides the attempt button and shows
        // the hint.
        if (attempts.size() > 0)
        {
            selectAttempt(attempts.get(0));
        } else
        {
            selectAttempt(null);
        }
    }

    /**
     * Collects the days with completed sets for the selected workout and selects the latest one,
     * which sets the day, the attempt and the sets in turn. With no such day, only the attempt is
     * cleared and mSelectedDate keeps its previous value.
     */
    private void updateActiveDates()
    {
        if (mSelectedWorkout == null)
        {
            return;
        }

        mActiveDates.clear();
        // In the query, start_time / 1000 turns milliseconds into the seconds that 'unixepoch'
        // expects, and 'localtime' makes the day boundary follow the device's time zone.
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(mContext).getReadableDatabase();

        // one row per local calendar day with completed sets
        String query = "SELECT start_time" +
                " FROM stats" +
                " WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier +
                " AND workout_id = " + mSelectedWorkout.identifier +
                " AND completed = 1" +
                " GROUP BY strftime('%Y-%m-%d', datetime(start_time / 1000, 'unixepoch', 'localtime'))" +
                " ORDER BY start_time";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        cursor.moveToFirst();
        for (int index = 0; index < cursor.getCount(); index++)
        {
            mActiveDates.add(new Date(cursor.getLong(0)));
            cursor.moveToNext();
        }
        cursor.close();

        // Ascending order puts the latest day last, so that is the day selected.
        if (mActiveDates.size() > 0)
        {
            selectDate(mActiveDates.get(mActiveDates.size() - 1));
        } else
        {
            selectAttempt(null);
        }
    }
}
