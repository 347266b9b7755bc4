/*
 * Runs one attempt at a workout: the user steps through its exercises, starts and completes sets,
 * rests between them and ends on a summary. mSets holds one list of SetStats per workout exercise;
 * startSet takes the first not-completed set of the current exercise as mRunningSet, completeSet
 * saves it as a completed stats row, then shows a rest timer or, once no exercise has sets left,
 * calls finish. Progress is kept in SharedPreferences under a per-user, per-workout prefix so
 * setWorkout can offer to resume a paused attempt, and finish clears it. The exercise video plays
 * inline or in a fullscreen view that borrows the sets panel, and activity pause and resume events
 * stop and restart the inline video until close unsubscribes.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.SetsEditAdapter;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.SetStats;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.views.ExerciseVideoView;
import com.zenlevio.imuscle.views.PulsatingCircle;
import com.zenlevio.imuscle.views.RestTimerView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkoutsPlayFragment extends FrameLayout {

    /**
     * Told when the player should be removed: after Leave in the dialog, a direct back, or Finish
     * on the summary; close has already run in each case.
     */
    public interface WorkoutsPlayListener {
        void onDone(Workout workout);
    }

    private Context mContext;
    private View mView;
    private TextView mTitleView;
    private TextView mExerciseNameView;
    private TextView mExerciseNumberView;
    private TextView mSetTitleView;
    private FrameLayout mVideoFrame;
    private FrameLayout mSetsPanelFrame;
    private FrameLayout mSetsPanel;
    private ListView mSetsList;
    private Button mPrevButton;
    private Button mNextButton;
    private Button mStartButton;
    private PulsatingCircle mPulsatingCircle;

    private ExerciseVideoView mVideoView;
    private RestTimerView mRestTimerView;
    private WorkoutPlayFullscreenFragment mFullscreenFragment;
    private WorkoutFinishFragment mFinishFragment;

    private Workout mWorkout;
    /**
     * Stamped on every SetStats built for this run; a new attempt takes MAX(attempt) + 1 from
     * stats.
     */
    private int mAttempt;
    /**
     * Indexes both mWorkout.getExercises() and mSets, which createSets builds in the same order,
     * so one index serves both.
     */
    private int mExerciseIndex;
    // One list of sets per workout exercise; a set is done once it is saved to stats as completed
    private List<List<SetStats>> mSets = new ArrayList<List<SetStats>>();
    /**
     * The set between Start and Done; while it is non-null, Prev and Next are disabled,
     * selectExercise refuses to move and the Start button reads Done.
     */
    private SetStats mRunningSet;

    private SQLiteDatabase mDatabase;
    private WorkoutsPlayListener mListener;

    /**
     * Kept as fields so close can remove the very same objects from EventService.
     */
    private EventService.Command mPauseCommand;
    private EventService.Command mResumeCommand;

    public WorkoutsPlayFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        this.mDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.workouts_play, this);

        this.mTitleView = (TextView) this.mView.findViewById(R.id.title);
        this.mExerciseNameView = (TextView) this.mView.findViewById(R.id.exercise_name);
        this.mExerciseNumberView = (TextView) this.mView.findViewById(R.id.exercise_number);
        this.mSetTitleView = (TextView) this.mView.findViewById(R.id.active_set_title);
        this.mVideoFrame = (FrameLayout) this.mView.findViewById(R.id.video_frame);
        this.mSetsPanelFrame = (FrameLayout) this.mView.findViewById(R.id.sets_panel_frame);
        this.mSetsPanel = (FrameLayout) this.mView.findViewById(R.id.sets_panel);
        this.mSetsList = (ListView) this.mView.findViewById(R.id.sets_list);
        this.mSetsList.setDividerHeight(0);
        this.mPulsatingCircle = (PulsatingCircle) this.mView.findViewById(R.id.pulsating_circle);

        ((Button) this.mView.findViewById(R.id.back_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        ((Button) this.mView.findViewById(R.id.stop_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) this.mView.findViewById(R.id.fullscreen_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });

        this.mPrevButton = (Button) this.mView.findViewById(R.id.prev_button);
        this.mPrevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectExercise(mExerciseIndex - 1);
            }
        });

        this.mNextButton = (Button) this.mView.findViewById(R.id.next_button);
        this.mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectExercise(mExerciseIndex + 1);
            }
        });

        this.mStartButton = (Button) this.mView.findViewById(R.id.start_button);
        this.mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts the next set and completes the running one.
                if (mRunningSet == null) {
                    startSet();
                } else {
                    completeSet();
                }
            }
        });

        this.mPauseCommand = new EventService.Command() {
            @Override
            public void onCommand(Object data) {
                // Only the inline video is stopped; while fullscreen is open the inline view does
                // not exist.
                if (mFullscreenFragment == null) stopVideo();
            }
        };
        this.mResumeCommand = new EventService.Command() {
            @Override
            public void onCommand(Object data) {
                // The inline video is not restarted behind the fullscreen view or the finish
                // summary.
                if (mFullscreenFragment == null && mFinishFragment == null) playVideo();
            }
        };
        EventService.getInstance().addSubscription("MainActivityPaused", this.mPauseCommand);
        EventService.getInstance().addSubscription("MainActivityResume", this.mResumeCommand);
    }

    public void setWorkoutsPlayListener(WorkoutsPlayListener listener) {
        this.mListener = listener;
    }

    public void setWorkout(Workout workout) {
        this.mWorkout = workout;
        this.mTitleView.setText(workout.name);

        // The Workout key is written by saveState only once some set is completed and removed by
        // clearState, so its presence marks a paused attempt.
        if (!getPreferences().contains(getPrefix() + "Workout")) {
            startAttempt();
            return;
        }

        // A paused attempt of this workout
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.mContext, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(this.mContext.getString(R.string.play_resume_title));
        builder.setMessage(this.mContext.getString(R.string.play_resume_desc));
        builder.setCancelable(false);
        builder.setPositiveButton(this.mContext.getString(R.string.play_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                restoreAttempt();
            }
        });
        builder.setNegativeButton(this.mContext.getString(R.string.play_start_over), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only the saved keys are removed; stats rows already saved for the old attempt
                // are left as they are, and the new attempt gets a fresh number.
                clearState();
                startAttempt();
            }
        });
        builder.show();
    }

    // true if the player can be closed now; false if it asks first and finishes later through onDone
    public boolean back() {
        // Asks only when progress exists, a running set or a completed one, and no summary is
        // showing; once finish has shown the summary, back closes at once.
        if (this.mFinishFragment == null && (this.mRunningSet != null || hasCompletedSets())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.mContext, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(this.mContext.getString(R.string.play_leave_title));
            builder.setMessage(this.mContext.getString(R.string.play_leave_desc));
            builder.setCancelable(false);
            builder.setPositiveButton(this.mContext.getString(R.string.leave), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    close();
                    // Leave does not clear the saved keys, so the attempt can still be resumed
                    // later.
                    if (mListener != null) mListener.onDone(mWorkout);
                }
            });
            builder.setNegativeButton(this.mContext.getString(R.string.cancel), null);
            builder.show();

            return false;
        }

        close();
        if (this.mListener != null) this.mListener.onDone(this.mWorkout);

        return true;
    }

    /* ATTEMPTS */

    private void startAttempt() {
        // Attempt numbers are unique over the whole stats table, so one attempt never mixes with another workout's
        Cursor cursor = this.mDatabase.rawQuery("SELECT MAX(attempt) FROM stats", null);
        cursor.moveToFirst();
        // The next number follows the highest in the table; with 7 as highest, this attempt is 8.
        this.mAttempt = cursor.getInt(0) + 1;
        cursor.close();

        // mAttempt must be set before createSets, because createSet stamps it on each new record.
        createSets(null);
        selectExercise(0);
    }

    private void restoreAttempt() {
        SharedPreferences prefs = getPreferences();
        this.mAttempt = prefs.getInt(getPrefix() + "Attempt", 0);

        // Statuses separates exercises with ";" and sets with ","; "12,-1;-1,-1" means the first
        // set of the first exercise is stats row 12 and the other three sets are still to play.
        createSets(prefs.getString(getPrefix() + "Statuses", "").split(";"));
        selectExercise(prefs.getInt(getPrefix() + "Exercise", 0));
    }

    // Statuses: per exercise, the stats id of each set ("-1" while not done)
    private void createSets(String[] statuses) {
        this.mSets.clear();

        List<WorkoutExercise> exercises = this.mWorkout.getExercises();
        for (int i = 0; i < exercises.size(); i++) {
            WorkoutExercise workoutExercise = exercises.get(i);
            // An exercise with no saved entry, for example when the workout now has more exercises
            // than were saved, gets only fresh sets.
            String[] ids = (statuses != null && i < statuses.length) ? statuses[i].split(",") : new String[0];

            List<SetStats> sets = new ArrayList<SetStats>();
            for (int j = 0; j < workoutExercise.getSets().size(); j++) {
                SetStats done = null;
                // Empty entries and "-1" are skipped, so only real row ids are loaded from the
                // database.
                if (j < ids.length && ids[j].length() > 0 && !ids[j].equals("-1")) {
                    done = new SetStats(this.mDatabase, Integer.valueOf(ids[j]));
                }
                // a row deleted meanwhile (progress editor) is played again
                sets.add(done != null && done.isCompleted != null && done.isCompleted ? done : createSet(workoutExercise, workoutExercise.getSets().get(j)));
            }
            this.mSets.add(sets);
        }
    }

    /**
     * Copies the planned values of one workout set into a stats record stamped with user, workout,
     * exercise and attempt; completeSet is where it is saved.
     */
    private SetStats createSet(WorkoutExercise workoutExercise, Set set) {
        SetStats setStats = new SetStats(this.mDatabase);
        setStats.userID = DataHelper.getInstance().getCurrentUser().identifier;
        setStats.workoutID = this.mWorkout.identifier;
        setStats.exerciseID = workoutExercise.identifier;
        setStats.exerciseNumber = workoutExercise.exercise.number;
        setStats.attempt = this.mAttempt;
        setStats.repeats = set.repeats;
        setStats.weight = set.weight;
        setStats.weightType = set.weightType;
        setStats.hasWeight = set.hasWeight;
        setStats.limbs = set.limbs;
        setStats.heart = set.heart;
        return setStats;
    }

    private boolean hasCompletedSets() {
        for (List<SetStats> sets : this.mSets) {
            for (SetStats set : sets) {
                if (set.isCompleted) return true;
            }
        }
        return false;
    }

    /**
     * Searches round-robin from the current exercise, so it stays put while that one has sets
     * left; with 4 exercises and current index 2 it checks 2, 3, 0, 1 and returns -1 when none has
     * an unfinished set.
     */
    private int nextExerciseIndex() {
        for (int i = 0; i < this.mSets.size(); i++) {
            int index = (this.mExerciseIndex + i) % this.mSets.size();
            if (nextSet(index) != null) return index;
        }
        return -1;
    }

    /**
     * Returns the first not-completed set in list order, so sets are played top to bottom.
     */
    private SetStats nextSet(int exerciseIndex) {
        for (SetStats set : this.mSets.get(exerciseIndex)) {
            if (!set.isCompleted) return set;
        }
        return null;
    }

    /* PAUSED STATE */

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext);
    }

    private String getPrefix() {
        // Keys read like "5_12_Attempt" for user 5 and workout 12, so each user and workout keep
        // their own paused attempt.
        return DataHelper.getInstance().getCurrentUser().identifier + "_" + this.mWorkout.identifier + "_";
    }

    private void saveState() {
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < this.mSets.size(); i++) {
            if (i > 0) statuses.append(";");
            for (int j = 0; j < this.mSets.get(i).size(); j++) {
                SetStats set = this.mSets.get(i).get(j);
                if (j > 0) statuses.append(",");
                // A completed set writes its stats id, any other -1; two exercises of two sets,
                // with only the first set done as row 40, give "40,-1;-1,-1".
                statuses.append(set.isCompleted ? set.identifier : -1);
            }
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        // Only the presence of this key is checked by setWorkout; restoreAttempt reads the other
        // three.
        editor.putInt(getPrefix() + "Workout", this.mWorkout.identifier);
        editor.putInt(getPrefix() + "Attempt", this.mAttempt);
        editor.putInt(getPrefix() + "Exercise", this.mExerciseIndex);
        editor.putString(getPrefix() + "Statuses", statuses.toString());
        editor.commit();
    }

    private void clearState() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(getPrefix() + "Workout");
        editor.remove(getPrefix() + "Attempt");
        editor.remove(getPrefix() + "Exercise");
        editor.remove(getPrefix() + "Statuses");
        editor.commit();
    }

    /* EXERCISES AND SETS */

    private void selectExercise(int index) {
        // Refused while a set is running or the index is out of range; the controls are still
        // refreshed, so Prev and Next at the ends only redraw.
        if (this.mRunningSet != null || index < 0 || index >= this.mSets.size()) {
            updateControls();
            return;
        }

        this.mExerciseIndex = index;
        WorkoutExercise workoutExercise = this.mWorkout.getExercises().get(index);

        final List<SetStats> sets = this.mSets.get(index);
        // A new adapter is built over the list held in mSets each time the exercise changes.
        SetsEditAdapter adapter = new SetsEditAdapter(this.mContext, sets, workoutExercise.exercise.weightEquipment);
        adapter.setSetsEditAdapterListener(new SetsEditAdapter.SetsEditAdapterListener() {
            @Override
            public void onSetChange(SetStats set) {
                // A completed set that is edited is written straight back to its stats row.
                if (set.isCompleted) set.save();
            }
        });
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // a set was done or deleted
                if (mRunningSet != null && !sets.contains(mRunningSet)) mRunningSet = null;
                if (hasCompletedSets()) saveState();
                updateControls();
            }
        });
        this.mSetsList.setAdapter(adapter);
        // a paused attempt resumes at this exercise
        if (hasCompletedSets()) saveState();

        if (this.mFullscreenFragment != null) {
            this.mFullscreenFragment.stopVideo();
            this.mFullscreenFragment.setExercise(workoutExercise.exercise);
            this.mFullscreenFragment.playVideo();
        } else {
            // playVideo does nothing while a video view exists, so the old one is removed first to
            // load this exercise.
            stopVideo();
            playVideo();
        }

        updateControls();
    }

    private void updateControls() {
        // A workout without exercises disables every control and returns before
        // get(mExerciseIndex) would fail.
        if (this.mSets.size() == 0) {
            this.mStartButton.setEnabled(false);
            this.mPrevButton.setEnabled(false);
            this.mNextButton.setEnabled(false);
            return;
        }

        WorkoutExercise workoutExercise = this.mWorkout.getExercises().get(this.mExerciseIndex);
        this.mExerciseNameView.setText(workoutExercise.exercise.name);
        this.mExerciseNumberView.setText(this.mContext.getString(R.string.play_exercise_number, this.mExerciseIndex + 1, this.mSets.size()));

        List<SetStats> sets = this.mSets.get(this.mExerciseIndex);
        SetStats set = this.mRunningSet != null ? this.mRunningSet : nextSet(this.mExerciseIndex);
        // The title shows the running or next set; with the first 2 of 4 sets done, the string
        // gets 3 and 4, and when none is left the finished text shows and Start is disabled.
        this.mSetTitleView.setText(set != null ? this.mContext.getString(R.string.set_number, sets.indexOf(set) + 1, sets.size()) : this.mContext.getString(R.string.that_it));

        this.mStartButton.setEnabled(set != null);
        this.mStartButton.setText(this.mContext.getString(this.mRunningSet != null ? R.string.done : R.string.play_start));
        this.mPulsatingCircle.setVisibility(this.mRunningSet != null ? View.VISIBLE : View.INVISIBLE);
        this.mPrevButton.setEnabled(this.mRunningSet == null && this.mExerciseIndex > 0);
        this.mNextButton.setEnabled(this.mRunningSet == null && this.mExerciseIndex < this.mSets.size() - 1);
    }

    private void startSet() {
        // null when every set of this exercise is done; nothing changes then.
        this.mRunningSet = nextSet(this.mExerciseIndex);
        if (this.mRunningSet == null) return;

        this.mRunningSet.startTime = new Date();
        updateControls();
    }

    // Records the running set as one completed row of stats, then rests or finishes
    private void completeSet() {
        this.mRunningSet.endTime = new Date();
        // Marked completed before saving so the row is stored as completed; mRunningSet is cleared
        // before the notify so the adapter's observer sees no running set and saves the paused
        // state with this set's new id.
        this.mRunningSet.isCompleted = true;
        this.mRunningSet.save();
        this.mRunningSet = null;
        ((SetsEditAdapter) this.mSetsList.getAdapter()).notifyDataSetChanged();

        // -1 means every set of every exercise is completed.
        if (nextExerciseIndex() == -1) {
            finish();
        } else {
            showRest();
        }
    }

    private void showRest() {
        // completeSet calls this only when an unfinished set exists, so index is never -1 here.
        int index = nextExerciseIndex();
        List<SetStats> sets = this.mSets.get(index);

        this.mRestTimerView = new RestTimerView(this.mContext, null);
        this.mRestTimerView.setClickable(true);
        this.mRestTimerView.setBackgroundColor(Color.BLACK);
        // Resting within the same exercise titles the timer with the next set number; moving on
        // titles it with the next exercise's name.
        if (index == this.mExerciseIndex) {
            this.mRestTimerView.setTitle(this.mContext.getString(R.string.set_number, sets.indexOf(nextSet(index)) + 1, sets.size()));
        } else {
            this.mRestTimerView.setTitle(this.mWorkout.getExercises().get(index).exercise.name);
        }
        this.mRestTimerView.setOnRestTimerListener(new RestTimerView.OnRestTimerListener() {
            @Override
            public void onRestTimerClose() {
                hideRest();

                // Recomputed on close; the player moves only when the next unfinished set belongs
                // to another exercise.
                int index = nextExerciseIndex();
                if (index != mExerciseIndex && index != -1) {
                    selectExercise(index);
                }
            }
        });
        // Laid over the sets panel; being clickable, it takes the touches meant for the list
        // below.
        this.mSetsPanel.addView(this.mRestTimerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.mRestTimerView.startTimer();

        if (this.mFullscreenFragment != null) this.mFullscreenFragment.setTimerVisible(true);
    }

    private void hideRest() {
        // Does nothing when no rest is showing, so finish and close can call it in any state.
        if (this.mRestTimerView == null) return;

        this.mRestTimerView.stopTimer();
        this.mSetsPanel.removeView(this.mRestTimerView);
        this.mRestTimerView = null;

        if (this.mFullscreenFragment != null) this.mFullscreenFragment.setTimerVisible(false);
    }

    /* FINISH */

    private void finish() {
        // A set still running at this point is dropped without being saved.
        this.mRunningSet = null;
        hideRest();
        closeFullscreen();
        stopVideo();
        // Clearing the keys means this attempt is no longer offered for resuming.
        clearState();
        DataHelper.getInstance().loadActiveWorkouts();

        this.mFinishFragment = new WorkoutFinishFragment(this.mContext, null);
        this.mFinishFragment.setClickable(true);
        this.mFinishFragment.setBackgroundColor(Color.BLACK);
        this.mFinishFragment.setWorkout(this.mWorkout, this.mAttempt);
        this.mFinishFragment.setWorkoutFinishFragmentListener(new WorkoutFinishFragment.WorkoutFinishFragmentListener() {
            @Override
            public void onRepeat() {
                // Repeat removes the summary and starts a new attempt with a fresh number; the
                // event subscriptions stay active.
                removeView(mFinishFragment);
                mFinishFragment = null;
                startAttempt();
            }

            @Override
            public void onFinish() {
                close();
                if (mListener != null) mListener.onDone(mWorkout);
            }
        });
        addView(this.mFinishFragment, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void close() {
        hideRest();
        closeFullscreen();
        stopVideo();

        // The same command objects as were subscribed must be passed for removal.
        EventService.getInstance().removeSubscription("MainActivityPaused", this.mPauseCommand);
        EventService.getInstance().removeSubscription("MainActivityResume", this.mResumeCommand);

        DataHelper.getInstance().loadActiveWorkouts();
    }

    /* VIDEO */

    private void playVideo() {
        // At most one inline video exists, and only when the workout has exercises.
        if (this.mVideoView != null || this.mSets.size() == 0) return;

        this.mVideoView = new ExerciseVideoView(this.mContext, null);
        // Index 0 places the video beneath any other children already in the frame.
        this.mVideoFrame.addView(this.mVideoView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.mVideoView.setExercise(this.mWorkout.getExercises().get(this.mExerciseIndex).exercise);
        this.mVideoView.playVideo();
    }

    private void stopVideo() {
        if (this.mVideoView == null) return;

        this.mVideoView.stopVideo();
        this.mVideoFrame.removeView(this.mVideoView);
        this.mVideoView = null;
    }

    // The video over the whole screen, with the sets panel moved into it
    private void openFullscreen() {
        if (this.mFullscreenFragment != null || this.mSets.size() == 0) return;

        // The inline video is stopped before the fullscreen view plays its own.
        stopVideo();

        this.mFullscreenFragment = new WorkoutPlayFullscreenFragment(this.mContext);
        this.mFullscreenFragment.setExercise(this.mWorkout.getExercises().get(this.mExerciseIndex).exercise);
        this.mFullscreenFragment.setWorkoutPlayFullscreenFragmentListener(new WorkoutPlayFullscreenFragment.WorkoutPlayFullscreenFragmentListener() {
            @Override
            public void onClose() {
                WorkoutPlayFullscreenFragment fullscreenFragment = mFullscreenFragment;
                // The field is nulled first, so pause, resume and selectExercise go back to using
                // the inline video.
                mFullscreenFragment = null;

                fullscreenFragment.stopVideo();
                fullscreenFragment.detachSets(mSetsPanel);
                // The sets panel is returned to its frame before the fullscreen view is removed
                // from the main frame.
                mSetsPanelFrame.addView(mSetsPanel);
                MainActivity.mMainFrame.removeView(fullscreenFragment);

                playVideo();
            }
        });
        // Added to the activity's main frame so it covers the whole screen.
        MainActivity.mMainFrame.addView(this.mFullscreenFragment);

        // The panel must leave its frame first, since an Android view can have only one parent.
        this.mSetsPanelFrame.removeView(this.mSetsPanel);
        this.mFullscreenFragment.attachSets(this.mSetsPanel);
        this.mFullscreenFragment.setTimerVisible(this.mRestTimerView != null);
        this.mFullscreenFragment.playVideo();
    }

    private void closeFullscreen() {
        // Does nothing unless fullscreen is open.
        if (this.mFullscreenFragment != null) this.mFullscreenFragment.close();
    }
}
