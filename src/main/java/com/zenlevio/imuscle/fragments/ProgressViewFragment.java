/*
 * A custom LinearLayout that charts a user's completed workout statistics over time, read from the
 * SQLite "stats" table. Buttons for workout, exercise and period open one shared PopupWindow
 * holding a ValuesListView, and a radio group picks strength, endurance or calorie values.
 * update() rebuilds the workout list and flows through selectWorkout, updateExercises and
 * selectPeriod, and every path ends in updateGraph. updateGraph turns per-attempt rows into one
 * value per calendar day and hands the series to GraphView, or shows a hint when nothing remains.
 * share() renders the plotted graph to a PNG and passes it to ShareHelper.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressViewFragment extends LinearLayout {

    private View mView;
    private Context mContext;
    private Button mWorkoutButton;
    private Button mExerciseButton;
    private Button mPeriodButton;
    /**
     * Workout whose stats are charted; every query filters on its identifier, and updateGraph does
     * nothing while it is null.
     */
    private Workout mSelectedWorkout;
    /**
     * Null means "all exercises": the daily values of every exercise in mExercises are summed
     * instead of one being picked.
     */
    private WorkoutExercise mSelectedExercise;
    /**
     * Exercises found for the current workout and period, in query order; updateGraph builds its
     * per-exercise maps in this same order and finds a single exercise's map by its index here.
     */
    private ArrayList<WorkoutExercise> mExercises;
    /**
     * Period code: 1 today, -1 yesterday, 0 all history, any other positive number the last N
     * days.
     */
    private int mSelectedPeriod;
    /**
     * Values currently plotted; share() treats an empty list as nothing to share.
     */
    private ArrayList<Number> mValues;
    private ValuesListView mWorkoutListView;
    private ValuesListView mExercisesListView;
    private ValuesListView mPeriodsListView;
    private GraphView mGraphView;
    private FrameLayout mHintFrame;
    private FrameLayout mGraphLayout;
    private FrameLayout mGraphFrame;
    private Button mWeightTypeButton;
    /**
     * One popup serves all three pickers; its content view and width are replaced each time a
     * button opens it.
     */
    private PopupWindow popupWindow;
    /**
     * Holds one of the GRAPH_TYPE_* constants and selects which computation branch updateGraph
     * runs.
     */
    private int mGraphType;
    /**
     * Subscribed and unsubscribed together with window attachment, so these commands only run
     * while the view is attached.
     */
    private EventService.Command mUserChangedCommand;
    private EventService.Command mRotateCommand;
    public static final int GRAPH_TYPE_STRENGTH = 0;
    public static final int GRAPH_TYPE_ENDURANCE = 1;
    public static final int GRAPH_TYPE_CALORIES = 2;

    public ProgressViewFragment(Context context, AttributeSet attrs){
        super(context, attrs);

        mContext = context;

        mValues = new ArrayList<Number>();
        mExercises = new ArrayList<WorkoutExercise>();

        // The fixed width of 120 is only a start value; each button click sets the width to that
        // button's width before showing.
        popupWindow = new PopupWindow(mContext);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(120);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // Replaced by 14 just before the first update(), so the first graph covers 14 days.
        mSelectedPeriod = 1;  // today
        mGraphType = GRAPH_TYPE_STRENGTH;

         // layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to this
        // LinearLayout.
        mView = inflater.inflate(R.layout.progress_workout_view, this);

        mHintFrame = (FrameLayout)mView.findViewById(R.id.hint_frame);
        // The hint stays hidden until updateGraph finds no values to plot.
        mHintFrame.setVisibility(INVISIBLE);

        // graphs type
        RadioGroup radioGroup = (RadioGroup)mView.findViewById(R.id.graph_type_button);
        // Any unknown button id falls back to strength, and the graph is recomputed right away for
        // the new type.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.strength_button:{
                        mGraphType = GRAPH_TYPE_STRENGTH;
                    }break;
                    case R.id.endurance_button:{
                        mGraphType = GRAPH_TYPE_ENDURANCE;
                    }break;
                    case R.id.calories_button:{
                        mGraphType = GRAPH_TYPE_CALORIES;
                    }break;
                    default:{
                        mGraphType = GRAPH_TYPE_STRENGTH;
                    }break;
                }
                updateGraph();
            }
        });

       // workout
        mWorkoutButton = (Button)mView.findViewById(R.id.workouts_button);
        mWorkoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // mWorkoutListView is created by update(), which the constructor runs before any
                // click can arrive; the current workout is preselected when there is one.
                if(mSelectedWorkout != null) {
                    mWorkoutListView.setCurrentValue(mSelectedWorkout);
                }
                popupWindow.setWidth(v.getWidth());
                popupWindow.setContentView(mWorkoutListView);
                popupWindow.showAsDropDown(v);
            }
        });

        // exercises
        mExerciseButton = (Button)mView.findViewById(R.id.exercises_button);
        mExerciseButton.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
                // Without a selected exercise, index 0 is highlighted, which updateExercises
                // always fills with the "All" entry.
                if(mSelectedExercise != null) {
                    mExercisesListView.setCurrentValue(mSelectedExercise);
                }
                else{
                    mExercisesListView.setSelectedIndex(0);
                }
                popupWindow.setWidth(v.getWidth());
                popupWindow.setContentView(mExercisesListView);
                popupWindow.showAsDropDown(v);
            }
        });

        // period list
        ArrayList<String> valuesTitles = new ArrayList<String>();
        // Titles and values are parallel lists; each Integer is a period code later read by
        // selectPeriod, updateExercises and updateGraph.
        ArrayList<Object> valuesList = new ArrayList<Object>();

        valuesTitles.add(mContext.getString(R.string.today));
        valuesList.add(1);

        valuesTitles.add(mContext.getString(R.string.yesterday));
        valuesList.add(-1);

        valuesTitles.add(mContext.getString(R.string.last_days, 7));
        valuesList.add(7);

        valuesTitles.add(mContext.getString(R.string.last_days, 14));
        valuesList.add(14);

        valuesTitles.add(mContext.getString(R.string.last_days, 30));
        valuesList.add(30);

        valuesTitles.add(mContext.getString(R.string.all_history));
        valuesList.add(0);

        mPeriodsListView = new ValuesListView(mContext, valuesTitles, valuesList);
        mPeriodsListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            @Override
            public void onValuesListClick(int index, Object object) {
                // The values were added as autoboxed ints, so the cast to Integer always holds.
                selectPeriod((Integer)object);
                popupWindow.dismiss();
            }
        });

        // period
        mPeriodButton = (Button)mView.findViewById(R.id.period_button);
        mPeriodButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The int is autoboxed so that it can match one of the Integer values in the
                // period list.
                mPeriodsListView.setCurrentValue(mSelectedPeriod);
                popupWindow.setWidth(v.getWidth());
                popupWindow.setContentView(mPeriodsListView);
                popupWindow.showAsDropDown(v);
            }
        });

        // graph
        mGraphView = (GraphView) mView.findViewById(R.id.graph_view);
        mGraphView.setDrawingCacheEnabled(true);
        mGraphView.setGraphViewListener(new GraphView.GraphViewListener() {
            @Override
            public void onPointSelect(int index, Point point) {
                // Shows the tapped point of series 0 as a whole number; calorie values instead get
                // one decimal, so 12.34 shows as "12.3".
                String strValue = String.format("%d", mGraphView.getValues(0).get(index).intValue());
                if(mGraphType == GRAPH_TYPE_CALORIES){
                      strValue = String.format("%.1f", mGraphView.getValues(0).get(index).floatValue());
                }
                mGraphView.showPopup(mGraphFrame, point, strValue);
            }
        });
        mGraphLayout = (FrameLayout) mView.findViewById(R.id.graph_layout);
        mGraphFrame = (FrameLayout) mView.findViewById(R.id.graph_frame);
        // Before layout, mGraphLayout has width 0, so the graph is redrawn once after the first
        // layout pass, when updateGraph can read the real width.
        mGraphFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not trigger further
                // recomputation.
                mGraphFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateGraph();
            }
        });

        // weight type
        mWeightTypeButton = (Button)mView.findViewById(R.id.weight_type_button);
        mWeightTypeButton.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
                 Button button = (Button)v;
                 // Strength and endurance values are converted into the user's weight unit, so
                 // after the toggle the label is updated and the graph is recomputed.
                 DataHelper.getInstance().getCurrentUser().toogleWeightType();
                 if(DataHelper.getInstance().getCurrentUser().weightType.equals("P")){
                    button.setText(mContext.getString(R.string.lb));
                 }
                 else{
                     button.setText(mContext.getString(R.string.kg));
                 }
                 updateGraph();
            }
        });

        // The first update() therefore loads the 14-day view, which also sets the period button's
        // title.
        mSelectedPeriod = 14;
        update();

        mUserChangedCommand = new EventService.Command() {
            @Override
            public void onCommand(Object object) {
                // Nothing is reloaded while there is no current user; otherwise the first active
                // workout, if any, becomes the selection before update().
                if (DataHelper.getInstance().getCurrentUser() != null) {
                     if(DataHelper.getInstance().getActiveWorkouts().size() > 0){
                        mSelectedWorkout = DataHelper.getInstance().getActiveWorkouts().get(0);
                     }
                     update();
                 }
            }
        };

        // Only on tablets is a command created that dismisses the shared popup when a
        // "ConfigurationWillChanged" event arrives.
        if(Utils.isTablet(mContext)){
            mRotateCommand = new EventService.Command() {
                @Override
                public void onCommand(Object object) {
                if(popupWindow != null){
                    popupWindow.dismiss();
                }
            }
            };
        }
     }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
        // The rotate command exists only on tablets, so the subscription is skipped when it is
        // null.
        if(mRotateCommand != null){
            EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
        EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
    }

    /**
     * Rebuilds the workout picker from the active workouts, then reapplies workout and period so
     * that the exercise list and the graph are recomputed. A current user is required, because its
     * weight type is read at the end and its identifier is used in every query.
     */
    public void update(){
        ArrayList<String> valuesTitles = new ArrayList<String>();
        ArrayList<Object> valuesList = new ArrayList<Object>();

        for(Workout workout : DataHelper.getInstance().getActiveWorkouts()) {
            valuesTitles.add(workout.name);
            valuesList.add(workout);
        }

        mWorkoutListView = new ValuesListView(mContext, valuesTitles, valuesList);
        mWorkoutListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            @Override
            public void onValuesListClick(int index, Object object) {
                selectWorkout((Workout)object);
                popupWindow.dismiss();
            }
        });

        // On every call the selection resets to the first active workout; with none, the previous
        // selection, possibly null, is kept and selectWorkout(null) does nothing.
        if(DataHelper.getInstance().getActiveWorkouts().size() > 0){
            mSelectedWorkout = DataHelper.getInstance().getActiveWorkouts().get(0);
        }
        selectWorkout(mSelectedWorkout);
        // Reapplying the current period runs updateExercises and updateGraph for the newly chosen
        // workout.
        selectPeriod(mSelectedPeriod);

        if(DataHelper.getInstance().getCurrentUser().weightType.equals("P")){
            mWeightTypeButton.setText(mContext.getString(R.string.lb));
        }
        else{
            mWeightTypeButton.setText(mContext.getString(R.string.kg));
        }
    }

    /**
     * Null is ignored, so the old workout and its exercise list stay in place; otherwise the
     * button is relabelled and the exercise picker rebuilt.
     */
    private void selectWorkout(Workout workout){
        if(workout == null){
            return;
        }

        mSelectedWorkout = workout;
        mWorkoutButton.setText(workout.name);

        updateExercises();
    }

    /**
     * Rebuilds mExercises and the exercise picker from the exercises that have completed stats for
     * the selected workout within the period, then resets the selection to all exercises, which
     * also redraws the graph.
     */
    private void updateExercises(){
        if(mSelectedWorkout == null){
            return;
        }

        ArrayList<String> valuesTitles = new ArrayList<String>();
        ArrayList<Object> valuesList = new ArrayList<Object>();

        valuesTitles.add(mContext.getString(R.string.all));
        // The empty String marks the "All" entry; the click handler tells it apart from a
        // WorkoutExercise by its class.
        valuesList.add("");

        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        Date todayDate = DateUtils.truncate(new Date());
        Date endDate = DateUtils.addDays(todayDate, 1);
        // For N days with today D the range is D-N up to D+1, so 7 gives D-7 to D+1; the three
        // special codes override this below.
        Date startDate = DateUtils.addDays(todayDate, -mSelectedPeriod);

        // Yesterday spans D-1 to D; all history starts at the epoch; today spans D to D+1.
        if(mSelectedPeriod == -1){
            startDate = DateUtils.addDays(todayDate, -1);
            endDate = DateUtils.truncate(new Date());
        }
        else if(mSelectedPeriod == 0){
            startDate = new Date(0);
        }
        else if(mSelectedPeriod == 1){
            startDate = DateUtils.truncate(new Date());
        }

        // exercises
        mExercises.clear();

        // Grouping by exercise_id and exercise_number yields one row per distinct pair, and only
        // completed rows inside the date range count.
        String selectQuery = "SELECT exercise_id, exercise_number FROM stats WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                + " AND workout_id = " + mSelectedWorkout.identifier + " AND start_time >= " + startDate.getTime()
                + " AND end_time <= " + endDate.getTime() + " AND completed = 1 GROUP BY exercise_id, exercise_number";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The cursor is positioned on the first row and then advanced once per loop pass,
        // getCount() times in all.
        cursor.moveToFirst();

        for (int i=0; i<cursor.getCount(); i++)
        {
            // The lowercased exercise_number is the key into the exercise index; rows without a
            // match are skipped, so they appear neither in the picker nor in the graph.
            Exercise exercise = DataHelper.getInstance().getExercisesIndex().get(cursor.getString(1).toLowerCase());
            if(exercise != null){
                WorkoutExercise workoutExercise = new WorkoutExercise();
                // identifier holds exercise_id, which updateGraph uses to filter its per-exercise
                // queries.
                workoutExercise.identifier = cursor.getInt(0);
                workoutExercise.exercise = exercise;
                mExercises.add(workoutExercise);

                valuesTitles.add(exercise.name);
                valuesList.add(workoutExercise);
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        mExercisesListView = new ValuesListView(mContext, valuesTitles, valuesList);
        mExercisesListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() {
            @Override
            public void onValuesListClick(int index, Object object) {
                if(object.getClass() == String.class){
                    selectExercise(null);
                }
                else{
                    selectExercise((WorkoutExercise)object);
                }
                popupWindow.dismiss();
            }
        });

        // Any change of workout or period thus drops the previous exercise choice and ends with a
        // call to updateGraph.
        selectExercise(null);
    }

    /**
     * Null selects all exercises and shows the "all exercises" label; either way the graph is
     * recomputed.
     */
    private void selectExercise(WorkoutExercise exercise){
        mSelectedExercise = exercise;

        if(mSelectedExercise == null){
            mExerciseButton.setText(mContext.getString(R.string.all_exercises));
        }
        else{
            mExerciseButton.setText(mSelectedExercise.exercise.name);
        }

        updateGraph();
    }

    /**
     * Stores the period code, sets the button title and reloads exercises and graph.
     */
    private void selectPeriod(int period){
        mSelectedPeriod = period;

        String title = mContext.getString(R.string.today);

        switch (mSelectedPeriod){
            case 1:{
                title = mContext.getString(R.string.today);
            }break;
            case -1:{
                title = mContext.getString(R.string.yesterday);
            }break;
            case 0:{
                title = mContext.getString(R.string.all_history);
            }break;
            // Every code other than 1, -1 and 0 is treated as a day count, e.g. 30 becomes the
            // "last 30 days" title.
            default:{
                title = mContext.getString(R.string.last_days, mSelectedPeriod);
            }break;
        }

        mPeriodButton.setText(title);

        // updateExercises already ends in updateGraph through selectExercise(null), so a period
        // change computes the graph twice.
        updateExercises();
        updateGraph();
    }

    /**
     * Builds one value per day for the selected workout, period and graph type, then configures
     * GraphView or shows a hint. Results depend on mExercises being current for the same period,
     * since it decides which exercises are queried.
     */
    private void updateGraph(){
        if(mSelectedWorkout == null){
            return;
        }

        // Same date range rules as updateExercises: today D, N days gives D-N to D+1, yesterday
        // D-1 to D, all history from the epoch, today D to D+1.
        Date todayDate = DateUtils.truncate(new Date());
        Date startDate = DateUtils.addDays(todayDate, -mSelectedPeriod);
        Date endDate = DateUtils.addDays(todayDate, 1);

        if(mSelectedPeriod == -1){
            startDate = DateUtils.addDays(todayDate, -1);
            endDate = DateUtils.truncate(new Date());
        }
        else if(mSelectedPeriod == 0){
            startDate = new Date(0);
        }
        else if(mSelectedPeriod == 1){
            startDate = DateUtils.truncate(new Date());
        }

        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        // Counts completed stats rows in the range; the count is used only to choose the calories
        // hint when the graph is empty.
        String selectQuery = "SELECT COUNT(*) FROM stats WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                + " AND workout_id = " + mSelectedWorkout.identifier + " AND start_time >= " + startDate.getTime()
                + " AND end_time <= " + endDate.getTime() + " AND completed = 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        int userWorkoutCount = 0;
        if(cursor.getCount() > 0) {
            userWorkoutCount = cursor.getInt(0);
        }
        cursor.close();

        // The earliest completed start over all time for this workout; a range start before that
        // day is moved up to it, so "all history" begins at the first recorded day rather than at
        // the epoch.
        selectQuery = "SELECT MIN(start_time), MAX(end_time) FROM stats WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                + " AND workout_id = " + mSelectedWorkout.identifier + " AND completed = 1";
        cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        // An aggregate query without GROUP BY returns one row even when nothing matches, so this
        // check holds for an empty table as well.
        if(cursor.getCount() > 0){
            Date zeroDate = new Date(cursor.getLong(0));
            if(startDate.getTime() < zeroDate.getTime()){
                startDate = DateUtils.truncate(zeroDate);
            }
        }
        cursor.close();

        // If the start is still the epoch, as with all history and no clamp, it becomes today,
        // keeping the day loop below short.
        if(startDate.compareTo(new Date(0)) == 0) {
            startDate = DateUtils.truncate(new Date());
        }

        ArrayList<HashMap<String, Number>> exercisesValues = new ArrayList<HashMap<String, Number>>();
        // Days are keyed by this formatted string in every per-exercise map and again in the day
        // loop, so both must use the same pattern.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");

        if(mGraphType == GRAPH_TYPE_STRENGTH) {
            for (WorkoutExercise exercise : mExercises) {
                HashMap<String, Number> values = new HashMap<String, Number>();

                // One row per attempt: sets, repetitions, repetitions times weight with pound rows
                // converted to kilograms, first start, last end, summed set durations and
                // has_weight.
                selectQuery = "SELECT COUNT(*), SUM(repeats), SUM(repeats * (CASE weight_type WHEN 'P' THEN (weight * 0.453592372) ELSE weight END)), MIN(start_time), MAX(end_time), SUM(end_time - start_time), has_weight FROM stats  WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                        + " AND workout_id = " + mSelectedWorkout.identifier + " AND exercise_id = " + exercise.identifier + " AND start_time >= " + startDate.getTime()
                        + " AND end_time <= " + endDate.getTime() + " AND completed = 1 GROUP BY attempt";
                cursor = db.rawQuery(selectQuery, null);
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    int setsCount = cursor.getInt(0);
                    int repeatsCount = cursor.getInt(1);
                    // The kilogram sum is converted into the user's current unit, so the strength
                    // value follows the kg/lb toggle.
                    float weightSum = Utils.convertKgLb((float)cursor.getDouble(2), "K", DataHelper.getInstance().getCurrentUser().weightType);
                    // exerciseTime is the attempt's span in seconds, workTime the sum of its set
                    // durations; what remains is rest, floored at 0.
                    int exerciseTime = (int) Math.abs((cursor.getLong(3) - cursor.getLong(4)) / 1000);
                    int workTime = (int) (cursor.getLong(5) / 1000);
                    int restTime = exerciseTime - workTime;
                    if(restTime < 0){
                        restTime = 0;
                    }

                    // Under 60 s of recorded work the time is estimated from repetitions: 2 s each
                    // without weight, 5 s each with weight, so 12 weighted reps count as 60 s.
                    if(workTime < 60){
                        if(cursor.getInt(6) == 0){
                          workTime = (int)(repeatsCount * 2.0f);
                        }
                        else{
                          workTime = (int)(repeatsCount * 5.0f);
                        }
                    }

                    // Weight moved per second of work; rest beyond 60 s per set then reduces it by
                    // 5% per excess second.
                    float tonnage = weightSum / workTime;

                    // rest calculate
                    float factor = 0.05f;

                    // Example: 3 sets, 1500 kg, 300 s work in a 490 s span gives 5 kg/s, 190 s
                    // rest, 10 s over the 180 s allowance, penalty 5*0.05*10 = 2.5, so 2.5 kg/s
                    // and 150 per minute.
                    float rest = tonnage * factor * (restTime - setsCount * 60);
                    if(rest < 0.0){
                        rest = 0;
                    }
                    tonnage = tonnage - rest;
                    // The per-second rate times 60 gives the per-minute value shown on the kg/min
                    // or lb/min axis.
                    float value = tonnage * 1 * 60;

                    // Each value is kept between 1 and 10000, so heavy rest penalties still leave
                    // a point of 1.
                    if(value > 10000.0f){
                        value = 10000.0f;
                    }
                    if(value < 1){
                        value = 1;
                    }

                    String date = simpleDateFormat.format(new Date(cursor.getLong(3)));
                    // Several attempts on one day keep the largest value, not their sum.
                    if (values.get(date) == null) {
                        values.put(date, value);
                    } else if (value > values.get(date).floatValue()) {
                        values.put(date, value);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                exercisesValues.add(values);
            }
        }

        if(mGraphType == GRAPH_TYPE_ENDURANCE) {
            for (WorkoutExercise exercise : mExercises) {
                HashMap<String, Number> values = new HashMap<String, Number>();

                // Every completed row of the exercise in the range, oldest first; each row's
                // weight is converted from its own unit into the user's unit.
                selectQuery = "SELECT weight, weight_type, start_time  FROM stats WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                        + " AND workout_id = " + mSelectedWorkout.identifier + " AND exercise_id = " + exercise.identifier + " AND start_time >= " + startDate.getTime()
                        + " AND end_time <= " + endDate.getTime() + " AND completed = 1 " + " ORDER BY start_time";
                cursor = db.rawQuery(selectQuery, null);
                cursor.moveToFirst();

                float userWeight = DataHelper.getInstance().getCurrentUser().weight.floatValue();

                for (int i = 0; i < cursor.getCount(); i++) {
                    float weight = Utils.convertKgLb((float) cursor.getDouble(0), cursor.getString(1), DataHelper.getInstance().getCurrentUser().weightType);
                    float value = 0;
                    // Without a positive body weight the value stays 0, and days whose result is 0
                    // are left off the graph.
                    if(userWeight > 0.0f){
                        // Lifted weight relative to body weight times 10, e.g. 50 kg at 80 kg body
                        // weight gives 6.25, then clamped to 1..10000.
                        value = (weight / userWeight) * 10.0f;
                        if(value > 10000){
                            value = 10000;
                        }
                        if(value < 1){
                            value = 1;
                        }
                    }

                    String date = simpleDateFormat.format(new Date(cursor.getLong(2)));
                    // As with strength, the highest value of a day is kept.
                    if (values.get(date) == null) {
                        values.put(date, value);
                    } else if (value > values.get(date).floatValue()) {
                        values.put(date, value);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                exercisesValues.add(values);
            }
        }

        if(mGraphType == GRAPH_TYPE_CALORIES) {
            for (WorkoutExercise exercise : mExercises) {
                HashMap<String, Number> values = new HashMap<String, Number>();

                // Only rows with a heart reading count, grouped by attempt: first start, last end,
                // average heart rate, summed set duration and set count.
                selectQuery = "SELECT MIN(start_time), MAX(end_time), AVG(heart), SUM(end_time - start_time), COUNT(*), attempt FROM stats  WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier
                        + " AND workout_id = " + mSelectedWorkout.identifier + " AND exercise_id = " + exercise.identifier + " AND start_time >= " + startDate.getTime()
                        + " AND end_time <= " + endDate.getTime() + " AND completed = 1 " + " AND heart > 0 GROUP BY attempt ORDER BY start_time";
                cursor = db.rawQuery(selectQuery, null);
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    int heart = cursor.getInt(2);
                    // Body mass is always converted to pounds here, whatever unit the user
                    // displays.
                    float mass = Utils.convertKgLb(DataHelper.getInstance().getCurrentUser().weight.floatValue(), DataHelper.getInstance().getCurrentUser().weightType, "P");
                    // Attempt span in whole minutes, at least 1 so that very short attempts still
                    // yield a value.
                    int exerciseTime = (int) Math.abs((cursor.getLong(1) - cursor.getLong(0)) / 1000 / 60);
                    if(exerciseTime < 1){
                        exerciseTime = 1;
                    }

                    float value = 0;
                    // Age, mass, heart rate and minutes are combined with separate coefficients
                    // per sex; dividing by 4.184, the joules per calorie, gives the result in
                    // calories.
                    if(DataHelper.getInstance().getCurrentUser().isMale) {
                        // Example: male, age 30, 176 lb, heart 140, 10 minutes:
                        // 6.051-15.903+88.326-55.097 = 23.377, times 10 and divided by 4.184 gives
                        // about 55.9.
                        value = (DataHelper.getInstance().getCurrentUser().age.floatValue() * 0.2017f - mass * 0.09036f + heart * 0.6309f - 55.0969f) * exerciseTime / 4.184f;
                    }
                    else{
                        value = (0.4472f * heart - 0.05741f * mass + 0.074f * DataHelper.getInstance().getCurrentUser().age.floatValue() - 20.4022f) * exerciseTime / 4.184f;
                    }

                    // rest calculate
                    int restTime = (int) (exerciseTime - (cursor.getLong(3) / 1000.0 / 60.0));
                    float factor = 0.05f;
                    int setsCount = cursor.getInt(4);

                    // With 10 minutes span, 8 worked and 3 sets, rest 2 minus 3 is negative, so no
                    // penalty applies.
                    float rest = value * factor * (restTime - setsCount);
                    if(rest < 0.0){
                        rest = 0;
                    }
                    value = value - rest;
                    if(value > 10000.0f){
                        value = 10000.0f;
                    }
                    if(value < 1){
                        value = 1;
                    }

                    String date = simpleDateFormat.format(new Date(cursor.getLong(0)));
                    // Unlike the other graph types, calories of all attempts on the same day are
                    // added together.
                    if (values.get(date) == null) {
                        values.put(date, value);
                    } else {
                        values.put(date, values.get(date).floatValue() + value);
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                exercisesValues.add(values);
            }
        }

        ArrayList<String> series = new ArrayList<String>();
        mValues.clear();

        // i runs from 0 to dayCount inclusive, producing one date key per day from startDate on.
        int dayCount = DateUtils.daysCountBetween(startDate, endDate);
        for(int i = 0; i <= dayCount; i++) {
            String date = simpleDateFormat.format(DateUtils.addDays(startDate, i));
            float value = 0;

            // With all exercises the day's values of every exercise are summed, which for strength
            // adds the exercises' daily maxima.
            if(mSelectedExercise == null) {
                value = 0;
                for (HashMap<String, Number> values : exercisesValues) {
                    if (values.get(date) != null) {
                        value += values.get(date).floatValue();
                    }
                }
            }
            else{
                // exercisesValues was filled in mExercises order, so the selected exercise's index
                // in mExercises finds its map.
                HashMap<String, Number> values = exercisesValues.get(mExercises.indexOf(mSelectedExercise));
                if (values.get(date) != null) {
                    value = values.get(date).floatValue();
                }
                else{
                    value = 0;
                }
            }

            // Days with no positive value are dropped, so the x axis lists only days with data
            // rather than every calendar day.
            if (value > 0) {
                series.add(date);
                mValues.add(value);
            }
        }

        // The previous series and any value popup are removed before the new values are added.
        mGraphView.clear();
        mGraphView.hidePopup();
        mGraphView.setSeries(series);
        mGraphView.addValues(mValues);

        switch (mGraphType){
            case GRAPH_TYPE_STRENGTH:{

                // Axis units follow the user's weight type; strength is a rate per minute,
                // endurance a plain weight, calories a count.
                if(DataHelper.getInstance().getCurrentUser().weightType.equals("K")){
                    mGraphView.axisYTitle = mContext.getString(R.string.kg).toLowerCase() + "/" + mContext.getString(R.string.min).toLowerCase();
                }
                else{
                   mGraphView.axisYTitle = mContext.getString(R.string.lb).toLowerCase() + "/" + mContext.getString(R.string.min).toLowerCase();
                }

            }break;
            case GRAPH_TYPE_ENDURANCE:{
                if(DataHelper.getInstance().getCurrentUser().weightType.equals("K")){
                    mGraphView.axisYTitle = mContext.getString(R.string.kg).toLowerCase();
                }
                else{
                  mGraphView.axisYTitle = mContext.getString(R.string.lb).toLowerCase();
                }

            }break;
            case GRAPH_TYPE_CALORIES:{
                mGraphView.axisYTitle = mContext.getString(R.string.cal).toLowerCase();
            }break;
            default:{
                mGraphView.axisYTitle = "";
            }break;
        }

        mGraphView.axisXTitle = mContext.getString(R.string.date).toLowerCase();
        mGraphView.setSeriesColor(Color.WHITE);
        mGraphView.setLineColor(getResources().getColor(R.color.graph_line_color), 0);
        mGraphView.setPointColor(getResources().getColor(R.color.graph_line_color), 0);
        mGraphView.setValuesColor(getResources().getColor(R.color.graph_values_color));
        mGraphView.setFillColor(getResources().getColor(R.color.graph_fill_color), 0);
        mGraphView.setPointSize(Utils.convertDpToPixels(mContext, 5));
        mGraphView.setSeriesTextSize(Utils.convertDpToPixels(mContext, 12));
        mGraphView.setValuesTextSize(Utils.convertDpToPixels(mContext, 12));
        mGraphView.drawAxisX = true;
        mGraphView.drawAxisY = true;
        mGraphView.drawValues = true;
        // A single point has no line to fill under, so fill is turned off and the line takes the
        // fill color.
        if(mValues.size() == 1){
            mGraphView.setLineColor(getResources().getColor(R.color.graph_fill_color), 0);
            mGraphView.drawFill = false;
        }
        else{
            mGraphView.setLineColor(getResources().getColor(R.color.graph_line_color), 0);
            mGraphView.drawFill = true;
        }

        // Each point gets at least 120 dp; e.g. 5 points on a 2x screen need 1200 px, so the graph
        // grows wider than its layout when that is narrower.
        int width = mGraphLayout.getWidth();
        if(width < mValues.size() * Utils.convertDpToPixels(mContext, 120)){
            width = mValues.size() * Utils.convertDpToPixels(mContext, 120);
        }

        mGraphView.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        mGraphView.update();

        if(mValues.size() == 0){
            String emptyText = "";
            // Calories has its own hint when workouts were completed in the range but none had
            // heart data; other cases get a hint naming the period.
            if(mGraphType == GRAPH_TYPE_CALORIES && userWorkoutCount > 0) {
                emptyText = mContext.getString(R.string.hint_not_complete_calories);
            }
            else{
                switch (mSelectedPeriod){
                    case 1:{
                        emptyText = mContext.getString(R.string.hint_not_complete_any_workouts_today);
                    }break;
                    case -1:{
                        String periodTitle = mContext.getString(R.string.yesterday).toLowerCase();
                        emptyText = mContext.getString(R.string.hint_not_complete_any_workouts, periodTitle);
                    }break;
                    case 0:{
                        emptyText = mContext.getString(R.string.hint_not_complete_any_workouts_all);
                    }break;
                    default:{
                        // For day counts the period title is built from the number itself, e.g. 7
                        // for the last 7 days.
                        String periodTitle = mContext.getString(R.string.history_period, mSelectedPeriod);
                        emptyText = mContext.getString(R.string.hint_not_complete_any_workouts, periodTitle);
                    }break;
                }
            }

            TextView hintText = (TextView)mHintFrame.findViewById(R.id.hint);
            hintText.setText(emptyText);
            // Graph and hint swap visibility, so exactly one of them shows after each update.
            mGraphLayout.setVisibility(INVISIBLE);
            mHintFrame.setVisibility(VISIBLE);
        }
        else{
            mHintFrame.setVisibility(INVISIBLE);
            mGraphLayout.setVisibility(VISIBLE);
        }

        mWeightTypeButton.setVisibility(View.VISIBLE);

        // The weight-unit button has no effect on calories, so it is hidden for that type and
        // shown for the others.
        if(mGraphType == GRAPH_TYPE_CALORIES){
            mWeightTypeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves the current graph as a PNG in the external cache and sends it through ShareHelper to
     * the chosen service. Nothing is shared when no values are plotted or the view cannot be
     * captured; a dialog reports either case.
     */
    public void share(ShareHelper.Type type){
        if(mValues.size() == 0){
            ContextThemeWrapper cw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog );
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setTitle("");
            builder.setMessage(mContext.getString(R.string.nothing_to_share));
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.ok), null);
            builder.show();
            return;
        }

        String graphTitle = "";
        if(mGraphType == GRAPH_TYPE_STRENGTH){
            graphTitle = mContext.getString(R.string.strength);
        }
        if(mGraphType == GRAPH_TYPE_ENDURANCE){
            graphTitle = mContext.getString(R.string.endurance);
        }
        if(mGraphType == GRAPH_TYPE_CALORIES){
            graphTitle = mContext.getString(R.string.calories_burned);
        }

        // The share text names the graph type and the current user, and it is set before the
        // image.
        ShareHelper.getInstance().setMessage(mContext.getString(R.string.progress_share, graphTitle, DataHelper.getInstance().getCurrentUser().name));
        Bitmap bitmap = Utils.bitmapFromView(mGraphView);
        if(bitmap == null){
           ContextThemeWrapper cw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog );
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setTitle("");
            builder.setMessage(mContext.getString(R.string.graph_share_error));
			builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.ok), null);
            builder.show();

           return;
        }

        // Drawing the capture over a black-filled ARGB_8888 bitmap makes transparent areas of the
        // graph black in the saved image.
        Bitmap sendBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sendBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, null);

        if(sendBitmap != null){
            FileOutputStream file = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                // The name holds the time to the minute, so two shares within the same minute
                // write to the same file.
                File localFile = new File(mContext.getExternalCacheDir(), String.format("iMuscle_%s.png", dateFormat.format(new Date())));
                file = new FileOutputStream(localFile);

                // The stream is flushed and closed before the file is handed on, so the PNG is
                // fully written when ShareHelper reads it.
                sendBitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                file.flush();
                file.close();

                ShareHelper.getInstance().setImageFile(localFile);

                if(type == ShareHelper.Type.TWITTER) {
                    // The listener is set before login, so the share dialog opens from onLogin
                    // once login succeeds, and the toasts report the outcome.
                    ShareHelper.getInstance().setTwitterListener(new ShareHelper.TwitterListener() {
                        @Override
                        public void onLogin() {
                            ShareHelper.getInstance().openDialog(mContext.getString(R.string.twitter_share), ShareHelper.Type.TWITTER);
                        }

                        @Override
                        public void onProfileCompleted(JSONObject profile) {

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_error), 1000).show();
                        }

                        @Override
                        public void onCompleted() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_succesfully), 1000).show();
                        }
                    });
                    ShareHelper.getInstance().loginToTwitter();
                }
                if(type == ShareHelper.Type.FACEBOOK) {
                    ShareHelper.getInstance().setFacebookListener(new ShareHelper.FacebookListener() {
                        @Override
                        public void onLogin() {
                            ShareHelper.getInstance().openDialog(mContext.getString(R.string.facebook_share), ShareHelper.Type.FACEBOOK);
                        }

                        @Override
                        public void onProfileCompleted(JSONObject profile) {

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_error), 1000).show();
                        }

                        @Override
                        public void onCompleted() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_succesfully), 1000).show();
                        }
                    });
                    ShareHelper.getInstance().loginToFacebook();
                }
				// Email needs no login; the send list opens directly.
				if(type == ShareHelper.Type.EMAIL) {
                    ShareHelper.getInstance().openSendList();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();

                ContextThemeWrapper cw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog );
                AlertDialog.Builder builder = new AlertDialog.Builder(cw);
                builder.setTitle("");
                builder.setMessage(mContext.getString(R.string.graph_share_error));
				builder.setCancelable(false);
                builder.setPositiveButton(mContext.getString(R.string.ok), null);
                builder.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
