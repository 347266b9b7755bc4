/*
 * Drives the whole app from one activity. Startup checks for the expansion data file and downloads
 * it if needed, loads the database in a background task, then keeps a splash up until the model
 * fragment reports loaded. Menu taps pass through veto-able will-callbacks that first ask any open
 * editor to close and replay the choice once it has, after which selectItem removes the old
 * content view and builds the new one. Menu and profile panels slide with MoveXAnimation under one
 * shared animating flag, an idle timer closes an open menu, and phones and tablets take separate
 * layout paths throughout.
 */
package com.zenlevio.imuscle.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.zenlevio.imuscle.animations.MoveXAnimation;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.data.User;
import com.zenlevio.imuscle.fragments.AboutFragment;
import com.zenlevio.imuscle.fragments.BodyTrackerFragment;
import com.zenlevio.imuscle.fragments.ExercisesEditFragment;
import com.zenlevio.imuscle.fragments.ExercisesListFragment;
import com.zenlevio.imuscle.fragments.HelpFragment;
import com.zenlevio.imuscle.fragments.MenuFragment;
import com.zenlevio.imuscle.fragments.ModelFragment;
import com.zenlevio.imuscle.fragments.ProgressWorkoutsFragment;
import com.zenlevio.imuscle.fragments.SettingsFragment;
import com.zenlevio.imuscle.fragments.StoreFragment;
import com.zenlevio.imuscle.fragments.TourFragment;
import com.zenlevio.imuscle.fragments.UsersEditFragment;
import com.zenlevio.imuscle.fragments.UsersFragment;
import com.zenlevio.imuscle.fragments.WorkoutsListFragment;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.PackDownloaderService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.AddUserHintView;
import com.zenlevio.imuscle.views.MusclesIndexView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.views.RateView;
import com.zenlevio.imuscle.views.SplashView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements IDownloaderClient so the expansion downloader service can report its state and byte
 * progress back through the client stub created in onCreate and reconnected in startDownload.
 */
public class MainActivity extends Activity implements IDownloaderClient {

    /**
     * Tag passed to every Log.v call in this class.
     */
    public final static String APP_TAG = "iMuscle 2";
    /**
     * Set together with mLastExerciseName by the add-exercise editor's onDone; the next
     * EXERCISES_ALL build scrolls to that name and clears the flag, so the scroll happens once.
     */
    private boolean mScrollToExercise;
    private String mLastExerciseName;
    /**
     * Workout name taken from an intent extra in onNewIntent; consumed and set back to null the
     * next time the My workouts list is built.
     */
    private String mImportedWorkout;
    /**
     * Becomes true in onModelLoaded; onResume only offers the rate view after that.
     */
    private boolean isModelLoaded;
    /**
     * Target state of the slide-out menu, flipped at the start of toggleMenu rather than when its
     * animation ends; tablets in landscape pin it to true.
     */
    private boolean isMenuVisible;
    private boolean isMuscleIndexVisible;
    private boolean isProfileVisible;
    /**
     * Deferred phone request from the AddUser event: after the menu closes the profile panel is
     * opened, and when that slide ends the flag is cleared and the user editor started.
     */
    private boolean addUser;
    /**
     * Guards both toggleMenu and toggleProfile, so neither panel can start moving while either one
     * is mid-slide; the animation end listeners clear it.
     */
    private boolean isMenuAnimating;
    /**
     * Set when a group expands and cleared at the end of selectItem; while set, selectItem on a
     * phone leaves the menu open, so the item restored by a group expansion does not close the
     * menu.
     */
    private boolean isGroupExpanded;
    private boolean isSettingsVisible;
    /**
     * isBlackViewVisible, isBlackViewAnimating and hideBlackViewAfterShow form a small state
     * machine for the black overlay; showBlackView and hideBlackView are the only code paths that
     * change them after onCreate.
     */
    private boolean isBlackViewVisible;
    private boolean isBlackViewAnimating;
    private boolean hideBlackViewAfterShow;
    /**
     * True between the users fragment's onEdit and onDone; while set, the tablet menu is not
     * closed by the idle timer.
     */
    private boolean isUserEditMode;
    /**
     * True from DataLoader's onPostExecute until onModelLoaded.
     */
    private boolean isModelLoading;
    /**
     * Debounce flag: each accepted selectItem call sets it for 1000 ms, and both will-callbacks
     * veto any group or item change while it is set.
     */
    private boolean ignoreTouch;

    /**
     * Last item chosen in each menu group, restored by onGroupExpanded so reopening a group shows
     * what was last seen there; onCreate sets the defaults and selectItem updates them.
     */
    private MenuFragment.Item mLastMusclesItem;
    private MenuFragment.Item mLastExercisesItem;
    private MenuFragment.Item mLastWorkoutsItem;
    private MenuFragment.Item mLastProgressItem;
    private MenuFragment.Item mLastMoreItem;

    /**
     * Currently expanded group and the item whose content is showing; the will-callbacks compare
     * against them to ignore a tap on what is already shown.
     */
    private MenuFragment.Group mLastSelectedGroup;
    private MenuFragment.Item mLastSelectedItem;

    private FrameLayout mSuperFrame;
    /**
     * Root frame for overlays such as the splash, tour, store, popups and rate view; their
     * stacking is managed with bringChildToFront.
     */
    public static FrameLayout mMainFrame;
    private RelativeLayout mCenterFrame;
    private FrameLayout mLeftFrame;
    private FrameLayout mRightFrame;

    private Button mMenuButton;
    private ImageButton mProfileButton;

    /**
     * Holds the model fragment for the whole session plus whichever content view selectItem last
     * added, the black overlay and the add-user hint.
     */
    private FrameLayout mContentFrame;
    /**
     * Phone slot in the navigation bar; cleared for ordinary items in selectItem and refilled with
     * the model's buttons for BY_MODEL and BY_LIST.
     */
    private FrameLayout mNavContentFrame;
    /**
     * Static so the static setTitle can reach it; null until onCreate assigns it.
     */
    public static TextView mNavTitleView;

    /**
     * Tablet containers for the menu and users fragments; phones put those fragments into
     * mLeftFrame and mRightFrame instead.
     */
    private FrameLayout mMenuFrame;
    private FrameLayout mProfileFrame;

    private FrameLayout mSplashFrame;

    private ImageView mSplashView;
    private ProgressBar mSplashProgress;

    /**
     * Tablet splash with its own progress bar; phones use mSplashView and mSplashProgress instead.
     */
    private SplashView mSplashTabView;
    /**
     * Tablet-only blank splash view put into the content frame behind the tour, store or settings
     * popup; selectItem removes it before building new content and the store's close removes it
     * too.
     */
    private SplashView mMorePlaceholder;

    private AddUserHintView mHintView;

    private MenuFragment mMenuFragment;
    private ModelFragment mModelFragment;
    private MusclesIndexView mMusclesIndexView;
    /**
     * Content views for the current item; selectItem removes and nulls each existing one before
     * building the next, and a non-null value tells the will-callbacks there may be an editor to
     * close.
     */
    private ExercisesListFragment exercisesListFragment;
    private ExercisesEditFragment exercisesEditFragment;
    private WorkoutsListFragment workoutsListFragment;
    private ProgressWorkoutsFragment progressWorkoutsFragment;
    private BodyTrackerFragment bodyTrackerFragment;
    private SettingsFragment settingsFragment;
    private HelpFragment helpFragment;
    private AboutFragment aboutFragment;

    private RateView mRateView;
    private UsersFragment mUsersFragment;

    /**
     * Kept so the one-shot permission subscription in initData can remove itself once loading has
     * started.
     */
    private EventService.Command mUpdateDataCommand;

    /**
     * Shared editor for the show_tour and first_run flags; each write is committed at once.
     */
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences sharedPref;

    private StoreFragment storeFragment;
    private TourFragment tourFragment;

    private PopupView mPopupView;

    /**
     * Seconds of menu idleness; incremented on the Timer's thread and reset from the UI thread on
     * each menu interaction, hence atomic.
     */
    private final AtomicInteger mTimerCounter = new AtomicInteger();
    /**
     * A Handler made while the activity is constructed on the main thread, so handleMessage runs
     * there and may touch views, which the Timer thread must not; it closes an open menu once the
     * idle countdown has run out.
     */
    private final Handler mMenuTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (MainActivity.this.isMenuVisible) {

                if (Utils.isTablet(MainActivity.this)) {

                    // On tablets the menu stays open while the muscle index or settings popup, the
                    // users hint or user editing is active; since the timer keeps sending a
                    // message every second, the menu closes on the first tick after these end.
                    if (!MainActivity.this.isMuscleIndexVisible && !MainActivity.this.isSettingsVisible && !MainActivity.this.mUsersFragment.isHintVisible() && !MainActivity.this.isUserEditMode) {

                        MainActivity.this.toggleMenu();
                    }
                } else {

                    MainActivity.this.toggleMenu();
                }
            }
        }
    };

    /**
     * Runs only while the menu is open: created when the opening slide ends and cancelled by
     * stopMenuTimer.
     */
    private Timer mMenuTimer;

    /**
     * Static so callers without an activity reference can set the navigation bar title; a call
     * before onCreate has assigned the view is ignored.
     */
    public static void setTitle(String title) {

        if (MainActivity.mNavTitleView != null) {

            MainActivity.mNavTitleView.setText(title);
        }
    }

    /**
     * Builds the view tree and the long-lived fragments, wires their listeners and EventService
     * subscriptions, then either offers to download the missing expansion file or schedules
     * initData after 2000 ms; no data is read from the database here.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // Logs a Base64 SHA-1 digest of each signing certificate of the app package; a missing
            // package or digest algorithm is silently ignored and startup carries on.
            PackageInfo info = getPackageManager().getPackageInfo("com.the3d4medical.imuscle2.smartphones", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                Log.v(MainActivity.APP_TAG, "hash " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

        Log.v(MainActivity.APP_TAG, "isTablet " + Utils.isTablet(this));

        // Created before any layout work so onStart can connect it; startDownload later replaces
        // it with a fresh one.
        this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PackDownloaderService.class);

        this.setContentView(R.layout.main);

        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefEditor = this.sharedPref.edit();

        // Tablets only: placeholder used behind More-group overlays, with its progress bar hidden.
        if (Utils.isTablet(this)) {

            this.mMorePlaceholder = new SplashView(this, null);
            this.mMorePlaceholder.setProgressBarVisible(false);
        }

        // Full-size black overlay faded over the content frame while new content is built; created
        // once here and added to and removed from the content frame each time.
        this.mBlackView = new View(this);
        this.mBlackView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.mBlackView.setBackgroundColor(Color.BLACK);

        this.mSuperFrame = (FrameLayout) this.findViewById(R.id.super_frame);

        this.mMainFrame = (FrameLayout) this.findViewById(R.id.main_frame);

        this.mLeftFrame = (FrameLayout) this.findViewById(R.id.left_frame);
        this.mRightFrame = (FrameLayout) this.findViewById(R.id.right_frame);
        this.mContentFrame = (FrameLayout) this.findViewById(R.id.content_frame);
        this.mCenterFrame = (RelativeLayout) this.findViewById(R.id.center_frame);
        this.mNavContentFrame = (FrameLayout) this.findViewById(R.id.nav_content_frame);
        this.mNavTitleView = (TextView) this.findViewById(R.id.nav_title);

        this.mMenuFrame = (FrameLayout) this.findViewById(R.id.menu_frame);
        this.mProfileFrame = (FrameLayout) this.findViewById(R.id.profile_frame);

        this.mDownloadingTitleView = (TextView) this.findViewById(R.id.downloading_title);
        this.mDownloadingProgressBar = (ProgressBar) this.findViewById(R.id.downloading_progress);

        // Download title and bar stay hidden until startDownload shows them.
        this.mDownloadingTitleView.setVisibility(View.INVISIBLE);
        this.mDownloadingProgressBar.setVisibility(View.INVISIBLE);

        this.mMenuButton = (Button) this.findViewById(R.id.menu_button);
        this.mMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {

                MainActivity.this.toggleMenu();
            }
        });

        // Only phones have the profile button that opens the right-hand users panel; tablets never
        // assign mProfileButton, so each later use of it is guarded by a phone check.
        if (!Utils.isTablet(this)) {

            this.mProfileButton = (ImageButton) this.findViewById(R.id.profile_button);
            this.mProfileButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View btn) {

                    MainActivity.this.toggleProfile();
                }
            });
        }

        this.mSplashFrame = (FrameLayout) this.findViewById(R.id.splash_frame);

        // The same view id resolves to a SplashView on tablets and to an ImageView with a separate
        // ProgressBar on phones, so only the matching set of fields is filled.
        if (Utils.isTablet(this)) {

            this.mSplashTabView = (SplashView) this.findViewById(R.id.splash);
            this.mSplashTabView.setProgressBarVisible(true);
        } else {

            this.mSplashView = (ImageView) this.findViewById(R.id.splash);
            this.mSplashProgress = (ProgressBar) this.findViewById(R.id.progress);
        }

        // Keeps the splash above everything until onModelLoaded fades it out.
        this.mMainFrame.bringChildToFront(this.mSplashFrame);

        if (!Utils.isTablet(this)) {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Orientation is held without the sensor while loading; onModelLoaded switches tablets to
        // SENSOR, while phones keep this setting.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        this.mMenuButton = (Button) this.findViewById(R.id.menu_button);
        this.mMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {

                MainActivity.this.toggleMenu();
            }
        });

        // One muscle list reused by BY_LIST: shown in a popup on tablets and inside the content
        // frame on phones.
        this.mMusclesIndexView = new MusclesIndexView(this, null);
        this.mMusclesIndexView.setMusclesIndexListener(new MusclesIndexView.MusclesIndexListener() {

            @Override
            public void onMuscleSelect(String muscle) {

                // On tablets, dismissing the popup also runs its onDismiss, which resets the
                // muscles item to BY_MODEL; an open menu is closed first. On phones the index view
                // is simply removed from the content frame.
                if (Utils.isTablet(MainActivity.this)) {

                    if (MainActivity.this.isMenuVisible) {

                        MainActivity.this.toggleMenu();
                    }

                    if (MainActivity.this.mPopupView != null) {

                        MainActivity.this.mPopupView.dismiss(true);
                    }
                } else {

                    MainActivity.this.isMuscleIndexVisible = false;

                    MainActivity.this.mContentFrame.removeView(MainActivity.this.mMusclesIndexView);

                }

                // Marks BY_MODEL as current without running selectItem, so the model already
                // underneath is kept and only the muscle selection changes.
                MainActivity.this.mLastSelectedItem = MenuFragment.Item.BY_MODEL;
                MainActivity.this.mMenuFragment.highlightItem(MenuFragment.Item.BY_MODEL);
                MainActivity.this.mModelFragment.setSelectMuscle(muscle);
            }
        });

        this.mMenuFragment = new MenuFragment(this);
        this.mModelFragment = new ModelFragment(this);
        this.mModelFragment.setModelFragmentListener(new ModelFragment.ModelFragmentListener() {

            @Override
            public void onModelLoaded() {

                // Tablets may rotate freely only from here on; until now orientation was fixed by
                // NOSENSOR.
                if (Utils.isTablet(MainActivity.this)) {

                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                Log.v(MainActivity.APP_TAG, "Model loaded");

                // Opens MUSCLES without animation as the starting group once the model is ready.
                MainActivity.this.mMenuFragment.setSelectedGroup(MenuFragment.Group.MUSCLES, false);
                MainActivity.this.isModelLoaded = true;
                MainActivity.this.isModelLoading = false;

                // The splash stays 2000 ms after loading, then fades out over 400 ms; rotateLayout
                // runs before the fade and again after it, the second time with the splash
                // invisible, so on portrait tablets the menu frame is then raised to the front.
                Runnable hideSplash = new Runnable() {

                    public void run() {

                        AlphaAnimation anim = new AlphaAnimation(1.00f, 0.00f);
                        anim.setDuration(400);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation) {

                            }

                            public void onAnimationRepeat(Animation animation) {

                            }

                            public void onAnimationEnd(Animation animation) {

                                MainActivity.this.mSplashFrame.setVisibility(View.INVISIBLE);

                                MainActivity.this.rotateLayout(MainActivity.this.getResources().getConfiguration());

                                // show_tour defaults to true and showTour writes false, so the
                                // tour appears automatically once; first_run works the same way
                                // for the add-user hint and is written before showHint.
                                if (MainActivity.this.sharedPref.getBoolean("show_tour", true)) {

                                    MainActivity.this.showTour();
                                }

                                if (MainActivity.this.sharedPref.getBoolean("first_run", true)) {

                                    Log.v(MainActivity.APP_TAG, "show user hint");

                                    MainActivity.this.prefEditor.putBoolean("first_run", false);
                                    MainActivity.this.prefEditor.commit();

                                    MainActivity.this.showHint();
                                }

                                MainActivity.this.showRate();
                            }
                        });

                        MainActivity.this.rotateLayout(MainActivity.this.getResources().getConfiguration());

                        MainActivity.this.mSplashFrame.startAnimation(anim);
                    }
                };

                Handler handler = new Handler();
                handler.postDelayed(hideSplash, 2000);
            }
        });
        this.mUsersFragment = new UsersFragment(this);
        this.mUsersFragment.setUsersFragmentListener(new UsersFragment.UsersFragmentListener() {

            @Override
            public void onEdit() {

                // Edit mode blocks the tablet idle close of the menu and removes any add-user
                // hint.
                MainActivity.this.isUserEditMode = true;

                MainActivity.this.hideHint();

                if (!Utils.isTablet(MainActivity.this)) {

                    MainActivity.this.mProfileButton.setEnabled(false);
                    // The disabled profile button is greyed: LightingColorFilter multiplies each
                    // colour channel by 0x6D/0xFF, about 0.43, so a white channel of 255 becomes
                    // 109.
                    MainActivity.this.mProfileButton.getDrawable().setColorFilter(new LightingColorFilter(0x6D6D6D, 0x000000));
                }
            }

            @Override
            public void onDone() {

                MainActivity.this.isUserEditMode = false;
                // Finishing an edit counts as activity and restarts the menu's idle countdown.
                MainActivity.this.mTimerCounter.set(0);

                MainActivity.this.hideHint();

                if (!Utils.isTablet(MainActivity.this)) {

                    MainActivity.this.mProfileButton.setEnabled(true);
                    MainActivity.this.mProfileButton.getDrawable().clearColorFilter();
                }
            }

            // Returns true when the user switch may go ahead now. If an open workout refuses to
            // close, the switch is vetoed and the listener below replays it after the close, a
            // null user meaning add a new user rather than select one.
            @Override
            public boolean onUserWillSelect(final User user) {

                if (MainActivity.this.workoutsListFragment != null) {

                    if (!MainActivity.this.workoutsListFragment.closeWorkout()) {

                        MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(new WorkoutsListFragment.WorkoutsListFragmentListener() {

                            @Override
                            public void onWorkoutClose() {

                                // The listener clears itself first, so a later close does not
                                // replay this old request.
                                MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(null);

                                if (user == null) {

                                    MainActivity.this.mUsersFragment.addUser();
                                } else {

                                    MainActivity.this.mUsersFragment.selectUser(user);
                                }
                            }
                        });

                        return false;
                    }
                }

                return true;
            }

            @Override
            public void onHint() {

            }
        });

        // The will-callbacks return false to veto a change; onGroupExpanded and onItemSelect run
        // once the menu has accepted it.
        this.mMenuFragment.setMenuListener(new MenuFragment.MenuListener() {

            @Override
            public void onGroupExpanded(MenuFragment.Group group) {

                // The current item is reset to NONE so the item restored below is not rejected by
                // onItemWillSelect as a repeat of the old one.
                MainActivity.this.isGroupExpanded = true;
                MainActivity.this.mLastSelectedGroup = group;
                MainActivity.this.mLastSelectedItem = MenuFragment.Item.NONE;

                Log.v(MainActivity.APP_TAG, "onGroupExpanded " + group);

                if (group == MenuFragment.Group.MUSCLES) {

                    MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastMusclesItem);
                }

                if (group == MenuFragment.Group.EXERCISES) {

                    MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastExercisesItem);
                }

                if (group == MenuFragment.Group.WORKOUTS) {

                    MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastWorkoutsItem);
                }

                if (group == MenuFragment.Group.PROGRESS) {

                    MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastProgressItem);
                }

                if (group == MenuFragment.Group.MORE) {

                    // On tablets SETTINGS opens as a popup, so expanding MORE only restores it
                    // when DataHelper's openWeightSettings flag asks for weight settings;
                    // otherwise no item is selected.
                    if (Utils.isTablet(MainActivity.this)) {

                        if (DataHelper.getInstance().openWeightSettings) {

                            MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastMoreItem);
                        }
                    } else {

                        MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastMoreItem);
                    }
                }
            }

            @Override
            public void onItemSelect(final MenuFragment.Item item) {

                // Every accepted item, whether from a tap or restored by a group expansion, ends
                // in selectItem.
                MainActivity.this.selectItem(item);
            }

            @Override
            public boolean onGroupWillExpanded(final MenuFragment.Group group, final boolean animated) {

                // Any menu touch restarts the idle countdown, even one that is then vetoed.
                MainActivity.this.mTimerCounter.set(0);

                // Tapping the group already open, or any tap within the 1000 ms debounce after
                // selectItem, is ignored.
                if (group == MainActivity.this.mLastSelectedGroup || MainActivity.this.ignoreTouch) {

                    return false;
                }

                Log.v(MainActivity.APP_TAG, "onGroupWillExpanded " + group);

                // Without a current user, WORKOUTS and PROGRESS cannot open; a dialog offers to
                // create a user instead.
                if (DataHelper.getInstance().getCurrentUser() == null) {

                    if (group == MenuFragment.Group.WORKOUTS) {

                        MainActivity.this.showNoUserWarning(getString(R.string.workout_access_no_users));

                        return false;
                    } else if (group == MenuFragment.Group.PROGRESS) {

                        MainActivity.this.showNoUserWarning(getString(R.string.progress_access_no_users));

                        return false;
                    }
                }

                // Each open editor is asked to close in turn: workout list, exercise editor,
                // exercise list, model. If one returns false, the expansion is vetoed and a
                // one-shot close listener replays setSelectedGroup with the same arguments, so the
                // whole check runs again after the close.
                if (MainActivity.this.workoutsListFragment != null) {

                    if (!MainActivity.this.workoutsListFragment.closeWorkout()) {

                        MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(new WorkoutsListFragment.WorkoutsListFragmentListener() {

                            @Override
                            public void onWorkoutClose() {

                                MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(null);

                                MainActivity.this.mMenuFragment.setSelectedGroup(group, animated);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.exercisesEditFragment != null) {

                    if (!MainActivity.this.exercisesEditFragment.closeExercise()) {

                        MainActivity.this.exercisesEditFragment.setExercisesEditOnCloseListener(new ExercisesEditFragment.ExercisesEditOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.exercisesEditFragment.setExercisesEditOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedGroup(group, animated);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.exercisesListFragment != null) {

                    if (!MainActivity.this.exercisesListFragment.closeExercise()) {

                        MainActivity.this.exercisesListFragment.setExercisesListOnCloseListener(new ExercisesListFragment.ExercisesListOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.exercisesListFragment.setExercisesListOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedGroup(group, animated);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.mModelFragment != null) {

                    if (!MainActivity.this.mModelFragment.closeExercise()) {

                        MainActivity.this.mModelFragment.setModelFragmentOnCloseListener(new ModelFragment.ModelFragmentOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.mModelFragment.setModelFragmentOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedGroup(group, animated);
                            }
                        });

                        return false;
                    }
                }

                // Tablets cover the content with the black view until selectItem has built the new
                // content; expanding MORE skips it.
                if (Utils.isTablet(MainActivity.this)) {

                    if (group != MenuFragment.Group.MORE) {

                        MainActivity.this.showBlackView();
                    }
                }

                return true;
            }

            @Override
            public boolean onItemWillSelect(final MenuFragment.Item item) {

                // Same idle reset and repeat/debounce veto as for groups, applied to single items.
                MainActivity.this.mTimerCounter.set(0);

                if (item == MainActivity.this.mLastSelectedItem || MainActivity.this.ignoreTouch) {

                    return false;
                }

                Log.v(MainActivity.APP_TAG, "onItemWillSelect " + item);

                // Favourite exercises, all three workout lists, the body tracker and workout
                // progress need a current user; every other item is open without one.
                if (DataHelper.getInstance().getCurrentUser() == null) {

                    if (item == MenuFragment.Item.EXERCISES_FAV) {

                        MainActivity.this.showNoUserWarning(getString(R.string.exercise_fav_access_no_users));

                        return false;
                    } else if (item == MenuFragment.Item.WORKOUTS_PRESETS || item == MenuFragment.Item.WORKOUTS_MY || item == MenuFragment.Item.WORKOUTS_FAV) {

                        MainActivity.this.showNoUserWarning(getString(R.string.workout_access_no_users));

                        return false;
                    } else if (item == MenuFragment.Item.BODY_TRACKER || item == MenuFragment.Item.PROGRESS_WORKOUTS) {

                        MainActivity.this.showNoUserWarning(getString(R.string.progress_access_no_users));

                        return false;
                    }
                }

                // Same close-then-replay chain as in onGroupWillExpanded, here replaying
                // setSelectedItem with the vetoed item.
                if (MainActivity.this.workoutsListFragment != null) {

                    if (!MainActivity.this.workoutsListFragment.closeWorkout()) {

                        MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(new WorkoutsListFragment.WorkoutsListFragmentListener() {

                            @Override
                            public void onWorkoutClose() {

                                MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(null);

                                MainActivity.this.mMenuFragment.setSelectedItem(item);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.exercisesEditFragment != null) {

                    if (!MainActivity.this.exercisesEditFragment.closeExercise()) {

                        MainActivity.this.exercisesEditFragment.setExercisesEditOnCloseListener(new ExercisesEditFragment.ExercisesEditOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.exercisesEditFragment.setExercisesEditOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedItem(item);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.exercisesListFragment != null) {

                    if (!MainActivity.this.exercisesListFragment.closeExercise()) {

                        MainActivity.this.exercisesListFragment.setExercisesListOnCloseListener(new ExercisesListFragment.ExercisesListOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.exercisesListFragment.setExercisesListOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedItem(item);
                            }
                        });

                        return false;
                    }
                }

                if (MainActivity.this.mModelFragment != null) {

                    if (!MainActivity.this.mModelFragment.closeExercise()) {

                        MainActivity.this.mModelFragment.setModelFragmentOnCloseListener(new ModelFragment.ModelFragmentOnCloseListener() {

                            @Override
                            public void onClose() {

                                MainActivity.this.mModelFragment.setModelFragmentOnCloseListener(null);

                                MainActivity.this.mMenuFragment.setSelectedItem(item);
                            }
                        });

                        return false;
                    }
                }

                // The two muscle views, the tour and the store skip the black cover; every other
                // item gets it, and selectItem fades it out after building the content.
                if (item != MenuFragment.Item.BY_LIST && item != MenuFragment.Item.BY_MODEL && item != MenuFragment.Item.TOUR && item != MenuFragment.Item.STORE) {

                    MainActivity.this.showBlackView();
                }

                return true;
            }
        });

        // Tablets keep menu and users in fixed side containers; phones put them into the sliding
        // left and right frames.
        if (Utils.isTablet(this)) {

            this.mMenuFrame.addView(this.mMenuFragment);
            this.mProfileFrame.addView(this.mUsersFragment);
        } else {

            this.mLeftFrame.addView(this.mMenuFragment);
            this.mRightFrame.addView(this.mUsersFragment);
        }

        this.mScrollToExercise = false;

        this.isModelLoaded = false;
        this.isMenuVisible = false;
        this.isMuscleIndexVisible = false;
        this.isProfileVisible = false;
        this.addUser = false;
        this.isMenuAnimating = false;
        this.isGroupExpanded = false;
        this.isSettingsVisible = false;
        this.isBlackViewVisible = false;
        this.isBlackViewAnimating = false;
        this.hideBlackViewAfterShow = false;
        this.isUserEditMode = false;
        this.isModelLoading = false;
        this.ignoreTouch = false;

        // Item shown the first time each group is expanded.
        this.mLastMusclesItem = MenuFragment.Item.BY_MODEL;
        this.mLastExercisesItem = MenuFragment.Item.EXERCISES_ALL;
        this.mLastWorkoutsItem = MenuFragment.Item.WORKOUTS_PRESETS;
        this.mLastProgressItem = MenuFragment.Item.PROGRESS_WORKOUTS;
        this.mLastMoreItem = MenuFragment.Item.SETTINGS;

        // Both start as NONE, so the first group expansion and the first item pick are never taken
        // for repeats.
        this.mLastSelectedGroup = MenuFragment.Group.NONE;
        this.mLastSelectedItem = MenuFragment.Item.NONE;

        // ShareHelper gets this activity's context and fragment manager; onActivityResult and
        // onNewIntent later forward sign-in and OAuth results to it.
        ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setContext(this);
        shareHelper.setFragmentManager(this.getFragmentManager());

        // The model fragment stays in the content frame for the whole session; other content views
        // are added and removed around it, while the model itself is only hidden and shown.
        this.mContentFrame.addView(this.mModelFragment);

        // After the last user is deleted, content that needs a user is left by switching to the
        // MUSCLES group.
        EventService.getInstance().addSubscription("AllUsersDidDeleted", new EventService.Command() {

            @Override
            public void onCommand(Object value) {

                if (DataHelper.getInstance().getCurrentUser() == null) {

                    if (MainActivity.this.mLastSelectedItem == MenuFragment.Item.EXERCISES_FAV || MainActivity.this.mLastSelectedItem == MenuFragment.Item.WORKOUTS_PRESETS || MainActivity.this.mLastSelectedItem == MenuFragment.Item.WORKOUTS_MY || MainActivity.this.mLastSelectedItem == MenuFragment.Item.WORKOUTS_FAV || MainActivity.this.mLastSelectedItem == MenuFragment.Item.PROGRESS_WORKOUTS || MainActivity.this.mLastSelectedItem == MenuFragment.Item.BODY_TRACKER) {

                        MainActivity.this.mMenuFragment.setSelectedGroup(MenuFragment.Group.MUSCLES, false);
                    }
                }
            }
        });

        // Forces the WORKOUTS group open on My workouts: the remembered item is set first, so
        // onGroupExpanded restores it. onNewIntent posts this for an imported workout.
        EventService.getInstance().addSubscription("OpenWorkout", new EventService.Command() {

            @Override
            public void onCommand(Object value) {

                MainActivity.this.mLastWorkoutsItem = MenuFragment.Item.WORKOUTS_MY;
                MainActivity.this.mMenuFragment.setSelectedGroup(MenuFragment.Group.WORKOUTS, false);
            }
        });

        // Tablets start adding a user at once. On phones the users panel must be on screen first:
        // an open menu is closed and its close ends by opening the profile through addUser, a
        // hidden profile is opened directly, and only an already open panel adds right away.
        EventService.getInstance().addSubscription("AddUser", new EventService.Command() {

            @Override
            public void onCommand(Object value) {

                if (Utils.isTablet(MainActivity.this)) {

                    MainActivity.this.mUsersFragment.addUser();
                } else {

                    if (MainActivity.this.isMenuVisible) {

                        MainActivity.this.addUser = true;
                        MainActivity.this.toggleMenu();
                    } else if (!MainActivity.this.isProfileVisible) {

                        MainActivity.this.addUser = true;
                        MainActivity.this.toggleProfile();
                    } else {

                        MainActivity.this.mUsersFragment.addUser();
                    }
                }
            }
        });

        // Forces the MORE group open on SETTINGS; on tablets onGroupExpanded restores it only
        // while DataHelper's openWeightSettings flag is set.
        EventService.getInstance().addSubscription("OpenWeightSettings", new EventService.Command() {

            @Override
            public void onCommand(Object value) {

                MainActivity.this.mLastMoreItem = MenuFragment.Item.SETTINGS;
                MainActivity.this.mMenuFragment.setSelectedGroup(MenuFragment.Group.MORE, false);
            }
        });

        EventService.getInstance().addSubscription("OpenStore", new EventService.Command() {

            @Override
            public void onCommand(Object value) {

                MainActivity.this.showStore();
            }
        });

        // Without the expansion data file nothing can be loaded; the dialog lets the user start
        // the download or quit.
        if (!this.expansionFilesDelivered()) {

            Context themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
            alert.setTitle(this.getString(R.string.no_data));
            alert.setMessage(this.getString(R.string.no_data_description));

            alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        // Builds an intent that relaunches this activity with the same action and
                        // categories; wrapped in a PendingIntent, it is what the download
                        // service's notification opens.
                        final Intent intent = MainActivity.this.getIntent();
                        final Intent notifierIntent = new Intent(MainActivity.this, MainActivity.this.getClass());
                        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        notifierIntent.setAction(intent.getAction());

                        Set<String> categories = intent.getCategories();

                        if (categories != null) {

                            for (String category : categories) {

                                notifierIntent.addCategory(category);
                            }
                        }

                        final PendingIntent pendingIntent = PendingIntent.getActivity(
                                MainActivity.this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(MainActivity.this,
                                pendingIntent, PackDownloaderService.class);

                        // Any result other than NO_DOWNLOAD_REQUIRED means the service is fetching
                        // the file, so the download UI is shown and the stub reconnected.
                        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

                            MainActivity.this.startDownload();
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                        Log.v(MainActivity.APP_TAG, "download Cannot find own package! MAYDAY!");
                        e.printStackTrace();
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    MainActivity.this.finish();
                }
            });

            alert.show();
        } else {

            // With the data file present, loading starts 2000 ms later while the splash is already
            // showing.
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    MainActivity.this.initData();
                }
            }, 2000);
        }
    }

    /**
     * Looks for the main expansion file named for this version code; Helpers.doesFileExist also
     * requires its size to equal Utils.PACK_SIZE, and the false argument keeps a wrongly sized
     * file instead of deleting it.
     */
    private boolean expansionFilesDelivered() {

        String fileName = Helpers.getExpansionAPKFileName(this, true, Utils.getVersionCode(this));

        return Helpers.doesFileExist(this, fileName, Utils.PACK_SIZE.intValue(), false);
    }

    /**
     * Starts DataLoader at once when Utils.requestForPermission reports access; otherwise it waits
     * for PermissionsDidChanged, then loads and unsubscribes. That event is posted on every
     * permission result, so loading starts whether or not access was granted.
     */
    private void initData() {

        Log.v(MainActivity.APP_TAG, "initData");

        if (Utils.requestForPermission(this)) {

            new DataLoader(this).execute();
        } else {

            Log.v(MainActivity.APP_TAG, "initData requestForPermission");

            final MainActivity context = this;

            this.mUpdateDataCommand = new EventService.Command() {

                @Override
                public void onCommand(Object value) {

                    Log.v(MainActivity.APP_TAG, "initData requestForPermission access");

                    new DataLoader(context).execute();

                    if (MainActivity.this.mUpdateDataCommand != null) {

                        EventService.getInstance().removeSubscription("PermissionsDidChanged", MainActivity.this.mUpdateDataCommand);
                    }
                }
            };

            EventService.getInstance().addSubscription("PermissionsDidChanged", this.mUpdateDataCommand);
        }
    }

    /**
     * Copies the asset named like the main expansion file into Utils.getContentPath, creating the
     * folder if needed, in 1 KB chunks; returns true on success, false after logging an
     * IOException.
     */
    private boolean copyObbFromAssets() {

        Log.v(MainActivity.APP_TAG, "copyObbFromAssets");

        final AssetManager assets = this.getAssets();
        String filename = Helpers.getExpansionAPKFileName(this, true, Utils.getVersionCode(this));

        try {

            InputStream in = assets.open(filename);

            final File contentsDir = new File(Utils.getContentPath(this));

            if (!contentsDir.exists()) {

                contentsDir.mkdirs();
            }

            final File outFile = new File(Utils.getContentPath(this), filename);
            OutputStream out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) != -1) {

                out.write(buffer, 0, read);
            }

            in.close();

            out.flush();
            out.close();

            return true;
        } catch (IOException e) {

            Log.e("tag", "Failed to copy asset file: " + filename, e);

            return false;
        }
    }

    /**
     * Swaps the splash spinner for the download title and bar, raises both above the splash, and
     * replaces the client stub so a fresh connection reaches the service.
     */
    private void startDownload() {

        Log.v(MainActivity.APP_TAG, "download startDownload");

        if (Utils.isTablet(this)) {

            this.mSplashTabView.setProgressBarVisible(false);
        } else {

            this.mSplashProgress.setVisibility(View.INVISIBLE);
        }
        this.mDownloadingTitleView.setVisibility(View.VISIBLE);
        this.mDownloadingProgressBar.setVisibility(View.VISIBLE);

        this.mMainFrame.bringChildToFront(this.mDownloadingTitleView);
        this.mMainFrame.bringChildToFront(this.mDownloadingProgressBar);

        // Disconnect precedes the new stub, so only one stub at a time is bound to this activity.
        this.mDownloaderClientStub.disconnect(this);
        this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PackDownloaderService.class);
        this.mDownloaderClientStub.connect(this);
    }

    /**
     * An error dialog with a single button that finishes the activity.
     */
    private void showDownloadError() {

        Context themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
        alert.setTitle(this.getString(R.string.download_pack));
        alert.setMessage(this.getString(R.string.download_pack_error));
        alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                MainActivity.this.finish();
            }
        });

        alert.show();
    }

    /**
     * Creates a proxy to the service and hands it this client's messenger; state and progress
     * callbacks arrive through that messenger from then on.
     */
    @Override
    public void onServiceConnected(Messenger m) {

        Log.v(MainActivity.APP_TAG, "download onServiceConnectedChanged");

        this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        this.mRemoteService.onClientUpdated(this.mDownloaderClientStub.getMessenger());
    }

    /**
     * Completion restores the splash spinner and re-checks the file: a missing or wrongly sized
     * file shows an alert whose OK only closes it, a valid one starts initData. Both failure
     * states finish the activity through showDownloadError, and every other state is only logged.
     */
    @Override
    public void onDownloadStateChanged(int newState) {

        Log.v(MainActivity.APP_TAG, "download onDownloadStateChanged " + newState);

        switch (newState) {

            case IDownloaderClient.STATE_COMPLETED:

                if (Utils.isTablet(this)) {

                    this.mSplashTabView.setProgressBarVisible(true);
                } else {

                    this.mSplashProgress.setVisibility(View.VISIBLE);
                }
                this.mDownloadingTitleView.setVisibility(View.INVISIBLE);
                this.mDownloadingProgressBar.setVisibility(View.INVISIBLE);

                if (!this.expansionFilesDelivered()) {

                    Context themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
                    AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
                    alert.setTitle(this.getString(R.string.no_data));
                    alert.setMessage(this.getString(R.string.download_pack_error));

                    alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {


                        }
                    });

                    alert.show();
                } else {

                    this.initData();
                }

                break;

            case IDownloaderClient.STATE_FAILED_FETCHING_URL:

                this.showDownloadError();

                break;

            case IDownloaderClient.STATE_FAILED:

                this.showDownloadError();

                break;

            default:

                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

        Log.v(MainActivity.APP_TAG, "download onDownloadProgress " + progress.mOverallProgress);

        // Byte counts are scaled down so they fit into the int range of the progress bar
        this.mDownloadingProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        // With 600,000,000 total bytes the bar max becomes 2,343,750 (600,000,000 / 256); progress
        // uses the same shift, so the bar's ratio matches the byte ratio.
        this.mDownloadingProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
    }

    /**
     * Download UI and connection: the stub receives the service's messages, and mRemoteService is
     * the proxy set in onServiceConnected.
     */
    private ProgressBar mDownloadingProgressBar;
    private TextView mDownloadingTitleView;
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    /**
     * The stub connection follows the visible lifetime, connected here and disconnected in onStop;
     * the analytics session is paired the same way.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (this.mDownloaderClientStub != null) {

            this.mDownloaderClientStub.connect(this);
        }

        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    public void onStop() {

        super.onStop();

        if (this.mDownloaderClientStub != null) {

            this.mDownloaderClientStub.disconnect(this);
        }

        FlurryAgent.onEndSession(this);
    }

    /**
     * Tells subscribers of MainActivityResume, and once the model has loaded, builds and shows a
     * new RateView on each resume.
     */
    @Override
    public void onResume() {

        super.onResume();

        Log.v(MainActivity.APP_TAG, "onResume");

        EventService.getInstance().post("MainActivityResume", null);

        if (this.isModelLoaded) {

            this.showRate();
        }
    }

    /**
     * Hides any rate view before telling subscribers of MainActivityPaused.
     */
    @Override
    public void onPause() {

        Log.v(MainActivity.APP_TAG, "onPause");

        if (this.mRateView != null) {

            this.mRateView.hide(false);
        }

        EventService.getInstance().post("MainActivityPaused", null);

        super.onPause();
    }

    /**
     * Image picks from both editors share one path. Request code 1001 goes to ShareHelper's Google
     * sign-in handler, 140 to the Twitter auth client, and any other code to the Facebook
     * callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.v(MainActivity.APP_TAG, "startup onActivityResult " + requestCode + "  " + resultCode);

        if (requestCode == ExercisesEditFragment.PICK_IMAGE || requestCode == UsersEditFragment.PICK_IMAGE) {

            if (resultCode == Activity.RESULT_OK) {

                // data is read only for RESULT_OK; a cancelled pick does nothing.
                Uri uri = data.getData();
                Log.v(MainActivity.APP_TAG, "onActivityResult uri " + uri);

                Bitmap image = null;

                try {

                    // The picked content is copied into a temp file in the cache directory, so
                    // BitmapFactory and ExifInterface can both work from a file path.
                    ParcelFileDescriptor parcelFileDescriptor = this.getContentResolver().openFileDescriptor(uri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    File tempFile = File.createTempFile("selected_image", ".png", getCacheDir());

                    tempFile.deleteOnExit();

                    OutputStream out = new FileOutputStream(tempFile);

                    InputStream in = new FileInputStream(fileDescriptor);

                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = in.read(buffer)) != -1) {

                        out.write(buffer, 0, len);
                    }

                    out.flush();

                    out.close();
                    in.close();

                    // First pass with inJustDecodeBounds fills only outWidth and outHeight; the
                    // next decode loads the pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

                    image = BitmapFactory.decodeFile(tempFile.getAbsolutePath());

                    parcelFileDescriptor.close();

                    // Only images larger than 500 px in both dimensions are resized and
                    // orientation-corrected: 3000x2000 qualifies, while 3000x400 is passed through
                    // as decoded.
                    if (options.outHeight > 500 && options.outWidth > 500) {

                        Log.v(MainActivity.APP_TAG, "onActivityResult scale image");
                        Log.v(MainActivity.APP_TAG, "onActivityResult path " + tempFile.getAbsolutePath());

                        ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        Log.v(MainActivity.APP_TAG, "onActivityResult TAG_ORIENTATION " + orientation);

                        image = Utils.getResizedBitmap(image, 500, 500);

                        // Only ROTATE_90 and ROTATE_180 are applied; the new canvas keeps the
                        // resized image's width and height and the rotation pivots on its centre.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180) {

                            int angle = 90;

                            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

                                angle = 180;
                            }

                            Bitmap resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(resultBitmap);

                            Matrix matrix = new Matrix();
                            matrix.setRotate(angle, image.getWidth() / 2, image.getHeight() / 2);

                            canvas.drawBitmap(image, matrix, new Paint());

                            image = resultBitmap;
                        }
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // The image goes to the requesting editor through EventService, PhotoDidSelect for
                // exercises and AvatarDidSelect for users. A null image, from undecodable content
                // or an IOException before decoding, shows an alert instead.
                if (image != null) {

                    if (requestCode == ExercisesEditFragment.PICK_IMAGE) {

                        EventService.getInstance().post("PhotoDidSelect", image);
                    }

                    if (requestCode == UsersEditFragment.PICK_IMAGE) {

                        EventService.getInstance().post("AvatarDidSelect", image);
                    }
                } else {

                    Log.v(MainActivity.APP_TAG, "onActivityResult no image");

                    Context themedContext = new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo_Dialog);
                    AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
                    alert.setTitle("");
                    alert.setMessage(this.getString(R.string.cant_select_image));

                    alert.setPositiveButton(this.getString(R.string.create), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {


                        }
                    });

                    alert.show();
                }
            }
        } else if (requestCode == 1001) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            ShareHelper.getInstance().handleGoogleResponse(task);
        } else if (requestCode == 140) {

            ShareHelper.getInstance().getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        } else {

            ShareHelper.getInstance().getFacebookCallback().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle _outState) {

        super.onSaveInstanceState(_outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle _savedInstanceState) {

        super.onRestoreInstanceState(_savedInstanceState);
    }

    /**
     * OAuth callback URIs are told apart by prefix. A denied or oauth_problem parameter means the
     * user refused; otherwise the oauth_verifier is handed to ShareHelper to request an access
     * token.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Log.v(MainActivity.APP_TAG, "onNewIntent");

        final Uri uri = intent.getData();

        if (uri != null) {

            Log.v(MainActivity.APP_TAG, "Extract intent " + uri.toString());

            if (uri.toString().startsWith("twittersdk://")) {

                String error = uri.getQueryParameter("denied");

                if (error == null) {

                    String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                    ShareHelper.getInstance().requestTwitterAccessToken(oauth_verifier);
                } else {

                    ShareHelper.getInstance().twitterAccessDenied();
                }
            } else if (uri.toString().startsWith("imuscle-linkedin-oauth://callback")) {

                String error = uri.getQueryParameter("oauth_problem");

                if (error == null) {

                    String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                    ShareHelper.getInstance().requestLinkedInAccessToken(oauth_verifier);
                } else {

                    ShareHelper.getInstance().linkedInAccessDenied();
                }
            }
        }

        // Any new intent refreshes an open workouts list.
        if (this.workoutsListFragment != null) {

            this.workoutsListFragment.update();
        }

        // back from ImportActivity: My workouts, scrolled to the imported one
        this.mImportedWorkout = intent.getStringExtra("workout");

        if (this.mImportedWorkout != null) {

            // When WORKOUTS is already open, posting OpenWorkout would be ignored as a repeat
            // group, so the item is re-selected directly.
            if (this.mLastSelectedGroup == MenuFragment.Group.WORKOUTS) {

                // the open group does not expand again: My workouts is shown anew and scrolled to the workout
                this.mLastSelectedItem = MenuFragment.Item.NONE;
                this.mMenuFragment.setSelectedItem(MenuFragment.Item.WORKOUTS_MY);
            } else {

                EventService.getInstance().post("OpenWorkout", null);
            }
        }
    }

    /**
     * Closes the shared DatabaseHelper that DataLoader opened.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        DatabaseHelper.getInstance(this).close();
    }

    /**
     * Back is swallowed: with the empty body the key never finishes or leaves this activity.
     */
    @Override
    public void onBackPressed() {


    }

    /**
     * Only tablets react. The main frame is hidden for 2500 ms while rotateLayout rearranges it,
     * and subscribers hear ConfigurationWillChanged before and ConfigurationDidChanged after;
     * phones do nothing here.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (Utils.isTablet(this)) {

            EventService.getInstance().post("ConfigurationWillChanged", newConfig);

            this.mMainFrame.setVisibility(View.INVISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    MainActivity.this.mMainFrame.setVisibility(View.VISIBLE);

                }

            }, 2500);

            this.rotateLayout(newConfig);

            EventService.getInstance().post("ConfigurationDidChanged", newConfig);
        }
    }

    /**
     * Every permission result, whatever was granted, posts PermissionsDidChanged, which initData
     * may be waiting on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EventService.getInstance().post("PermissionsDidChanged", null);
    }

    /**
     * Opens the database and loads the app data off the main thread, then on the main thread
     * refreshes the users panel and starts the model; the splash stays until the model reports
     * loaded.
     */
    public class DataLoader extends AsyncTask<Void, Void, Void> {

        private Context context;

        public DataLoader(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Void doInBackground(Void... params) {

            // The singleton database helper and DataHelper get the application context rather than
            // the activity.
            DatabaseHelper db = DatabaseHelper.getInstance(MainActivity.this.getApplicationContext());

            try {

                // createDataBase runs before openDataBase. An SQLException is printed and
                // rethrown, so DataHelper is never filled and onPostExecute does not run.
                db.createDataBase();
                db.openDataBase();
            } catch (SQLException sqle) {

                sqle.printStackTrace();

                throw sqle;
            }

            DataHelper dataHelper = DataHelper.getInstance();
            dataHelper.setContext(MainActivity.this.getApplicationContext());
            dataHelper.setDatabase(db);
            dataHelper.loadData(true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Log.v(MainActivity.APP_TAG, "DataLoader extract end");

            // Set before the model's init, so it reads true throughout the model load.
            MainActivity.this.isModelLoading = true;

            MainActivity.this.mUsersFragment.update();
            MainActivity.this.mModelFragment.init();
        }
    }

    /**
     * Places the frames for the current orientation. Tablets in landscape dock the menu beside the
     * content; in portrait the menu is an overlay, hidden off the left edge unless the muscle
     * index, settings or users hint is up. Phones always park the menu left of the screen and the
     * users panel right of it.
     */
    private void rotateLayout(Configuration newConfig) {

        Log.v(MainActivity.APP_TAG, "rotateLayout " + newConfig.orientation);

        if (Utils.isTablet(this)) {

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // A running menu slide is cut off and the idle timer stopped, since landscape
                // keeps the menu docked.
                if (this.isMenuAnimating) {

                    this.isMenuAnimating = false;

                    this.mLeftFrame.clearAnimation();
                }

                this.stopMenuTimer();

                this.mMenuButton.setVisibility(View.INVISIBLE);

                // Content shifts right by the menu width: a 300 px menu gives a 300 px left
                // margin, so both sit side by side.
                FrameLayout.LayoutParams contentFrameParams = (FrameLayout.LayoutParams) this.mContentFrame.getLayoutParams();
                contentFrameParams.leftMargin = this.mLeftFrame.getWidth();
                this.mContentFrame.setLayoutParams(contentFrameParams);

                FrameLayout.LayoutParams leftFrameParams = (FrameLayout.LayoutParams) this.mLeftFrame.getLayoutParams();
                leftFrameParams.leftMargin = 0;
                this.mLeftFrame.setLayoutParams(leftFrameParams);
            } else {

                FrameLayout.LayoutParams contentFrameParams = (FrameLayout.LayoutParams) this.mContentFrame.getLayoutParams();
                contentFrameParams.leftMargin = 0;
                this.mContentFrame.setLayoutParams(contentFrameParams);

                // While the muscle index or settings popup or the users hint is showing, the menu
                // stays open and the button sits at its right edge; otherwise the menu moves off
                // screen by its own width and the button returns to x = 0.
                if (this.isMuscleIndexVisible || this.isSettingsVisible || this.mUsersFragment.isHintVisible()) {

                    this.isMenuVisible = true;

                    FrameLayout.LayoutParams menuButtonParams = (FrameLayout.LayoutParams) this.mMenuButton.getLayoutParams();
                    menuButtonParams.leftMargin = this.mLeftFrame.getWidth();
                    this.mMenuButton.setLayoutParams(menuButtonParams);

                    this.mMenuButton.setVisibility(View.VISIBLE);
                } else {

                    this.isMenuVisible = false;

                    FrameLayout.LayoutParams leftFrameParams = (FrameLayout.LayoutParams) this.mLeftFrame.getLayoutParams();
                    leftFrameParams.leftMargin = -this.mLeftFrame.getWidth();
                    this.mLeftFrame.setLayoutParams(leftFrameParams);

                    FrameLayout.LayoutParams menuButtonParams = (FrameLayout.LayoutParams) this.mMenuButton.getLayoutParams();
                    menuButtonParams.leftMargin = 0;
                    this.mMenuButton.setLayoutParams(menuButtonParams);

                    this.mMenuButton.setVisibility(View.VISIBLE);
                }

                // The menu is raised above the content unless the splash still covers the screen;
                // an open popup then goes above the menu, and a visible splash is finally raised
                // above everything.
                if (this.mSplashFrame.getVisibility() != View.VISIBLE) {

                    this.mMainFrame.bringChildToFront(this.mLeftFrame);
                }

                if (this.mPopupView != null && this.mPopupView.isVisible) {

                    this.mMainFrame.bringChildToFront(this.mPopupView);
                }
            }

            if (this.mSplashFrame.getVisibility() == View.VISIBLE) {

                this.mMainFrame.bringChildToFront(this.mSplashFrame);
            }

            // The rate view sits 5 dp from the top and right edges: at density 2, with
            // screenWidthDp 800 and a 400 px wide view, its left margin is 1600 − 400 − 10 = 1190
            // px.
            if (this.mRateView != null) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.mRateView.getLayoutParams();

                if (params != null) {

                    params.topMargin = Utils.convertDpToPixels(this, 5);
                    params.leftMargin = Utils.convertDpToPixels(this, newConfig.screenWidthDp) - this.mRateView.getWidth() - Utils.convertDpToPixels(this, 5);

                    this.mRateView.setLayoutParams(params);
                }
            }

            // The hint fills the content frame and starts 250 dp in on portrait, the same offset
            // showHint uses.
            if (this.mHintView != null) {

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = Utils.convertDpToPixels(this, 0);
                params.leftMargin = Utils.convertDpToPixels(this, 0);

                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

                    params.leftMargin = Utils.convertDpToPixels(this, 250);
                }

                this.mHintView.setLayoutParams(params);
            }
        } else {

            // Phone panels: the menu is parked at x = −its width, the users panel at x = the main
            // frame's width, and the centre frame is given the main frame's width.
            FrameLayout.LayoutParams leftFrameParams = (FrameLayout.LayoutParams) this.mLeftFrame.getLayoutParams();
            leftFrameParams.leftMargin = -this.mLeftFrame.getWidth();
            this.mLeftFrame.setLayoutParams(leftFrameParams);

            FrameLayout.LayoutParams rightFrameParams = (FrameLayout.LayoutParams) this.mRightFrame.getLayoutParams();
            rightFrameParams.leftMargin = this.mMainFrame.getWidth();
            this.mRightFrame.setLayoutParams(rightFrameParams);

            FrameLayout.LayoutParams centerFrameParams = new FrameLayout.LayoutParams(this.mMainFrame.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
            this.mCenterFrame.setLayoutParams(centerFrameParams);
        }
    }

    /**
     * Builds the content for a chosen item. NONE and calls within 1000 ms of the previous one are
     * ignored; TOUR, STORE and tablet SETTINGS open as overlays and return early. Otherwise every
     * existing content view is removed, the new one is added and remembered as its group's last
     * item, the phone menu may close, and the black view fades out.
     */
    private void selectItem(MenuFragment.Item item) {

        if (item == MenuFragment.Item.NONE) {

            return;
        }

        if (this.ignoreTouch) {

            return;
        }

        // The debounce starts before the overlay branches, so tour and store opens are debounced
        // too.
        this.ignoreTouch = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                MainActivity.this.ignoreTouch = false;

            }

        }, 1000);

        Log.v(MainActivity.APP_TAG, "selectItem " + item);

        if (Utils.isTablet(this)) {

            this.mContentFrame.removeView(this.mMorePlaceholder);
        }

        // Phones clear the navigation bar's title and custom buttons for ordinary items; tour and
        // store leave them as they are.
        if (!Utils.isTablet(this) && item != MenuFragment.Item.STORE && item != MenuFragment.Item.TOUR) {

            this.mNavContentFrame.removeAllViews();
            MainActivity.setTitle("");
        }

        if (item == MenuFragment.Item.TOUR) {

            if (Utils.isTablet(this)) {

                // On tablets TOUR resets the current item to NONE, so any item, the previous one
                // included, can be picked again after the tour; STORE leaves it, and the store's
                // close re-highlights it.
                this.mLastSelectedItem = MenuFragment.Item.NONE;

                this.mContentFrame.addView(this.mMorePlaceholder);
            }

            this.showTour();

            return;
        } else if (item == MenuFragment.Item.STORE) {

            if (Utils.isTablet(this)) {

                this.mContentFrame.addView(this.mMorePlaceholder);
            }

            this.showStore();

            return;
        } else if (item == MenuFragment.Item.SETTINGS && Utils.isTablet(this)) {

            this.mLastMoreItem = MenuFragment.Item.SETTINGS;

            this.mContentFrame.addView(this.mMorePlaceholder);

            this.settingsFragment = new SettingsFragment(this);

            this.mPopupView = new PopupView(this);
            this.mPopupView.setContentView(this.settingsFragment);
            this.mPopupView.setPopupViewListener(new PopupView.PopupViewListener() {

                @Override
                public void onShow() {

                    MainActivity.this.isSettingsVisible = true;

                    if (DataHelper.getInstance().openWeightSettings) {

                        MainActivity.this.settingsFragment.openWeightSettings(DataHelper.getInstance().openWeightSettingsType);
                    }
                }

                @Override
                public void onDismiss() {

                    MainActivity.this.isSettingsVisible = false;

                    MainActivity.this.mMenuFragment.setSelectedItem(MenuFragment.Item.NONE);
                }
            });
            this.mPopupView.showInView(this.mMainFrame, this.mMenuFragment.getSelectedButton(), PopupView.ARROW_DIRECTION_LEFT, true);

            return;
        }

        // The model stays visible only for the two muscle items; any other item hides it and its
        // subviews. BY_LIST only hides the subviews, leaving the model behind the index.
        if (item != MenuFragment.Item.BY_MODEL && item != MenuFragment.Item.BY_LIST) {

            this.mModelFragment.setVisibility(View.INVISIBLE);
            this.mModelFragment.hideSubviews();
            this.mModelFragment.hideModel();
        }

        if (item == MenuFragment.Item.BY_LIST) {

            this.mModelFragment.hideSubviews();
        }

        if (this.isMuscleIndexVisible) {

            this.mContentFrame.removeView(this.mMusclesIndexView);
        }

        // Each old content view is removed and nulled; the null also tells the will-callbacks
        // there is nothing left to close.
        if (this.exercisesListFragment != null) {

            this.mContentFrame.removeView(this.exercisesListFragment);
            this.exercisesListFragment = null;
        }

        if (this.exercisesEditFragment != null) {

            this.mContentFrame.removeView(this.exercisesEditFragment);
            this.exercisesEditFragment = null;
        }

        if (this.workoutsListFragment != null) {

            this.mContentFrame.removeView(this.workoutsListFragment);
            this.workoutsListFragment = null;
        }

        if (this.aboutFragment != null) {

            this.mContentFrame.removeView(this.aboutFragment);
            this.aboutFragment = null;
        }

        if (this.helpFragment != null) {

            this.mContentFrame.removeView(this.helpFragment);
            this.helpFragment = null;
        }

        if (this.progressWorkoutsFragment != null) {

            this.mContentFrame.removeView(this.progressWorkoutsFragment);
            this.progressWorkoutsFragment = null;
        }

        if (this.bodyTrackerFragment != null) {

            this.mContentFrame.removeView(this.bodyTrackerFragment);
            this.bodyTrackerFragment = null;
        }

        if (this.settingsFragment != null) {

            this.mContentFrame.removeView(this.settingsFragment);
            this.settingsFragment = null;
        }

        if (item == MenuFragment.Item.BY_MODEL) {

            this.mModelFragment.showModel();

            if (!Utils.isTablet(this)) {

                this.mModelFragment.showButtons(this.mNavContentFrame);
            }
        }

        // The model fades in over 400 ms and its visibility is set to VISIBLE only when the fade
        // ends.
        if (item == MenuFragment.Item.BY_MODEL) {

            AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
            anim.setDuration(400);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    MainActivity.this.mModelFragment.setVisibility(View.VISIBLE);
                }
            });

            this.mModelFragment.startAnimation(anim);
        }

        if (item == MenuFragment.Item.BY_LIST) {

            // The index opens with the model's currently selected muscle marked.
            this.mMusclesIndexView.setSelectedMuscle(this.mModelFragment.getSelectedMuscle());

            if (Utils.isTablet(this)) {

                this.mPopupView = new PopupView(this);
                this.mPopupView.setPopupViewListener(new PopupView.PopupViewListener() {

                    @Override
                    public void onShow() {

                        MainActivity.this.isMuscleIndexVisible = true;
                    }

                    // Closing the popup returns the muscles group to BY_MODEL in both the current
                    // and remembered item, without rebuilding any content.
                    @Override
                    public void onDismiss() {

                        MainActivity.this.isMuscleIndexVisible = false;
                        MainActivity.this.mLastSelectedItem = MenuFragment.Item.BY_MODEL;
                        MainActivity.this.mLastMusclesItem = MenuFragment.Item.BY_MODEL;
                        MainActivity.this.mMenuFragment.highlightItem(MenuFragment.Item.BY_MODEL);
                    }
                });
                this.mPopupView.setContentView(this.mMusclesIndexView);
                this.mPopupView.showInView(this.mMainFrame, this.mMenuFragment.getSelectedButton(), PopupView.ARROW_DIRECTION_LEFT, true);
            } else {

                this.isMuscleIndexVisible = true;

                this.mContentFrame.addView(this.mMusclesIndexView);
                this.mModelFragment.showButtons(this.mNavContentFrame);
            }
        }

        if (item == MenuFragment.Item.EXERCISES_ALL) {

            this.exercisesListFragment = new ExercisesListFragment(this, ExercisesListFragment.ALL);
            this.mLastExercisesItem = MenuFragment.Item.EXERCISES_ALL;

            this.mContentFrame.addView(this.exercisesListFragment);

            if (this.mScrollToExercise) {

                this.mScrollToExercise = false;
                this.exercisesListFragment.scrollToExercise(this.mLastExerciseName);
            }
        }

        if (item == MenuFragment.Item.EXERCISES_FAV) {

            this.exercisesListFragment = new ExercisesListFragment(this, ExercisesListFragment.FAVORITES);
            this.mLastExercisesItem = MenuFragment.Item.EXERCISES_FAV;

            this.mContentFrame.addView(this.exercisesListFragment);
        }

        // A new exercise is bound to the writable database and owned by the current user when
        // there is one; with no user its userID is left as the Exercise constructor set it.
        if (item == MenuFragment.Item.EXERCISES_ADD) {

            Exercise exercise = new Exercise(DatabaseHelper.getInstance(this).getWritableDatabase());

            if (DataHelper.getInstance().getCurrentUser() != null) {

                exercise.userID = DataHelper.getInstance().getCurrentUser().identifier;
            }

            this.exercisesEditFragment = new ExercisesEditFragment(this, null);
            this.exercisesEditFragment.setExercise(exercise);

            this.mContentFrame.addView(this.exercisesEditFragment);

            this.exercisesEditFragment.setExercisesEditListener(new ExercisesEditFragment.ExercisesEditListener() {

                @Override
                public void onDone(Exercise exercise) {

                    // Saving jumps to All exercises and, through mScrollToExercise, scrolls to the
                    // new exercise by name; cancelling returns to whichever exercises list was
                    // last shown.
                    MainActivity.this.mLastExerciseName = exercise.name;
                    MainActivity.this.mScrollToExercise = true;
                    MainActivity.this.mMenuFragment.setSelectedItem(MenuFragment.Item.EXERCISES_ALL);
                }

                @Override
                public void onCancel() {

                    MainActivity.this.mMenuFragment.setSelectedItem(MainActivity.this.mLastExercisesItem);
                }
            });
        }

        // Each list item also becomes its group's remembered item, so reopening the group returns
        // to it.
        if (item == MenuFragment.Item.WORKOUTS_PRESETS) {

            this.workoutsListFragment = new WorkoutsListFragment(this, WorkoutsListFragment.PRESETS);
            this.mLastWorkoutsItem = MenuFragment.Item.WORKOUTS_PRESETS;

            this.mContentFrame.addView(this.workoutsListFragment);
        }

        if (item == MenuFragment.Item.WORKOUTS_MY) {

            this.workoutsListFragment = new WorkoutsListFragment(this, WorkoutsListFragment.MY);
            this.mLastWorkoutsItem = MenuFragment.Item.WORKOUTS_MY;

            this.mContentFrame.addView(this.workoutsListFragment);

            // An imported workout is scrolled to once and then forgotten.
            if (this.mImportedWorkout != null) {

                this.workoutsListFragment.scrollToWorkout(this.mImportedWorkout);
                this.mImportedWorkout = null;
            }

            // A pending active workout from DataHelper is consumed here: only one not flagged
            // isNew schedules an editWorkout call 500 ms later, and in both cases the flag is
            // reset and the active workout cleared.
            if (DataHelper.getInstance().getActiveWorkout() != null) {

                if (!DataHelper.getInstance().getActiveWorkout().isNew) {

                    Handler editHandler = new Handler();
                    editHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            MainActivity.this.workoutsListFragment.editWorkout(DataHelper.getInstance().getActiveWorkout());

                        }

                    }, 500);
                }

                DataHelper.getInstance().getActiveWorkout().isNew = false;
                DataHelper.getInstance().setActiveWorkout(null);
            }
        }

        if (item == MenuFragment.Item.WORKOUTS_FAV) {

            this.workoutsListFragment = new WorkoutsListFragment(this, WorkoutsListFragment.FAVORITES);
            this.mLastWorkoutsItem = MenuFragment.Item.WORKOUTS_FAV;

            this.mContentFrame.addView(this.workoutsListFragment);
        }

        if (item == MenuFragment.Item.PROGRESS_WORKOUTS) {

            this.progressWorkoutsFragment = new ProgressWorkoutsFragment(this);
            this.mLastProgressItem = MenuFragment.Item.PROGRESS_WORKOUTS;

            this.mContentFrame.addView(this.progressWorkoutsFragment);
        }

        if (item == MenuFragment.Item.BODY_TRACKER) {

            this.bodyTrackerFragment = new BodyTrackerFragment(this);
            this.mLastProgressItem = MenuFragment.Item.BODY_TRACKER;

            this.mContentFrame.addView(this.bodyTrackerFragment);
        }

        if (item == MenuFragment.Item.SETTINGS) {

            this.settingsFragment = new SettingsFragment(this);
            this.mLastMoreItem = MenuFragment.Item.SETTINGS;

            this.mContentFrame.addView(this.settingsFragment);

            // Settings fade in over 500 ms, and only then is the weight section opened when
            // DataHelper asks for it.
            AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    if (DataHelper.getInstance().openWeightSettings) {

                        MainActivity.this.settingsFragment.openWeightSettings(DataHelper.getInstance().openWeightSettingsType);
                    }
                }
            });

            this.settingsFragment.startAnimation(anim);
        }

        if (item == MenuFragment.Item.HELP) {

            this.helpFragment = new HelpFragment(this);
            this.mLastMoreItem = MenuFragment.Item.HELP;

            this.mContentFrame.addView(this.helpFragment);
        }

        if (item == MenuFragment.Item.ABOUT) {

            this.aboutFragment = new AboutFragment(this);
            this.mLastMoreItem = MenuFragment.Item.ABOUT;

            this.mContentFrame.addView(this.aboutFragment);
        }

        // Recorded only after the content is built; the early-return branches above leave
        // mLastSelectedItem unchanged, apart from TOUR on tablets setting NONE.
        this.mLastSelectedItem = item;

        // Phones close the menu after a direct item tap; an item restored by a group expansion
        // keeps it open through isGroupExpanded, which is then reset for the next call.
        if (!Utils.isTablet(this) && this.isMenuVisible && !this.isGroupExpanded) {

            this.toggleMenu();
        }

        this.isGroupExpanded = false;

        // Pairs with showBlackView from the will-callbacks; if the fade-in is still running, the
        // fade-out is queued until it ends.
        this.hideBlackView();

        // Keeps the add-user hint above the content just added.
        if (this.mHintView != null) {

            this.mContentFrame.bringChildToFront(this.mHintView);
        }
    }

    /**
     * One shared overlay view, added in showBlackView and removed at the end of the fade in
     * hideBlackView.
     */
    private View mBlackView;

    /**
     * Adds the black overlay and fades it in over 300 ms; it does nothing while the overlay is
     * already shown or animating. When the fade-in ends, a hide requested meanwhile runs at once.
     */
    private void showBlackView() {

        if (this.isBlackViewAnimating || this.isBlackViewVisible) {

            return;
        }

        Log.v(MainActivity.APP_TAG, "showBlackView");

        this.mContentFrame.addView(this.mBlackView);

        this.isBlackViewAnimating = true;

        AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {


            }

            public void onAnimationRepeat(Animation animation) {


            }

            public void onAnimationEnd(Animation animation) {

                MainActivity.this.isBlackViewVisible = true;
                MainActivity.this.isBlackViewAnimating = false;

                if (MainActivity.this.hideBlackViewAfterShow) {

                    MainActivity.this.hideBlackViewAfterShow = false;

                    MainActivity.this.hideBlackView();
                }
            }
        });

        this.mBlackView.startAnimation(anim);
    }

    /**
     * During an animation it only records a pending hide; when nothing is visible it returns;
     * otherwise it fades out over 400 ms and removes the overlay at the end. Example: show at t =
     * 0 and hide at t = 100 ms sets the flag, and the fade-out starts at t = 300 ms.
     */
    private void hideBlackView() {

        Log.v(MainActivity.APP_TAG, "hideBlackView");

        if (this.isBlackViewAnimating) {

            this.hideBlackViewAfterShow = true;

            return;
        }

        if (!this.isBlackViewVisible) {

            return;
        }

        Log.v(MainActivity.APP_TAG, "hideBlackView start");

        this.isBlackViewAnimating = true;

        AlphaAnimation anim = new AlphaAnimation(1.00f, 0.00f);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {


            }

            public void onAnimationRepeat(Animation animation) {


            }

            public void onAnimationEnd(Animation animation) {

                MainActivity.this.mContentFrame.removeView(MainActivity.this.mBlackView);
                MainActivity.this.isBlackViewVisible = false;
                MainActivity.this.isBlackViewAnimating = false;
            }
        });

        this.mBlackView.startAnimation(anim);
    }

    /**
     * Create posts AddUser, which runs the AddUser subscription from onCreate; Cancel only closes
     * the dialog.
     */
    private void showNoUserWarning(String str) {

        Context themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
        alert.setTitle(this.getString(R.string.no_users));
        alert.setMessage(str);

        alert.setPositiveButton(this.getString(R.string.create), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                EventService.getInstance().post("AddUser", null);
            }
        });

        alert.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


            }
        });

        alert.show();
    }

    /**
     * A second call while the tour is open does nothing. show_tour is cleared as soon as the tour
     * opens, so the automatic start after loading happens once; the menu's TOUR item opens it at
     * any time.
     */
    private void showTour() {

        if (this.tourFragment != null) return;

        this.prefEditor.putBoolean("show_tour", false);
        this.prefEditor.commit();

        this.tourFragment = new TourFragment(this, null);

        this.mMainFrame.addView(this.tourFragment);

        AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(400);
        this.tourFragment.startAnimation(anim);

        this.tourFragment.setTourListener(new TourFragment.TourListener() {

            @Override
            public void onClose() {

                AlphaAnimation anim = new AlphaAnimation(1.00f, 0.00f);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {


                    }

                    public void onAnimationRepeat(Animation animation) {


                    }

                    public void onAnimationEnd(Animation animation) {

                        // On close the menu highlight returns to the current item before the tour
                        // view is removed.
                        MainActivity.this.mMenuFragment.highlightItem(MainActivity.this.mLastSelectedItem);
                        MainActivity.this.mMainFrame.removeView(MainActivity.this.tourFragment);
                        MainActivity.this.tourFragment = null;
                    }
                });

                MainActivity.this.tourFragment.startAnimation(anim);
            }
        });
    }

    /**
     * The store fades in over the main frame and the model is hidden once the fade completes; on
     * close the model is shown again before the store fades out. A second call while the store is
     * open does nothing.
     */
    private void showStore() {

        if (this.storeFragment != null) return;

        this.storeFragment = new StoreFragment(this, null);

        this.mMainFrame.addView(this.storeFragment);

        AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                MainActivity.this.mModelFragment.hideModel();
            }
        });

        this.storeFragment.startAnimation(anim);

        this.storeFragment.setStoreListener(new StoreFragment.StoreListener() {

            @Override
            public void onClose() {

                MainActivity.this.mModelFragment.showModel();

                AlphaAnimation anim = new AlphaAnimation(1.00f, 0.00f);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {


                    }

                    public void onAnimationRepeat(Animation animation) {


                    }

                    public void onAnimationEnd(Animation animation) {

                        // Also removes the tablet placeholder that selectItem added for STORE.
                        MainActivity.this.mContentFrame.removeView(MainActivity.this.mMorePlaceholder);
                        MainActivity.this.mMenuFragment.highlightItem(MainActivity.this.mLastSelectedItem);
                        MainActivity.this.mMainFrame.removeView(MainActivity.this.storeFragment);
                        MainActivity.this.storeFragment = null;
                    }
                });

                MainActivity.this.storeFragment.startAnimation(anim);
            }
        });
    }

    /**
     * On tablets it also opens the menu and starts adding a user. The hint covers the content
     * frame, inset 250 dp on portrait tablets, and goes away through its own close, the start or
     * end of user editing, or any menu or profile toggle.
     */
    private void showHint() {

        if (Utils.isTablet(this)) {

            if (!this.isMenuVisible) {

                this.toggleMenu();
            }

            this.mUsersFragment.addUser();
        }

        this.mHintView = new AddUserHintView(this, null);
        this.mHintView.setAddUserHintListener(new AddUserHintView.AddUserHintListener() {

            @Override
            public void onClose() {

                MainActivity.this.hideHint();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = Utils.convertDpToPixels(this, 0);
        params.leftMargin = Utils.convertDpToPixels(this, 0);

        if (Utils.isTablet(this) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            params.leftMargin = Utils.convertDpToPixels(this, 250);
        }

        this.mHintView.setLayoutParams(params);

        this.mContentFrame.addView(this.mHintView);
    }

    /**
     * Does nothing when no hint is showing, so every toggle can call it.
     */
    private void hideHint() {

        if (this.mHintView != null) {

            this.mContentFrame.removeView(this.mHintView);
            this.mHintView = null;
        }
    }

    /**
     * Builds a new RateView on each call and shows it in the main frame, which is non-null once
     * onCreate has run.
     */
    private void showRate() {

        if (this.mMainFrame != null) {

            this.mRateView = new RateView(this);
            this.mRateView.setAppId(getString(R.string.google_app_id));
            this.mRateView.setRunCount(10);
            this.mRateView.showInView(this.mMainFrame, 7);
        }
    }

    /**
     * Flips isMenuVisible and slides the menu in or out over 400 ms; ignored while any panel is
     * animating. Landscape tablets keep the menu docked, so the call only re-pins it visible and
     * stops the timer. Tablets slide the menu button with the menu, phones the whole centre frame.
     * Opening starts the idle timer when the slide ends; closing stops it at once.
     */
    private void toggleMenu() {

        if (this.isMenuAnimating) {

            return;
        }

        this.isMenuVisible = !this.isMenuVisible;
        this.isMenuAnimating = true;

        this.hideHint();

        if (Utils.isTablet(this)) {

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                this.isMenuVisible = true;
                this.isMenuAnimating = false;

                this.stopMenuTimer();

                return;
            }

            if (this.isMenuVisible) {

                // Slide from −width to 0: a 300 px menu moves from x = −300 to 0 while the button
                // moves from 0 to 300.
                MoveXAnimation anim = new MoveXAnimation(this.mLeftFrame, -this.mLeftFrame.getWidth(), 0);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        MainActivity.this.mTimerCounter.set(0);

                        // A new Timer for each opening; ticks start immediately and repeat every
                        // 1000 ms, each one counting a second of idleness.
                        MainActivity.this.mMenuTimer = new Timer();
                        MainActivity.this.mMenuTimer.schedule(new MenuTimerTask(), 0, 1000);

                        MainActivity.this.isMenuAnimating = false;
                    }
                });

                this.mLeftFrame.startAnimation(anim);

                anim = new MoveXAnimation(this.mMenuButton, 0, this.mLeftFrame.getWidth());
                anim.setDuration(400);

                this.mMenuButton.startAnimation(anim);
            } else {

                MoveXAnimation anim = new MoveXAnimation(this.mLeftFrame, 0, -this.mLeftFrame.getWidth());
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        MainActivity.this.isMenuAnimating = false;
                    }
                });

                this.mLeftFrame.startAnimation(anim);

                anim = new MoveXAnimation(this.mMenuButton, this.mLeftFrame.getWidth(), 0);
                anim.setDuration(400);

                this.mMenuButton.startAnimation(anim);

                this.stopMenuTimer();
            }
        } else {

            // Phones push the centre frame right by the menu width while the menu slides in, so
            // content and menu move together.
            if (this.isMenuVisible) {

                MoveXAnimation anim = new MoveXAnimation(this.mLeftFrame, -this.mLeftFrame.getWidth(), 0);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        MainActivity.this.mTimerCounter.set(0);

                        MainActivity.this.mMenuTimer = new Timer();
                        MainActivity.this.mMenuTimer.schedule(new MenuTimerTask(), 0, 1000);

                        MainActivity.this.isMenuAnimating = false;
                    }
                });

                this.mLeftFrame.startAnimation(anim);

                anim = new MoveXAnimation(this.mCenterFrame, 0, this.mLeftFrame.getWidth());
                anim.setDuration(400);

                this.mCenterFrame.startAnimation(anim);
            } else {

                MoveXAnimation anim = new MoveXAnimation(this.mLeftFrame, 0, -this.mLeftFrame.getWidth());
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {

                        MainActivity.this.isMenuAnimating = false;

                        // Second step of the phone AddUser chain: once the menu is closed, the
                        // profile opens; addUser is cleared only when that panel has finished
                        // opening.
                        if (MainActivity.this.addUser) {

                            MainActivity.this.toggleProfile();
                        }
                    }
                });

                this.mLeftFrame.startAnimation(anim);

                anim = new MoveXAnimation(this.mCenterFrame, this.mLeftFrame.getWidth(), 0);
                anim.setDuration(400);

                this.mCenterFrame.startAnimation(anim);

                this.stopMenuTimer();
            }
        }
    }

    /**
     * Slides the phone users panel in from the right and pushes the centre frame left by its
     * width, or back out. Opening is deferred while an open workout or exercise list refuses to
     * close; the close listener undoes the flips made here and calls again.
     */
    private void toggleProfile() {

        if (this.isMenuAnimating) {

            return;
        }

        this.isProfileVisible = !this.isProfileVisible;
        this.isMenuAnimating = true;

        this.hideHint();

        if (this.isProfileVisible) {

            // The flips above have already happened, so the listener sets isMenuAnimating and
            // isProfileVisible back to false and the retry flips them to opening again; until then
            // both panels stay locked.
            if (this.workoutsListFragment != null && !this.workoutsListFragment.closeWorkout()) {

                this.workoutsListFragment.setWorkoutsListFragmentListener(new WorkoutsListFragment.WorkoutsListFragmentListener() {

                    @Override
                    public void onWorkoutClose() {

                        MainActivity.this.workoutsListFragment.setWorkoutsListFragmentListener(null);

                        MainActivity.this.isMenuAnimating = false;
                        MainActivity.this.isProfileVisible = false;

                        MainActivity.this.toggleProfile();
                    }
                });

                return;
            } else if (this.exercisesListFragment != null && !this.exercisesListFragment.closeExercise()) {

                this.exercisesListFragment.setExercisesListOnCloseListener(new ExercisesListFragment.ExercisesListOnCloseListener() {

                    @Override
                    public void onClose() {

                        MainActivity.this.exercisesListFragment.setExercisesListOnCloseListener(null);

                        MainActivity.this.isMenuAnimating = false;
                        MainActivity.this.isProfileVisible = false;

                        MainActivity.this.toggleProfile();
                    }
                });

                return;
            }

            // With a 1080 px centre frame and an 800 px panel, the panel moves from x = 1080 to
            // 280; at the end its margin is fixed at 280 and the centre frame's margin becomes
            // −800.
            MoveXAnimation anim = new MoveXAnimation(this.mRightFrame, this.mCenterFrame.getWidth(), this.mCenterFrame.getWidth() - this.mRightFrame.getWidth());
            anim.setDuration(400);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    FrameLayout.LayoutParams rightFrameParams = (FrameLayout.LayoutParams) MainActivity.this.mRightFrame.getLayoutParams();
                    rightFrameParams.leftMargin = MainActivity.this.mCenterFrame.getWidth() - MainActivity.this.mRightFrame.getWidth();
                    MainActivity.this.mRightFrame.setLayoutParams(rightFrameParams);

                    FrameLayout.LayoutParams centerFrameParams = (FrameLayout.LayoutParams) MainActivity.this.mCenterFrame.getLayoutParams();
                    centerFrameParams.leftMargin = -MainActivity.this.mRightFrame.getWidth();
                    MainActivity.this.mCenterFrame.setLayoutParams(centerFrameParams);

                    MainActivity.this.isMenuAnimating = false;

                    // Last step of the phone AddUser chain: the flag is cleared and the users
                    // fragment starts adding.
                    if (MainActivity.this.addUser) {

                        MainActivity.this.addUser = false;

                        MainActivity.this.mUsersFragment.addUser();
                    }
                }
            });

            this.mRightFrame.startAnimation(anim);

            anim = new MoveXAnimation(this.mCenterFrame, 0, this.mCenterFrame.getLeft() - this.mRightFrame.getWidth());
            anim.setDuration(400);

            this.mCenterFrame.startAnimation(anim);
        } else {

            // Closing slides the panel from its current left edge back to the centre frame's width
            // and the centre frame back to x = 0.
            MoveXAnimation anim = new MoveXAnimation(this.mRightFrame, this.mRightFrame.getLeft(), this.mCenterFrame.getWidth());
            anim.setDuration(400);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {

                    MainActivity.this.isMenuAnimating = false;
                }
            });

            this.mRightFrame.startAnimation(anim);

            anim = new MoveXAnimation(this.mCenterFrame, this.mCenterFrame.getLeft(), 0);
            anim.setDuration(400);

            this.mCenterFrame.startAnimation(anim);
        }
    }

    /**
     * Runs on the Timer's thread, so it only counts and posts to mMenuTimerHandler. With ticks at
     * 0, 1, …, 6 s the counter reaches 7 at the seventh tick (t = 6 s), the first value above 6;
     * from then on every tick sends a message until the timer is stopped or the counter reset.
     */
    private class MenuTimerTask extends TimerTask {

        @Override
        public void run() {

            MainActivity.this.mTimerCounter.incrementAndGet();

            if (MainActivity.this.mTimerCounter.get() > 6) {

                MainActivity.this.mMenuTimerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Cancelling discards the Timer, and the next opening makes a new one; when no timer is
     * running it does nothing.
     */
    private void stopMenuTimer() {

        if (this.mMenuTimer != null) {

            this.mMenuTimer.cancel();
            this.mMenuTimer = null;
        }
    }
}
