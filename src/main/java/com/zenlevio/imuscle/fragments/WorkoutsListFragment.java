/*
 * Shows one of three workout lists (presets, the current user's own, or favourites), chosen by the
 * type passed to the constructor, as a searchable list whose rows can be dragged to reorder. It
 * opens play, edit, import, copy and send screens by adding views over the list in its main frame.
 * update() takes the list for the type from the DataHelper singleton. search() filters that list
 * by name and builds a fresh adapter whose callbacks lead to play, edit, favorite, delete, copy
 * and send. playFragment, editFragment and workoutCopyFragment each hold at most one open screen
 * and are nulled when its closing animation ends, which lets the next one open. Exercise
 * animations for the visible rows load one second after the list settles and are cancelled as soon
 * as scrolling starts.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.WorkoutsAdapter;
import com.zenlevio.imuscle.data.Set;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.AnimationsLoader;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.FavoritesPopupView;
import com.zenlevio.imuscle.views.ImportFileView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.SearchField;
import com.zenlevio.imuscle.views.TouchListView;
import com.zenlevio.imuscle.views.WorkoutSendView;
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
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A LinearLayout rather than an Android Fragment: it inflates workouts_list into itself and is
 * placed in the view hierarchy directly.
 */
public class WorkoutsListFragment extends LinearLayout {
    /**
     * List types; update() and updateTitle() treat any other value as PRESETS.
     */
    public static final int PRESETS = 0;
    public static final int MY = 1;
    public static final int FAVORITES = 2;

    private WorkoutsListFragmentListener mListener;

    private Context mContext;

    private View mView;
    private FrameLayout mMainFrame;
    private RelativeLayout mHintFrame, mHintFavFrame;
    private TextView mHintView;
    private TouchListView mListView;
    private Button mEditButton, mAddButton, mImportButton;
    private SearchField mSearchField;
    /**
     * The unfiltered list for mType as returned by DataHelper; search() and scrollToWorkout() read
     * it, and delete() removes from it directly.
     */
    private ArrayList<Workout> mWorkouts;
    private WorkoutsAdapter mAdapter;
    private PopupView mPopupView;
    /**
     * Open overlay screens, non-null only while shown in mMainFrame; the guards in play, edit,
     * copy and the Add button rely on them to refuse a second one.
     */
    private WorkoutsPlayFragment playFragment;
    private WorkoutsEditFragment editFragment;
    private WorkoutCopyFragment workoutCopyFragment;

    private int mType;
    /**
     * When true, the adapter and list are in edit mode, and play, info, send, favourite and edit
     * requests are ignored.
     */
    private boolean mEditMode;

    /**
     * Loads and plays exercise animations for the views handed to it; the scroll listener cancels
     * and stops them.
     */
    private AnimationsLoader mAnimationsLoader;
    private ArrayList<AnimationDrawable> animationDrawables;

    /**
     * Set when scrolling starts so that a pending delayed run from loadAnimations() skips its
     * work; each loadAnimations() call clears it.
     */
    private boolean mCancelAnimation;
    /**
     * Handler for the UserDidChanged event; it is subscribed only while this view is attached to a
     * window.
     */
    private EventService.Command mUserChangedCommand;

    /**
     * Builds the whole view tree, wires the list, search and button listeners, sets button
     * visibility by type and fills the list. The user-change handler is created here but only
     * subscribed once the view is attached.
     */
    public WorkoutsListFragment(Context context, int type) {
        super(context, null);

        mContext = context;
        mType = type;
        mEditMode = false;
        mAnimationsLoader = new AnimationsLoader(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout as children, so mView is this view
        // and the finds below search its own subtree.
        mView = inflater.inflate(R.layout.workouts_list, this);
        animationDrawables = new ArrayList<AnimationDrawable>();

        mMainFrame = (FrameLayout)mView.findViewById(R.id.main_frame);
        mHintFrame = (RelativeLayout)mView.findViewById(R.id.hint_frame);
        mHintFavFrame = (RelativeLayout)mView.findViewById(R.id.hint_fav_frame);
        mHintView = (TextView)mView.findViewById(R.id.hint_view);
        // Both hint panels start hidden; search() decides which one, if any, to show.
        mHintFrame.setVisibility(View.INVISIBLE);
        mHintFavFrame.setVisibility(View.INVISIBLE);

        mListView = (TouchListView)mView.findViewById(R.id.workouts_list);
        mListView.setDividerHeight(0);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle restarts the delayed animation load for the rows now visible; any other
                // state (touch scroll or fling) cancels pending and running animations at once.
                if (scrollState == SCROLL_STATE_IDLE) {
                    loadAnimations();
                }
                else {
                    mCancelAnimation = true;
                    mAnimationsLoader.cancelLoadingAnimations();
                    mAnimationsLoader.stopAnimations();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }
        });
        mListView.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // moveItem is called on whatever adapter search() last installed, which holds the
                // filtered rows.
                WorkoutsAdapter adapter = (WorkoutsAdapter)mListView.getAdapter();
                adapter.moveItem(from, to);
            }
        });
        mListView.setTouchListViewListener(new TouchListView.TouchListViewListener() {
            @Override
            public void onDragStarted(View view) {
                // Swaps the row's border drawable to the selected version while the row is
                // dragged, and back in onDragFinished; each row layout must contain a LinearLayout
                // with id border.
                LinearLayout exerciseBorder = (LinearLayout)view.findViewById(R.id.border);
                exerciseBorder.setBackground(getResources().getDrawable(R.drawable.exercise_border_selected));
            }

            @Override
            public void onDragFinished(View view) {
                LinearLayout exerciseBorder = (LinearLayout)view.findViewById(R.id.border);
                exerciseBorder.setBackground(getResources().getDrawable(R.drawable.exercise_border));
            }
        });

        mSearchField = (SearchField)mView.findViewById(R.id.search_field);
        mSearchField.setHint(mContext.getString(R.string.search_placeholder));
        // Filtering runs on done and on clear, not on each keystroke, because onChange does
        // nothing.
        mSearchField.setOnSearchFieldListener(new SearchField.OnSearchFieldListener() {
            @Override
            public void onDone(String text) {
                search(mSearchField.getText());
            }

            @Override
            public void onChange(String text) {
            }

            @Override
            public void onClear(String text) {
                search(mSearchField.getText());
            }
        });

        mEditButton = (Button)mView.findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });

        mAddButton = (Button)mView.findViewById(R.id.add_button);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one editor at a time; a tap while one is open is ignored.
                if (editFragment != null) return;

                // New workout owned by the current user; its orderID is the current count of my
                // workouts, e.g. 4 existing workouts give orderID 4.
                Workout workout = new Workout(DatabaseHelper.getInstance(mContext).getWritableDatabase());
                workout.userID = DataHelper.getInstance().getCurrentUser().identifier;
                workout.isUser = true;
                workout.orderID = DataHelper.getInstance().getWorkouts().size();

                editFragment = new WorkoutsEditFragment(mContext, null);
                editFragment.setWorkout(workout);
                mMainFrame.addView(editFragment);

                Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
                editFragment.startAnimation(alphaAnimation);

                WorkoutsEditFragment.WorkoutsEditListener listener = new WorkoutsEditFragment.WorkoutsEditListener() {
                    @Override
                    public void onDone(Workout workout) {
                        // Rebuilds the list underneath while the editor still covers it, before
                        // the slide-out starts.
                        search(mSearchField.getText());

                        Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                        editFragment.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Removal and nulling wait for the slide-out to end, so
                                // editFragment stays set, and new editors stay blocked, for the
                                // whole animation.
                                mMainFrame.removeView(editFragment);
                                editFragment = null;

                                updateTitle();

                                // Tells the owner the overlay is gone, after the title has been
                                // set back to this list's title.
                                if (mListener != null) mListener.onWorkoutClose();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                        editFragment.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mMainFrame.removeView(editFragment);
                                editFragment = null;

                                updateTitle();

                                if (mListener != null) mListener.onWorkoutClose();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                };
                editFragment.setWorkoutsEditListener(listener);
            }
        });

        mImportButton = (Button)mView.findViewById(R.id.import_button);
        mImportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tablets show the importer in an anchored popup; phones add it straight into
                // mMainFrame over the list.
                final ImportFileView importFileView = new ImportFileView(mContext);
                if (Utils.isTablet(mContext)) {
                    importFileView.setImportFileViewListener(new ImportFileView.ImportFileViewListener() {
                        @Override
                        public void onCancel() {
                            mPopupView.dismiss(true);
                        }

                        @Override
                        public void onImport(Workout workout) {
                            mPopupView.dismiss(true);

                            // Both DataHelper lists are reloaded before update() reads the one for
                            // mType; the list then jumps to the imported workout by name.
                            DataHelper.getInstance().loadWorkouts();
                            DataHelper.getInstance().loadFavoritesWorkouts();
                            update();

                            scrollToWorkout(workout.name);
                        }
                    });
                    // Popup content size is 250 by 400 dp, converted to pixels for this screen.
                    importFileView.setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDpToPixels(mContext, 250), Utils.convertDpToPixels(mContext, 400)));

                    mPopupView = new PopupView(mContext);
                    mPopupView.setPopupViewListener(new PopupView.PopupViewListener() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                    mPopupView.setContentView(importFileView);
                    // Anchored to the Import button with the arrow pointing up; the listener above
                    // dismisses it on cancel or import.
                    mPopupView.showInView(mMainFrame, mImportButton, PopupView.ARROW_DIRECTION_UP, true);
                }
                else {
                    importFileView.setImportFileViewListener(new ImportFileView.ImportFileViewListener() {
                        @Override
                        public void onCancel() {
                            mMainFrame.removeView(importFileView);
                        }

                        @Override
                        public void onImport(Workout workout) {
                            mMainFrame.removeView(importFileView);

                            DataHelper.getInstance().loadWorkouts();
                            DataHelper.getInstance().loadFavoritesWorkouts();
                            update();

                            scrollToWorkout(workout.name);
                        }
                    });
                    mMainFrame.addView(importFileView);
                }
            }
        });

        // Editing, adding and importing are offered only on the MY list.
        if (mType == WorkoutsListFragment.MY) {
            mEditButton.setVisibility(View.VISIBLE);
            mAddButton.setVisibility(View.VISIBLE);
            mImportButton.setVisibility(View.VISIBLE);
        }
        else {
            mEditButton.setVisibility(View.GONE);
            mAddButton.setVisibility(View.GONE);
            mImportButton.setVisibility(View.GONE);
        }

        // Fills the list and sets the activity title once the views exist; this first search()
        // also creates mAdapter, which toggleEditMode() needs.
        update();
        updateTitle();

        mUserChangedCommand = new EventService.Command() {
            @Override
            public void onCommand(Object data) {
                // A user change discards any open copy dialog, then reloads both lists and
                // refreshes this one.
                mMainFrame.removeView(workoutCopyFragment);
                workoutCopyFragment = null;

                DataHelper.getInstance().loadWorkouts();
                DataHelper.getInstance().loadFavoritesWorkouts();
                update();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing here and unsubscribing in onDetachedFromWindow ties the event subscription
        // to the time the view is in a window.
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
    }

    /* ACCESSORS */

    public void editWorkout(Workout workout) {
        // Public entry to the same guarded edit path the adapter uses; non-user workouts are
        // edited as a copy.
        edit(workout);
    }

    /* PUBLIC */

    public boolean closeWorkout() {
        // Returns true when this list can be left: nothing is open, or every open screen accepted
        // its back(). If the player refuses, false is returned without asking the editor.
        if (playFragment != null) {
            if (!playFragment.back()) {
                return false;
            }
        }

        if (editFragment != null) {
            if (editFragment.back()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    public void update() {
        // Leaves edit mode first, so a refresh always shows the list in normal mode; the toggle
        // relies on mAdapter from an earlier search().
        if (mEditMode) toggleEditMode();

        // Picks the source list for the type; unknown types fall back to presets.
        if (mType == PRESETS) {
            mWorkouts = DataHelper.getInstance().getPresets();
        }
        else if (mType == MY) {
            mWorkouts = DataHelper.getInstance().getWorkouts();
        }
        else if (mType == FAVORITES) {
            mWorkouts = DataHelper.getInstance().getFavoritesWorkouts();
        }
        else {
            mWorkouts = DataHelper.getInstance().getPresets();
        }

        // Keeps any text already in the search field applied to the new list.
        search(mSearchField.getText().toString());
    }

    /**
     * Sets the activity-wide title for the list type; it is called again after each overlay
     * closes.
     */
    public void updateTitle() {
        if (mType == PRESETS) {
            MainActivity.setTitle(mContext.getString(R.string.workouts_presets));
        }
        else if (mType == MY) {
            MainActivity.setTitle(mContext.getString(R.string.workout_my));
        }
        else if (mType == FAVORITES) {
            MainActivity.setTitle(mContext.getString(R.string.workouts_favorite));
        }
        else {
            MainActivity.setTitle(mContext.getString(R.string.workouts_presets));
        }
    }

    public void scrollToWorkout(String workoutName) {
        // Finds the first workout whose name matches exactly. The index is counted over the
        // unfiltered mWorkouts, so it equals the list row when nothing is filtered out; with no
        // match the position is left unchanged.
        int index = 0;
        for (Workout workout : mWorkouts) {
            if (workout.name.equals(workoutName)) {
                // the list has just been given a new adapter: a smooth scroll has no rows to start from
                this.mListView.setSelection(index);
                break;
            }

            index++;
        }
    }

    /* PRIVATE */

    private void search(String text) {
        // Case-insensitive substring match on the name; empty text keeps every workout. Example:
        // "LEG" keeps "Leg day" and "Single leg" but not "Arms". Each call builds and installs a
        // new adapter.
        ArrayList<Workout> filteredWorkouts = new ArrayList<Workout>();
        for (Workout workout : mWorkouts) {
            if (text.length() > 0) {
                if (workout.name.toLowerCase().contains(text.toLowerCase())) {
                    filteredWorkouts.add(workout);
                }
            }
            else {
                filteredWorkouts.add(workout);
            }
        }

        mAdapter = new WorkoutsAdapter(mContext, filteredWorkouts);
        // The new adapter takes the current mode, so re-filtering keeps the rows in or out of edit
        // mode as before.
        mAdapter.setEditMode(mEditMode);
        // Each adapter callback leads to one private action here, and the mEditMode checks inside
        // those actions gate them.
        mAdapter.setWorkoutsAdapterListener(new WorkoutsAdapter.WorkoutsAdapterListener() {
            @Override
            public void onPlay(Workout workout) {
                play(workout);
            }

            @Override
            public void onInfo(View view, final Workout workout) {
                // Info, like send, does nothing in edit mode.
                if (mEditMode) return;

                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View workoutInfoView = inflater.inflate(R.layout.workout_info, null);

                TextView titleView = (TextView)workoutInfoView.findViewById(R.id.title);
                titleView.setText(workout.name);

                TextView noteView = (TextView)workoutInfoView.findViewById(R.id.note);
                noteView.setMovementMethod(ScrollingMovementMethod.getInstance());
                // An empty note shows a placeholder text; the note must be non-null here.
                if (workout.note.length() == 0) {
                    noteView.setText(mContext.getString(R.string.no_description));
                }
                else {
                    noteView.setText(workout.note);
                }

                if (Utils.isTablet(mContext)) {
                    // The tablet popup is 400 dp wide and shown inside mMainFrame.
                    workoutInfoView.setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDpToPixels(mContext, 400), LayoutParams.WRAP_CONTENT));

                    PopupView frame = new PopupView(mContext);
                    frame.setContentView(workoutInfoView);

                    // The arrow direction follows the row's position. With a frame 800 px high, a
                    // row at y 500 is in the lower half, so ARROW_DIRECTION_DOWN is used; a row at
                    // y 300 gets ARROW_DIRECTION_UP.
                    if (Utils.locationOnParent(view, mMainFrame).y > mMainFrame.getHeight() / 2) {
                        frame.showInView(mMainFrame, view, PopupView.ARROW_DIRECTION_DOWN, true);
                    }
                    else {
                        frame.showInView(mMainFrame, view, PopupView.ARROW_DIRECTION_UP, true);
                    }
                }
                else {
                    // On phones the width is the activity's main frame minus 20 dp. For example, a
                    // 1080 px frame at density 3 gives 1080 - 60 = 1020 px.
                    workoutInfoView.setLayoutParams(new FrameLayout.LayoutParams((MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20)), LayoutParams.WRAP_CONTENT));

                    PopupView frame = new PopupView(mContext);
                    frame.setContentView(workoutInfoView);

                    if (Utils.locationOnParent(view, mMainFrame).y > mMainFrame.getHeight() / 2) {
                        frame.showInView(MainActivity.mMainFrame, view, PopupView.ARROW_DIRECTION_DOWN, true);
                    }
                    else {
                        frame.showInView(MainActivity.mMainFrame, view, PopupView.ARROW_DIRECTION_UP, true);
                    }
                }
            }

            @Override
            public void onEdit(Workout workout) {
                edit(workout);
            }

            @Override
            public void onSend(final Workout workout) {
                if (mEditMode) return;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The preference show_send_alert, default true, decides whether a confirmation
                // view appears before sending; when it was never set, the view is shown.
                boolean showAlert = settings.getBoolean("show_send_alert", true);

                if (showAlert) {
                    WorkoutSendView workoutSendView = new WorkoutSendView(mContext, null);
                    workoutSendView.setWorkoutSendListener(new WorkoutSendView.WorkoutSendListener() {
                        @Override
                        public void onSend() {
                            send(workout);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    mMainFrame.addView(workoutSendView);

                    // Fades the confirmation in over 500 ms.
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(500);
                    workoutSendView.startAnimation(anim);
                }
                else {
                    send(workout);
                }
            }

            @Override
            public void onFavorite(Workout workout) {
                favorite(workout);
            }

            @Override
            public void onDelete(Workout workout) {
                delete(workout);
            }

            @Override
            public void onCopy(Workout workout) {
                copy(workout);
            }
        });
        mListView.setAdapter(mAdapter);

        // The hints are reset and then chosen from the size of the unfiltered mWorkouts, so a
        // search that matches nothing does not show them; PRESETS never shows a hint.
        mHintFrame.setVisibility(View.INVISIBLE);
        mHintFavFrame.setVisibility(View.INVISIBLE);
        if (mType == WorkoutsListFragment.MY || mType == WorkoutsListFragment.FAVORITES) {
            if (mWorkouts.size() == 0) {
                // An empty list has nothing to edit, so the Edit button is hidden; on the MY list
                // it comes back once the list has workouts.
                mEditButton.setVisibility(View.GONE);

                if (mType == WorkoutsListFragment.MY) {
                    // The MY hint names the current user, so getCurrentUser() must be non-null
                    // here.
                    mHintView.setText(mContext.getString(R.string.hint_no_workouts, DataHelper.getInstance().getCurrentUser().name));
                    mHintFrame.setVisibility(View.VISIBLE);
                }
                else {
                    mHintFavFrame.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (mType == WorkoutsListFragment.MY) {
                    mEditButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Each rebuild schedules a fresh animation load for the rows that end up visible.
        loadAnimations();
    }

    private void toggleEditMode() {
        // Flips the mode on the flag, the adapter and the list together so all three agree; it
        // needs a non-null mAdapter.
        mEditMode = !mEditMode;
        mAdapter.setEditMode(mEditMode);
        mListView.setEditMode(mEditMode);
    }

    private void play(Workout workout) {
        // One player at a time, and none in edit mode.
        if (playFragment != null || mEditMode) return;

        playFragment = new WorkoutsPlayFragment(mContext, null);
        mMainFrame.addView(playFragment);

        playFragment.setWorkout(workout);

        Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
        playFragment.startAnimation(alphaAnimation);
        // The listener is set after the slide-in starts; only onDone closes the player here.
        playFragment.setWorkoutsPlayListener(new WorkoutsPlayFragment.WorkoutsPlayListener() {
            @Override
            public void onDone(Workout workout) {
                Log.v("iMuscle 2", "play onDone");

                Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                playFragment.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden first so the player is not drawn again before it is removed; the
                        // removal is posted so it runs in a later message-loop pass, outside this
                        // animation callback.
                        playFragment.setVisibility(View.INVISIBLE);

                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mMainFrame.removeView(playFragment);
                                // Nulling playFragment only after removal keeps play() blocked
                                // until the screen is gone.
                                playFragment = null;

                                updateTitle();

                                if (mListener != null) mListener.onWorkoutClose();
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    private void edit(Workout workout) {
        // One editor at a time, and none in edit mode.
        if (editFragment != null || mEditMode) return;

        // Non-user workouts are not edited in place. The editor gets a copy named with the
        // localized copy suffix, owned by the current user, with orderID set to the count of my
        // workouts; the copy keeps isUser false. E.g. "Full body" becomes "Full body Copy" when
        // the suffix string is "Copy".
        if (workout.isUser == false) {
            Workout copy = workout.copy();
            copy.name = workout.name + " " + mContext.getString(R.string.copy);
            copy.userID = DataHelper.getInstance().getCurrentUser().identifier;
            copy.isUser = false;
            copy.orderID = DataHelper.getInstance().getWorkouts().size();

            workout = copy;
        }

        editFragment = new WorkoutsEditFragment(mContext, null);
        editFragment.setWorkout(workout);
        mMainFrame.addView(editFragment);

        Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
        editFragment.startAnimation(alphaAnimation);

        WorkoutsEditFragment.WorkoutsEditListener listener = new WorkoutsEditFragment.WorkoutsEditListener() {
            @Override
            public void onDone(Workout workout) {
                // Same close sequence as the editor opened from the Add button: re-filter, slide
                // out, then remove, reset the title and notify the owner.
                search(mSearchField.getText().toString());

                Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                editFragment.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainFrame.removeView(editFragment);
                        editFragment = null;

                        updateTitle();

                        if (mListener != null) mListener.onWorkoutClose();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onCancel()
            {
                Animation alphaAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
                editFragment.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainFrame.removeView(editFragment);
                        editFragment = null;

                        updateTitle();

                        if (mListener != null) mListener.onWorkoutClose();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        };
        editFragment.setWorkoutsEditListener(listener);
    }

    private void favorite(Workout workout) {
        // Ignored in edit mode and when there is no current user; the flag is flipped in memory
        // before the row is written.
        if (mEditMode) return;

        if (DataHelper.getInstance().getCurrentUser() != null) {
            workout.isFavourite = !workout.isFavourite;

            SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
            SQLiteStatement stmt;

            // The new flag picks the statement: becoming a favourite inserts a (user, workout)
            // row, and leaving deletes it. Both statements bind the same two parameters in the
            // same order.
            if (workout.isFavourite) {
                stmt = db.compileStatement("INSERT INTO workouts_favourites (user_id, workout_id) VALUES (?, ?)");
            }
            else {
                stmt = db.compileStatement("DELETE FROM workouts_favourites WHERE user_id = ? AND workout_id = ?");
            }
            stmt.bindLong(1, DataHelper.getInstance().getCurrentUser().identifier);
            stmt.bindLong(2, workout.identifier);
            // executeUpdateDelete runs both statements; the returned row count is not checked.
            stmt.executeUpdateDelete();

            // Favourites are reloaded for every list type; only the favourites list re-filters,
            // and only when the workout was just removed from favourites.
            DataHelper.getInstance().loadFavoritesWorkouts();
            if (mType == FAVORITES && workout.isFavourite == false) {
                search(mSearchField.getText().toString());
            }

            // A 100 dp square badge, centred in mMainFrame, shows the new state. It fades in over
            // 400 ms, starts fading out after 1000 ms for 500 ms, and is removed when that ends,
            // about 1.5 s after the tap.
            final FavoritesPopupView favoritesPopup = new FavoritesPopupView(mContext, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utils.convertDpToPixels(mContext, 100), Utils.convertDpToPixels(mContext, 100));
            params.gravity = Gravity.CENTER;
            favoritesPopup.setLayoutParams(params);

            favoritesPopup.setFavorites(workout.isFavourite);
            mMainFrame.addView(favoritesPopup);

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(400);
            favoritesPopup.startAnimation(anim);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMainFrame.removeView(favoritesPopup);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    favoritesPopup.startAnimation(animation);
                }
            }, 1000);
        }
    }

    private void delete(final Workout workout) {
        // The dialog is Holo-themed through a wrapper context and cannot be dismissed by back or
        // outside taps, only by its two buttons.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);
        alertDialogBuilder.setTitle(mContext.getString(R.string.workout_delete_title, workout.name));
        alertDialogBuilder.setMessage(mContext.getString(R.string.workout_delete_desc));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(mContext.getString(R.string.delete),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // The row is removed from the in-memory list before the stored workout is deleted;
                // the list is then re-filtered to drop it from view.
                mWorkouts.remove(workout);
                workout.delete();

                search(mSearchField.getText().toString());
            }
        });
        alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        alertDialogBuilder.show();
    }

    private void copy(Workout workout) {
        // Only one copy dialog at a time.
        if (workoutCopyFragment != null) return;

        workoutCopyFragment = new WorkoutCopyFragment(mContext, workout);
        workoutCopyFragment.setWorkoutCopyListener(new WorkoutCopyFragment.WorkoutCopyListener() {
            @Override
            public void onCopy(Workout workout, User toUser, String name) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainFrame.removeView(workoutCopyFragment);
                        workoutCopyFragment = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The fade-out starts first; workoutCopyFragment stays set, and copy() stays
                // blocked, until it ends.
                workoutCopyFragment.startAnimation(anim);

                // The copy gets the name and target user chosen in the dialog, is marked as a user
                // workout, is given orderID equal to the size of getWorkouts(), and is then saved.
                Workout newWorkout = workout.copy();
                newWorkout.name = name;
                newWorkout.userID = toUser.identifier;
                newWorkout.orderID = DataHelper.getInstance().getWorkouts().size();
                newWorkout.isUser = true;
                newWorkout.save();

                DataHelper.getInstance().loadWorkouts();
                DataHelper.getInstance().loadFavoritesWorkouts();

                // Flips edit mode before rebuilding, so the new adapter from search() takes the
                // flipped mode.
                toggleEditMode();
                search(mSearchField.getText().toString());
            }

            @Override
            public void onCancel() {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainFrame.removeView(workoutCopyFragment);
                        workoutCopyFragment = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                workoutCopyFragment.startAnimation(anim);
            }
        });

        // Phones get full width by 300 dp high, tablets 400 by 300 dp; both are centred.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPixels(mContext, 300));

        if (Utils.isTablet(mContext)) {
            params = new FrameLayout.LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 300));
        }
        params.gravity = Gravity.CENTER;
        workoutCopyFragment.setLayoutParams(params);

        mMainFrame.addView(workoutCopyFragment, params);

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        workoutCopyFragment.startAnimation(anim);
    }

    /**
     * Builds a binary property list of the workout, zips it with any user exercise pictures into
     * an .imuscle2 file, and opens the share list for it.
     */
    private void send(final Workout workout) {
        // Packaging and file writes run on a new background thread; IO failures are only printed,
        // so nothing is shared when one occurs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The root holds two keys: "workout", with the workout, its exercises and
                    // their sets, and "exercises", with full definitions of the user-made
                    // exercises it uses.
                    NSDictionary workoutsRoot = new NSDictionary();

                    //Adding properties
                    NSDictionary workoutDict = new NSDictionary();
                    workoutDict.put("name", workout.name);
                    workoutDict.put("note", workout.note);
                    workoutDict.put("isUser", workout.isUser);

                    // Arrays are sized up front and filled by index, so the index must advance
                    // once per element.
                    NSArray workoutExercisesArray = new NSArray(workout.getExercises().size());
                    int index = 0;
                    for (WorkoutExercise workoutExercise : workout.getExercises()) {
                        NSDictionary exerciseDict = new NSDictionary();

                        // Each exercise is referenced only by its number; its note and sets travel
                        // with it.
                        exerciseDict.put("exercise", workoutExercise.exercise.number);
                        exerciseDict.put("note", workoutExercise.note);

                        // Sets are written in list order, with their stored orderID alongside.
                        NSArray exerciseSetsArray = new NSArray(workoutExercise.getSets().size());
                        int setIndex = 0;
                        for (Set exerciseSet : workoutExercise.getSets()) {
                            NSDictionary setDict = new NSDictionary();

                            setDict.put("repeats", exerciseSet.repeats);
                            setDict.put("weight", exerciseSet.weight);
                            setDict.put("weightType", exerciseSet.weightType);
                            setDict.put("hasWeight", exerciseSet.hasWeight);
                            setDict.put("limbs", exerciseSet.limbs);
                            setDict.put("heart", exerciseSet.heart);
                            setDict.put("orderID", exerciseSet.orderID);

                            exerciseSetsArray.setValue(setIndex, setDict);

                            setIndex++;
                        }

                        exerciseDict.put("sets", exerciseSetsArray);

                        workoutExercisesArray.setValue(index, exerciseDict);

                        index++;
                    }

                    workoutDict.put("exercises", workoutExercisesArray);

                    workoutsRoot.put("workout", workoutDict);

                    // Adding user defined exercises
                    int userDefinedExercisesCount = 0;
                    // User-made exercises are counted first because the NSArray needs its size; an
                    // exercise used twice in the workout is counted and written twice.
                    for (WorkoutExercise workoutExercise : workout.getExercises()) {
                        if (workoutExercise.exercise.isUser) {
                            userDefinedExercisesCount++;
                        }
                    }

                    NSArray exercisesArray = new NSArray(userDefinedExercisesCount);
                    int i = 0;
                    for (WorkoutExercise workoutExercise : workout.getExercises()) {
                        if (workoutExercise.exercise.isUser) {
                            NSDictionary exerciseDict = new NSDictionary();
                            exerciseDict.put("name", workoutExercise.exercise.name);
                            exerciseDict.put("number", workoutExercise.exercise.number);
                            exerciseDict.put("description", workoutExercise.exercise.description);
                            exerciseDict.put("comment", workoutExercise.exercise.comment);
                            exerciseDict.put("area", workoutExercise.exercise.area);
                            exerciseDict.put("equipment", workoutExercise.exercise.equipment);
                            exerciseDict.put("difficulty", workoutExercise.exercise.difficulty);
                            exerciseDict.put("type", workoutExercise.exercise.type);
                            exerciseDict.put("imageName", workoutExercise.exercise.imageName);
                            exerciseDict.put("limbs", workoutExercise.exercise.limbs);
                            exerciseDict.put("isUser", workoutExercise.exercise.isUser);
                            exerciseDict.put("hasWeight", workoutExercise.exercise.hasWeight);
                            exerciseDict.put("stretch", workoutExercise.exercise.stretch);

                            // Muscle lists become one comma-joined string with a trailing comma,
                            // e.g. ["Biceps", "Triceps"] gives "Biceps,Triceps,"; an empty list
                            // gives an empty string.
                            String muscles = "";
                            for (String muscle : workoutExercise.exercise.getPrimaryMuscles()) {
                                muscles += muscle + ",";
                            }
                            exerciseDict.put("primaryMuscles", muscles);

                            muscles = "";
                            for (String muscle : workoutExercise.exercise.getSecondaryMuscles()) {
                                muscles += muscle + ",";
                            }
                            exerciseDict.put("secondaryMuscles", muscles);

                            exercisesArray.setValue(i, exerciseDict);

                            i++;
                        }
                    }

                    workoutsRoot.put("exercises", exercisesArray);

                    // Write plist to data file
                    File outputPlist = new File(mContext.getCacheDir(), "workout.data");
                    // The dictionary is first saved as a binary property list to workout.data in
                    // the internal cache, then copied into the zip.
                    PropertyListParser.saveAsBinary(workoutsRoot, outputPlist);

                    // Write data to zip file
                    String zipFileName = String.format("%s.imuscle2", Utils.cleanFileName(workout.name));
                    // The archive goes to the external cache as the cleaned name plus .imuscle2; a
                    // workout with the same cleaned name overwrites the earlier file.
                    File outputWorkout = new File(mContext.getExternalCacheDir(), zipFileName);

                    FileOutputStream fos = new FileOutputStream(outputWorkout);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    try {
                    // The plist is stored in the zip under the fixed name workout.data.
                    ZipEntry ze = new ZipEntry("workout.data");
                    zos.putNextEntry(ze);

                    // write the data file
                    InputStream is = new FileInputStream(outputPlist);
                    try {
                        byte[] buffer = new byte[1024];
                        int count;
                        // read returns -1 at end of stream, and a count of 0 writes nothing, so
                        // the loop copies the whole file in 1 KB chunks.
                        while ((count = is.read(buffer)) >= 0) {
                            zos.write(buffer, 0, count);
                        }
                    }
                    finally {
                        is.close();
                    }
                    zos.closeEntry();

                    // Write pictures to zip file
                    for (WorkoutExercise workoutExercise : workout.getExercises()) {
                        // Only user-made exercises with an image name add pictures: the full image
                        // and its _thumb version, both .png files from the pictures folder. Zip
                        // entry names must be unique, so an image used by two exercise entries
                        // makes putNextEntry throw, and the IOException handler ends the send.
                        if (workoutExercise.exercise.isUser && workoutExercise.exercise.imageName.length() > 0) {
                            File exercisePhotoFile = new File(Utils.getPicturesPath(), workoutExercise.exercise.imageName + ".png");
                            ze = new ZipEntry(exercisePhotoFile.getName());
                            zos.putNextEntry(ze);

                            is = new FileInputStream(exercisePhotoFile);
                            try {
                                byte[] buffer = new byte[1024];
                                int count;
                                while ((count = is.read(buffer)) >= 0) {
                                    zos.write(buffer, 0, count);
                                }
                            }
                            finally {
                                is.close();
                            }
                            zos.closeEntry();

                            // The thumbnail is expected next to the full image; a missing file
                            // throws FileNotFoundException, which ends the send before sharing.
                            exercisePhotoFile = new File(Utils.getPicturesPath(), workoutExercise.exercise.imageName + "_thumb.png");
                            ze = new ZipEntry(exercisePhotoFile.getName());
                            zos.putNextEntry(ze);

                            is = new FileInputStream(exercisePhotoFile);
                            try {
                                byte[] buffer = new byte[1024];
                                int count;
                                while ((count = is.read(buffer)) >= 0) {
                                    zos.write(buffer, 0, count);
                                }
                            }
                            finally {
                                is.close();
                            }
                            zos.closeEntry();
                        }
                    }
                    }
                    finally {
                        // Closing the zip stream finishes the archive and also closes the
                        // underlying file stream, even when writing failed.
                        zos.close();
                    }
                    // The plist is only a staging file and is deleted once the zip is closed.
                    outputPlist.delete();

                    // Send file
                    Log.v("", "Send file " + outputWorkout.getAbsolutePath());

                    // Replaces the process-wide VM policy with one that has no checks, so any
                    // VM-level checks set before stay off for the rest of the process, not only
                    // for this share.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                    ShareHelper shareHelper = ShareHelper.getInstance();
                    // Hands the archive to ShareHelper with the app name and a message naming the
                    // workout.
                    shareHelper.openSendList(mContext.getString(R.string.app_name), mContext.getString(R.string.send_workout_message, workout.name), outputWorkout);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void loadAnimations() {
        // Reset first so this call's delayed run is not skipped by a cancel from an earlier
        // scroll.
        mCancelAnimation = false;

        Handler handler = new Handler();
        // Waits 1000 ms; if scrolling starts in that time, the scroll listener sets
        // mCancelAnimation and the run returns without loading.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mCancelAnimation) return;

                ArrayList<ExerciseView> exerciseViews = new ArrayList<ExerciseView>();

                int first = mListView.getFirstVisiblePosition();
                int last = mListView.getLastVisiblePosition();
                // getChildAt counts from the first visible row, so children 0 through last - first
                // are visited: first 3 and last 7 give 5 rows, children 0 to 4.
                int visible = last - first;

                for (int i = 0; i <= visible; i++) {
                    View view = mListView.getChildAt(i);
                    // Each row must hold a HorizontalScrollView with id workout_exercises whose
                    // first child is the strip of ExerciseViews; views with no exercise set are
                    // skipped.
                    HorizontalScrollView horizontalScrollView = (HorizontalScrollView)view.findViewById(R.id.workout_exercises);
                    LinearLayout workoutExercises = (LinearLayout)horizontalScrollView.getChildAt(0);

                    for (int j = 0; j < workoutExercises.getChildCount(); j++) {
                        ExerciseView exerciseView = (ExerciseView)workoutExercises.getChildAt(j);
                        if (exerciseView.getExercise() != null) {
                            exerciseViews.add(exerciseView);
                        }
                    }
                }

                // The loader receives only views that have an exercise; scrolling stops it through
                // cancelLoadingAnimations and stopAnimations.
                mAnimationsLoader.loadAnimations(exerciseViews);
            }
        }, 1000);
    }

    /* EVENTS */

    public interface WorkoutsListFragmentListener
    {
        /**
         * Called after a play or edit screen has been removed and the title restored.
         */
        void onWorkoutClose();
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns notifications off
     * because every call site checks for null.
     */
    public void setWorkoutsListFragmentListener(WorkoutsListFragmentListener workoutsListFragmentListener) {
        mListener = workoutsListFragmentListener;
    }
}
