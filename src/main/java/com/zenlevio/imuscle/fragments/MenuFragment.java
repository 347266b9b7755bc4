/*
 * Builds a collapsible side menu in which five header rows each open a list of item buttons, and
 * tapping an item highlights it and reports it. Header taps go through expandGroup. If another
 * group is open, expandGroup stores the target in mNextGroup and collapses the open group first,
 * and collapseGroup calls expandGroup again once that list is hidden, so one group closes before
 * the next opens. A MenuListener, if set, can cancel each expansion and selection before it
 * happens and is told afterwards; an animated expansion is reported only when its drop-down
 * animation ends. The extra exercises button is removed while a stored purchase flag is true,
 * which is checked at construction and on each "UserDidChanged" event received while the view is
 * attached.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.animations.DropDownAnimation;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

/**
 * A LinearLayout that inflates R.layout.menu into itself and holds two pieces of selection state,
 * the open group and the highlighted item; expandGroup and collapseGroup change the first, and
 * highlightItem changes the second.
 */
public class MenuFragment extends LinearLayout {

/**
 * Each group has a clickable header row (the ...Group field) that is restyled when opened, and a
 * container of item buttons (the ...Buttons field) whose visibility and height are changed.
 */
private LinearLayout mMusclesGroup;
private LinearLayout mMusclesButtons;
private LinearLayout mExercisesGroup;
private LinearLayout mExercisesButtons;
private LinearLayout mWorkoutsGroup;
private LinearLayout mWorkoutsButtons;
private LinearLayout mProgressGroup;
private LinearLayout mProgressButtons;
private LinearLayout mMoreGroup;
private LinearLayout mMoreButtons;

/**
 * Item buttons; each click handler maps its button to one Item value and calls selectItem.
 */
private Button mByModelButton;
private Button mByListButton;
private Button mAllExercisesButton;
private Button mFavExercisesButton;
private Button mAddExerciseButton;
private Button mExtraExercisesButton;

private Button mPresetWorkoutsButton;
private Button mMyWorkoutsButton;
private Button mFavWorkoutsButton;

private Button mProgressWorkoutsButton;

private Button mBodyTrackerButton;

private Button mSettingsButton;
private Button mHelpButton;
private Button mAboutButton;
private Button mTourButton;

/**
 * The button last coloured by highlightItem. Items with no button here, such as NONE, leave it
 * unchanged.
 */
private Button mSelectedButton;

/**
 * Group to open once the current collapse finishes; expandGroup sets it just before collapsing,
 * and collapseGroup reads it at the end.
 */
private Group          mNextGroup;
/**
 * The open group, or NONE. collapseGroup sets it to NONE at its start, so it already reads NONE
 * while a collapse animation is still running.
 */
private Group          mExpandedGroup;
/**
 * Last item passed to highlightItem and returned by getSelectedItem; it is set even for items that
 * have no button here.
 */
private Item           mSelectedItem;
private MenuListener   mListener;
/**
 * Created once in the constructor so the same instance is both added on attach and removed on
 * detach.
 */
private EventService.Command mUserChangedCommand;

private Context mContext;
private View    mView;


/**
 * Menu sections; NONE means no group is open and is the value mExpandedGroup starts with.
 */
public enum Group {
    NONE,
    MUSCLES,
    EXERCISES,
    WORKOUTS,
    PROGRESS,
    MORE
}

/**
 * Menu entries; NONE is the initial selection, and BACKUP has no button in this view.
 */
public enum Item {
    NONE,
    BY_MODEL,
    BY_LIST,
    EXERCISES_ALL,
    EXERCISES_FAV,
    EXERCISES_ADD,
    WORKOUTS_PRESETS,
    WORKOUTS_MY,
    WORKOUTS_FAV,
    PROGRESS_WORKOUTS,
    BODY_TRACKER,
    SETTINGS,
    BACKUP,
    HELP,
    ABOUT,
    STORE,
    TOUR
}

/**
 * The two "Will" methods return false to cancel a change before any view state is touched; the
 * other two report a change already made.
 */
public interface MenuListener {
    /**
     * Called at the start of every expandGroup call, including the second call collapseGroup makes
     * to open mNextGroup, so switching groups asks twice about the same group; group is NONE when
     * setSelectedGroup is used to close the menu.
     */
    public boolean onGroupWillExpanded(Group group, boolean animated);
    /**
     * Fires when the drop-down animation ends, or at once for a non-animated expansion.
     */
    public void onGroupExpanded(Group group);

    /**
     * Returning false stops the selection before highlightItem runs, so neither the colours nor
     * mSelectedItem change.
     */
    public boolean onItemWillSelect(Item item);
    public void onItemSelect(Item item);
}

/**
 * Passes no XML attributes to the layout; all menu content comes from the inflated R.layout.menu.
 */
public MenuFragment(Context context) {
    super(context, null);

    mContext = context;

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // inflate with a non-null root attaches the layout's views to this view and returns that root,
    // so mView is this menu and the lookups below search it.
    mView = inflater.inflate(R.layout.menu, this);

    mMusclesGroup = (LinearLayout) mView.findViewById(R.id.muscles_group);
    mMusclesButtons = (LinearLayout) mView.findViewById(R.id.muscles_buttons);

    mExercisesGroup = (LinearLayout) mView.findViewById(R.id.exercises_group);
    mExercisesButtons = (LinearLayout) mView.findViewById(R.id.exercises_buttons);

    mWorkoutsGroup = (LinearLayout) mView.findViewById(R.id.workouts_group);
    mWorkoutsButtons = (LinearLayout) mView.findViewById(R.id.workouts_buttons);

    mProgressGroup = (LinearLayout) mView.findViewById(R.id.progress_group);
    mProgressButtons = (LinearLayout) mView.findViewById(R.id.progress_buttons);

    mMoreGroup = (LinearLayout) mView.findViewById(R.id.more_group);
    mMoreButtons = (LinearLayout) mView.findViewById(R.id.more_buttons);

    mByModelButton = (Button) mView.findViewById(R.id.by_model);
    mByListButton = (Button) mView.findViewById(R.id.by_list);

    mAllExercisesButton = (Button) mView.findViewById(R.id.all_exercises);
    mFavExercisesButton = (Button) mView.findViewById(R.id.fav_exercises);
    mAddExerciseButton = (Button) mView.findViewById(R.id.add_exercise);
    mExtraExercisesButton = (Button) mView.findViewById(R.id.extra_exercises);

    mPresetWorkoutsButton = (Button) mView.findViewById(R.id.preset_workouts);
    mMyWorkoutsButton = (Button) mView.findViewById(R.id.my_workouts);
    mFavWorkoutsButton = (Button) mView.findViewById(R.id.fav_workouts);

    mProgressWorkoutsButton = (Button) mView.findViewById(R.id.progress_workouts);

    mBodyTrackerButton = (Button) mView.findViewById(R.id.body_tracker);

    mSettingsButton = (Button) mView.findViewById(R.id.settings);
    mHelpButton = (Button) mView.findViewById(R.id.help);
    mAboutButton = (Button) mView.findViewById(R.id.about);
    mTourButton = (Button) mView.findViewById(R.id.tour);

    // Header taps expand with animation. Tapping the header of the group that is already open does
    // nothing beyond asking the listener, because expandGroup returns when the group is already
    // expanded.
    mMusclesGroup.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            expandGroup(Group.MUSCLES);
        }
    });

    mExercisesGroup.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            expandGroup(Group.EXERCISES);
        }
    });

    mWorkoutsGroup.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            expandGroup(Group.WORKOUTS);
        }
    });

    mProgressGroup.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            expandGroup(Group.PROGRESS);
        }
    });

    mMoreGroup.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            expandGroup(Group.MORE);
        }
    });


    mByModelButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.BY_MODEL);
        }
    });

    mByListButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.BY_LIST);
        }
    });

    mAllExercisesButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.EXERCISES_ALL);
        }
    });

    mFavExercisesButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.EXERCISES_FAV);
        }
    });

    mAddExerciseButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.EXERCISES_ADD);
        }
    });

    mPresetWorkoutsButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.WORKOUTS_PRESETS);
        }
    });

    mMyWorkoutsButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.WORKOUTS_MY);
        }
    });

    mFavWorkoutsButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.WORKOUTS_FAV);
        }
    });

    mProgressWorkoutsButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.PROGRESS_WORKOUTS);
        }
    });

    mBodyTrackerButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.BODY_TRACKER);
        }
    });

    mSettingsButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.SETTINGS);
        }
    });

    mHelpButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.HELP);
        }
    });

    mAboutButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.ABOUT);
        }
    });

    mTourButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.TOUR);
        }
    });

    // This button selects STORE. highlightItem has no branch for STORE and unselectAllItems does
    // not reset it, so its colour is never changed by selection.
    mExtraExercisesButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            selectItem(Item.STORE);
        }
    });

    // The state starts empty, and the two calls below set the closed, unselected look directly,
    // with no animation and no listener calls, since no listener can be set yet.
    mExpandedGroup = Group.NONE;
    mSelectedItem = Item.NONE;

    collapseAllGroups();
    unselectAllItems();

    // Runs once here for the stored flag, and again through mUserChangedCommand on each
    // "UserDidChanged" event.
    updateExtraButton();

    mUserChangedCommand = new EventService.Command() {
        @Override
        public void onCommand(Object event) {
            updateExtraButton();
        }
    };

}

@Override
protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The command is subscribed only while the view is attached to a window; detaching removes the
    // same instance.
    EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
}

@Override
protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
}

/**
 * Gives all five groups the closed look without animation by resetting header backgrounds, hiding
 * the button lists and restyling titles; icons and arrows are not touched.
 */
private void collapseAllGroups() {
    mMusclesGroup.setBackground(getResources().getDrawable(R.drawable.menu_button));
    mExercisesGroup.setBackground(getResources().getDrawable(R.drawable.menu_button));
    mWorkoutsGroup.setBackground(getResources().getDrawable(R.drawable.menu_button));
    mProgressGroup.setBackground(getResources().getDrawable(R.drawable.menu_button));
    mMoreGroup.setBackground(getResources().getDrawable(R.drawable.menu_button));

    mMusclesButtons.setVisibility(GONE);
    mExercisesButtons.setVisibility(GONE);
    mWorkoutsButtons.setVisibility(GONE);
    mProgressButtons.setVisibility(GONE);
    mMoreButtons.setVisibility(GONE);

    TextView title;
    title = (TextView) mMusclesGroup.findViewById(R.id.title_1);
    // setTypeface runs after setTextAppearance so the title ends bold whatever typeface the style
    // sets.
    title.setTextAppearance(mContext, R.style.MenuGroup);
    title.setTypeface(null, Typeface.BOLD);
    title = (TextView) mExercisesGroup.findViewById(R.id.title_2);
    title.setTextAppearance(mContext, R.style.MenuGroup);
    title.setTypeface(null, Typeface.BOLD);
    title = (TextView) mWorkoutsGroup.findViewById(R.id.title_3);
    title.setTextAppearance(mContext, R.style.MenuGroup);
    title.setTypeface(null, Typeface.BOLD);
    title = (TextView) mProgressGroup.findViewById(R.id.title_4);
    title.setTextAppearance(mContext, R.style.MenuGroup);
    title.setTypeface(null, Typeface.BOLD);
    title = (TextView) mMoreGroup.findViewById(R.id.title_5);
    title.setTextAppearance(mContext, R.style.MenuGroup);
    title.setTypeface(null, Typeface.BOLD);
}

/**
 * Paints the item buttons in the plain menu colour; highlightItem calls this first so at most one
 * of them stays highlighted.
 */
private void unselectAllItems() {
    mByModelButton.setTextColor(getResources().getColor(R.color.menu_item));
    mByListButton.setTextColor(getResources().getColor(R.color.menu_item));
    mAllExercisesButton.setTextColor(getResources().getColor(R.color.menu_item));
    mFavExercisesButton.setTextColor(getResources().getColor(R.color.menu_item));
    mAddExerciseButton.setTextColor(getResources().getColor(R.color.menu_item));
    mPresetWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_item));
    mMyWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_item));
    mFavWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_item));
    mProgressWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_item));
    mBodyTrackerButton.setTextColor(getResources().getColor(R.color.menu_item));
    mSettingsButton.setTextColor(getResources().getColor(R.color.menu_item));
    mHelpButton.setTextColor(getResources().getColor(R.color.menu_item));
    mAboutButton.setTextColor(getResources().getColor(R.color.menu_item));
    mTourButton.setTextColor(getResources().getColor(R.color.menu_item));
}

/**
 * Header taps use this overload, which always animates.
 */
private void expandGroup(Group group) {
    expandGroup(group, true);
}

/**
 * Opens group, or closes the open group first and reopens through collapseGroup. Example: MUSCLES
 * is open and WORKOUTS is tapped. The listener is asked about WORKOUTS, mNextGroup becomes
 * WORKOUTS and MUSCLES collapses. When that animation ends, collapseGroup calls
 * expandGroup(WORKOUTS), which asks again, finds mExpandedGroup is NONE and opens it.
 */
private void expandGroup(Group group, boolean animated) {
    if (mListener != null) {
        // A veto returns before any state changes, mNextGroup included.
        if (!mListener.onGroupWillExpanded(group, animated)) {
            return;
        }
    }

    // Covers two cases: the group is already open, or NONE is requested while everything is
    // closed, which is how the reopen step ends after setSelectedGroup(NONE).
    if (group == mExpandedGroup) {
        return;
    }

    // collapse the open group first; mNextGroup is expanded once it is closed
    if (mExpandedGroup != Group.NONE) {
        mNextGroup = group;
        collapseGroup(mExpandedGroup, animated);
        return;
    }

    // Set before any view work so getSelectedGroup already reports the new group while its
    // animation runs.
    mExpandedGroup = group;

    LinearLayout groupView = null;
    LinearLayout buttonsView = null;
    ImageView arrowView = null;
    TextView titleView = null;

    // Each branch takes the header, list, arrow and title of one group and swaps its icon for the
    // selected drawable; the id suffixes 1 to 5 follow the Group order from MUSCLES to MORE.
    if (group == Group.MUSCLES) {
        groupView = mMusclesGroup;
        buttonsView = mMusclesButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_1);
        titleView = (TextView) groupView.findViewById(R.id.title_1);
        ((ImageView) mMusclesGroup.findViewById(R.id.icon_1)).setImageDrawable(getResources().getDrawable(R.drawable.menu_muscles_selected));
    }

    if (group == Group.EXERCISES) {
        groupView = mExercisesGroup;
        buttonsView = mExercisesButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_2);
        titleView = (TextView) groupView.findViewById(R.id.title_2);
        ((ImageView) mExercisesGroup.findViewById(R.id.icon_2)).setImageDrawable(getResources().getDrawable(R.drawable.menu_exercises_selected));
    }

    if (group == Group.WORKOUTS) {
        groupView = mWorkoutsGroup;
        buttonsView = mWorkoutsButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_3);
        titleView = (TextView) groupView.findViewById(R.id.title_3);
        ((ImageView) mWorkoutsGroup.findViewById(R.id.icon_3)).setImageDrawable(getResources().getDrawable(R.drawable.menu_workouts_selected));
    }

    if (group == Group.PROGRESS) {
        groupView = mProgressGroup;
        buttonsView = mProgressButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_4);
        titleView = (TextView) groupView.findViewById(R.id.title_4);
        ((ImageView) mProgressGroup.findViewById(R.id.icon_4)).setImageDrawable(getResources().getDrawable(R.drawable.menu_calendar_selected));
    }

    if (group == Group.MORE) {
        groupView = mMoreGroup;
        buttonsView = mMoreButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_5);
        titleView = (TextView) groupView.findViewById(R.id.title_5);
        ((ImageView) mMoreGroup.findViewById(R.id.icon_5)).setImageDrawable(getResources().getDrawable(R.drawable.menu_more_selected));
    }

    if (groupView != null) {
        if (arrowView != null) {
            // The arrow turns using R.anim.clockwise_rotation; collapseGroup runs
            // R.anim.clockoverwise_rotation on the same arrow.
            Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.clockwise_rotation);
            arrowView.startAnimation(rotation);
        }

        groupView.setBackground(getResources().getDrawable(R.drawable.menu_button_selected));

        titleView.setTextAppearance(mContext, R.style.MenuGroupSelected);
        titleView.setTypeface(null,Typeface.BOLD);

        if (buttonsView != null) {
            if (animated) {
                // The height is forced to 0 before the list is made visible, so the animation
                // starts from zero height rather than from whatever height the list had before.
                buttonsView.getLayoutParams().height = 0;
                buttonsView.requestLayout();
                buttonsView.setVisibility(VISIBLE);

                // Target height is the child count times Utils.convertDpToPixels(mContext, 30);
                // with three children it is three times that value. Removing the extra exercises
                // button lowers the count for the exercises list.
                DropDownAnimation anim = new DropDownAnimation(buttonsView, buttonsView.getChildCount() * Utils.convertDpToPixels(mContext, 30), true);
                anim.setDuration(400);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mListener != null) {
                            // group is read inside this anonymous listener, so it must never be
                            // reassigned in this method (Java requires it to be effectively
                            // final).
                            mListener.onGroupExpanded(group);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                buttonsView.startAnimation(anim);
            } else {
                // Without animation, the same child-count formula sets the final height at once
                // and the listener is told immediately.
                buttonsView.getLayoutParams().height = buttonsView.getChildCount() * Utils.convertDpToPixels(mContext, 30);
                buttonsView.requestLayout();
                buttonsView.setVisibility(VISIBLE);

                if (mListener != null) {
                    mListener.onGroupExpanded(group);
                }
            }
        } else if (mListener != null) {
            // A group without a buttons container still reports its expansion, so listeners get
            // onGroupExpanded either way.
            mListener.onGroupExpanded(group);
        }
    }
}

/**
 * Closes group and, for any of the five groups, ends by calling expandGroup(mNextGroup), so it is
 * entered only after expandGroup has set mNextGroup.
 */
private void collapseGroup(Group group, boolean animated) {
    // Cleared first so the later expandGroup(mNextGroup) call takes the opening path instead of
    // trying to collapse again.
    mExpandedGroup = Group.NONE;

    LinearLayout groupView = null;
    LinearLayout buttonsView = null;
    ImageView arrowView = null;
    TextView titleView = null;

    if (group == Group.MUSCLES) {
        groupView = mMusclesGroup;
        buttonsView = mMusclesButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_1);
        titleView = (TextView) groupView.findViewById(R.id.title_1);
        ((ImageView) mMusclesGroup.findViewById(R.id.icon_1)).setImageDrawable(getResources().getDrawable(R.drawable.menu_muscles));
    }

    if (group == Group.EXERCISES) {
        groupView = mExercisesGroup;
        buttonsView = mExercisesButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_2);
        titleView = (TextView) groupView.findViewById(R.id.title_2);
        ((ImageView) mExercisesGroup.findViewById(R.id.icon_2)).setImageDrawable(getResources().getDrawable(R.drawable.menu_exercises));
    }

    if (group == Group.WORKOUTS) {
        groupView = mWorkoutsGroup;
        buttonsView = mWorkoutsButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_3);
        titleView = (TextView) groupView.findViewById(R.id.title_3);
        ((ImageView) mWorkoutsGroup.findViewById(R.id.icon_3)).setImageDrawable(getResources().getDrawable(R.drawable.menu_workouts));
    }

    if (group == Group.PROGRESS) {
        groupView = mProgressGroup;
        buttonsView = mProgressButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_4);
        titleView = (TextView) groupView.findViewById(R.id.title_4);
        ((ImageView) mProgressGroup.findViewById(R.id.icon_4)).setImageDrawable(getResources().getDrawable(R.drawable.menu_calendar));
    }

    if (group == Group.MORE) {
        groupView = mMoreGroup;
        buttonsView = mMoreButtons;
        arrowView = (ImageView) groupView.findViewById(R.id.arrow_5);
        titleView = (TextView) groupView.findViewById(R.id.title_5);
        ((ImageView) mMoreGroup.findViewById(R.id.icon_5)).setImageDrawable(getResources().getDrawable(R.drawable.menu_more));
    }

    if (groupView != null) {
        groupView.setBackground(getResources().getDrawable(R.drawable.menu_button));

        titleView.setTextAppearance(mContext, R.style.MenuGroup);
        titleView.setTypeface(null,Typeface.BOLD);

        if (arrowView != null) {
            Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.clockoverwise_rotation);
            arrowView.startAnimation(rotation);
        }

        if (buttonsView != null) {
            if (animated) {
                // Shrinks from the list's current height, so it works with whatever height the
                // expansion or updateExtraButton left.
                DropDownAnimation anim = new DropDownAnimation(buttonsView, buttonsView.getHeight(), false);
                anim.setDuration(400);

                final LinearLayout finalButtonsView = buttonsView;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden after the animation so the collapsed list takes no layout space.
                        finalButtonsView.setVisibility(View.GONE);

                        // This is the one-argument overload, so after an animated collapse the
                        // next group always opens animated; the non-animated paths below pass
                        // false instead.
                        expandGroup(mNextGroup);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                buttonsView.startAnimation(anim);
            } else {
                buttonsView.setVisibility(View.GONE);

                expandGroup(mNextGroup, false);
            }
        } else {
            expandGroup(mNextGroup, false);
        }
    }
}

/**
 * The order is veto check, then highlighting, then onItemSelect, so the listener already sees
 * getSelectedItem equal to item.
 */
private void selectItem(Item item) {
    if (mListener != null) {
        if (!mListener.onItemWillSelect(item)) {
            return;
        }
    }

    highlightItem(item);

    if (mListener != null) {
        mListener.onItemSelect(item);
    }
}

/**
 * Returns NONE during a collapse animation, even if another group is about to open.
 */
public Group getSelectedGroup() {
    return mExpandedGroup;
}

/**
 * Follows the same path as a header tap, including the listener veto. Passing NONE collapses the
 * open group without opening another, because the reopen call finds NONE equal to mExpandedGroup
 * and returns.
 */
public void setSelectedGroup(Group group, boolean animated) {
    expandGroup(group,  animated);
}

public void setMenuListener(MenuListener listener) {
    mListener = listener;
}

public Item getSelectedItem() {
    return mSelectedItem;
}

/**
 * Goes through the listener's veto and onItemSelect like a click; highlightItem alone changes only
 * the look and calls no listener.
 */
public void setSelectedItem(Item item) {
    selectItem(item);
}

public View getSelectedButton() {
    return mSelectedButton;
}

/**
 * Public and listener-free. It clears every button colour, records the item and colours the
 * matching button if there is one, so NONE just clears the highlight.
 */
public void highlightItem(Item item) {

        unselectAllItems();
        mSelectedItem = item;

        if (item == Item.BY_MODEL) {
            mByModelButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mByModelButton;
        }

        if (item == Item.BY_LIST) {
            mByListButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mByListButton;
        }

        if (item == Item.EXERCISES_ALL) {
            mAllExercisesButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mAllExercisesButton;
        }

        if (item == Item.EXERCISES_FAV) {
            mFavExercisesButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mFavExercisesButton;
        }

        if (item == Item.EXERCISES_ADD) {
            mAddExerciseButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mAddExerciseButton;
        }

        if (item == Item.WORKOUTS_PRESETS) {
            mPresetWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mPresetWorkoutsButton;
        }

        if (item == Item.WORKOUTS_MY) {
            mMyWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mMyWorkoutsButton;
        }

        if (item == Item.WORKOUTS_FAV) {
            mFavWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mFavWorkoutsButton;
        }

        if (item == Item.PROGRESS_WORKOUTS) {
            mProgressWorkoutsButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mProgressWorkoutsButton;
        }

        if (item == Item.BODY_TRACKER) {
            mBodyTrackerButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mBodyTrackerButton;
        }

        if (item == Item.SETTINGS) {
            mSettingsButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mSettingsButton;
        }

        if (item == Item.HELP) {
            mHelpButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mHelpButton;
        }

        if (item == Item.ABOUT) {
            mAboutButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mAboutButton;
        }

        if (item == Item.TOUR) {
            mTourButton.setTextColor(getResources().getColor(R.color.menu_selected_item));
            mSelectedButton = mTourButton;
        }

}

/**
 * Reads "home_pack_is_buying" from the default SharedPreferences, with false if it is absent. When
 * true, it removes the extra exercises button from the exercises list and recomputes that list's
 * height from the new child count, because expandGroup fixed the height from the old count.
 */
private void updateExtraButton() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean("home_pack_is_buying", false)) {
            mExercisesButtons.removeView(mExtraExercisesButton);
            mExercisesButtons.getLayoutParams().height = mExercisesButtons.getChildCount() * Utils.convertDpToPixels(mContext, 30);
        }
}

}
