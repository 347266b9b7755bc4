/*
 * Shows how the current user's body measurements changed between two chosen dates. For ten body
 * sites it shows the measurement on the start date, the one on the end date and their difference,
 * plus a day count that includes both ends. Both dates are picked from one shared calendar shown
 * in a popup, and the calendar's tag (0 or 1) tells its selection listener which end to set.
 * update() reloads the measured range from the stats_body table, resets both ends to the earliest
 * and latest measurement dates and redraws, while updateProgress() reads two BodyStats snapshots
 * and fills all thirty text fields. Event subscriptions, live only while the view is attached to a
 * window, re-run these refreshes when tracking data, height or user change.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.CalendarView;
import com.zenlevio.imuscle.views.PopupView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A LinearLayout, not a Fragment: it inflates its own layout into itself and is built from XML
 * through the two-argument constructor.
 */
public class MeasurementProgressFragment extends LinearLayout
{
    private Context mContext;
    private View mView;

    private FrameLayout mMainFrame;

    private Button mFromDateButton;
    private Button mToDateButton;
    private TextView mDaysView;
    private ImageView mBodyView;


    /**
     * Values for the start date, one per body site.
     */
    private TextView mFromNeckField;
    private TextView mFromShoulderField;
    private TextView mFromChestField;
    private TextView mFromUpperArmField;
    private TextView mFromLowerArmField;
    private TextView mFromWaistField;
    private TextView mFromHipField;
    private TextView mFromThighField;
    private TextView mFromCalfField;
    private TextView mFromAnkleField;


    /**
     * Values for the end date, laid out like the start-date fields.
     */
    private TextView mToNeckField;
    private TextView mToShoulderField;
    private TextView mToChestField;
    private TextView mToUpperArmField;
    private TextView mToLowerArmField;
    private TextView mToWaistField;
    private TextView mToHipField;
    private TextView mToThighField;
    private TextView mToCalfField;
    private TextView mToAnkleField;

    /**
     * Differences, end minus start, for the same ten sites.
     */
    private TextView mTotalNeckField;
    private TextView mTotalShoulderField;
    private TextView mTotalChestField;
    private TextView mTotalUpperArmField;
    private TextView mTotalLowerArmField;
    private TextView mTotalWaistField;
    private TextView mTotalHipField;
    private TextView mTotalThighField;
    private TextView mTotalCalfField;
    private TextView mTotalAnkleField;

    /**
     * Start and end of the compared range. Both begin as the construction time and are replaced by
     * the earliest and latest measurement dates once a user with measurements exists.
     */
    private Date mFromDate;
    private Date mToDate;
    /**
     * Days with at least one measurement, handed to the calendar each time a date button opens it.
     */
    private ArrayList<Date> mActiveDates;

    /**
     * One calendar instance serves both pickers, and its tag decides which end a picked date
     * changes.
     */
    private CalendarView mCalendarView;
    private PopupView mPopupView;
    /**
     * Kept in step by each popup's listener; hidePopup relies on it so it never dismisses a popup
     * that is not showing.
     */
    public boolean isPopupVisible;
    /**
     * Which picker was opened last: 0 for start, 1 for end, the same values the calendar tag and
     * showPopup use.
     */
    public int lastTag;

    private PopupWindow popupWindow;

    /**
     * Created once in the constructor so that onDetachedFromWindow removes the same instances that
     * onAttachedToWindow added.
     */
    private EventService.Command mBodyTrackerCommand;
    private EventService.Command mHeightCommand;
    private EventService.Command mUserChangedCommand;

    public MeasurementProgressFragment(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout to the view itself, so every
        // findViewById below searches the inflated tree.
        mView = inflater.inflate(R.layout.measurement_progress, this);

        popupWindow = new PopupWindow(mContext);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(120);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);



        mActiveDates = new ArrayList<Date>();

        // Placeholders until updateActiveDates finds measurement dates; if the user has none, both
        // keep the construction time.
        mFromDate = new Date();
        mToDate = new Date();

        mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);

        mFromDateButton = (Button) mView.findViewById(R.id.from_date_button);
        mFromDateButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Tag 0 sends the next picked date to selectFromDate, and the calendar opens on
                // the current start date.
                mCalendarView.setTag(0);
                mCalendarView.setCurrentDate(mFromDate);
                mCalendarView.setActiveDates(mActiveDates);

                // Tablets get a fixed 400dp square, while phones use the main frame's width minus
                // 20dp by 300dp; on a 1080px frame where 20dp is 60px, the calendar is 1020px
                // wide.
                if (Utils.isTablet(mContext))
                {
                    mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
                }
                else
                {
                    mCalendarView.setLayoutParams(new LayoutParams(MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 300)));
                }
                // A new popup is made on every open, and its listener mirrors its visibility into
                // isPopupVisible.
                mPopupView = new PopupView(mContext);
                mPopupView.setPopupViewListener(new PopupView.PopupViewListener()
                {
                    @Override
                    public void onShow()
                    {
                        isPopupVisible = true;
                    }

                    @Override
                    public void onDismiss()
                    {
                        isPopupVisible = false;
                    }
                });
                mPopupView.setContentView(mCalendarView);
                mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);

                lastTag = 0;
            }
        });

        mToDateButton = (Button) mView.findViewById(R.id.to_date_button);
        mToDateButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Works like the start button, but tag 1 sends picks to selectToDate and the
                // calendar opens on the end date.
                mCalendarView.setTag(1);
                mCalendarView.setCurrentDate(mToDate);
                mCalendarView.setActiveDates(mActiveDates);

                if (Utils.isTablet(mContext))
                {
                    mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
                }
                else
                {

                    mCalendarView.setLayoutParams(new LayoutParams(MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 300)));
                }

                mPopupView = new PopupView(mContext);
                mPopupView.setPopupViewListener(new PopupView.PopupViewListener()
                {
                    @Override
                    public void onShow()
                    {
                        isPopupVisible = true;
                    }

                    @Override
                    public void onDismiss()
                    {
                        isPopupVisible = false;
                    }
                });
                mPopupView.setContentView(mCalendarView);
                mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);

                lastTag = 1;
            }
        });

        mDaysView = (TextView) mView.findViewById(R.id.progress_days);
        mBodyView = (ImageView) mView.findViewById(R.id.body_view);

        mFromNeckField = (TextView) mView.findViewById(R.id.result_from_neck);
        mFromShoulderField = (TextView) mView.findViewById(R.id.result_from_shoulder);
        mFromChestField = (TextView) mView.findViewById(R.id.result_from_chest);
        mFromUpperArmField = (TextView) mView.findViewById(R.id.result_from_u_arm);
        mFromLowerArmField = (TextView) mView.findViewById(R.id.result_from_l_arm);
        mFromWaistField = (TextView) mView.findViewById(R.id.result_from_waist);
        mFromHipField = (TextView) mView.findViewById(R.id.result_from_hip);
        mFromThighField = (TextView) mView.findViewById(R.id.result_from_thigh);
        mFromCalfField = (TextView) mView.findViewById(R.id.result_from_calf);
        mFromAnkleField = (TextView) mView.findViewById(R.id.result_from_ankle);

        mToNeckField = (TextView) mView.findViewById(R.id.result_to_neck);
        mToShoulderField = (TextView) mView.findViewById(R.id.result_to_shoulder);
        mToChestField = (TextView) mView.findViewById(R.id.result_to_chest);
        mToUpperArmField = (TextView) mView.findViewById(R.id.result_to_u_arm);
        mToLowerArmField = (TextView) mView.findViewById(R.id.result_to_l_arm);
        mToWaistField = (TextView) mView.findViewById(R.id.result_to_waist);
        mToHipField = (TextView) mView.findViewById(R.id.result_to_hip);
        mToThighField = (TextView) mView.findViewById(R.id.result_to_thigh);
        mToCalfField = (TextView) mView.findViewById(R.id.result_to_calf);
        mToAnkleField = (TextView) mView.findViewById(R.id.result_to_ankle);

        mTotalNeckField = (TextView) mView.findViewById(R.id.result_total_neck);
        mTotalShoulderField = (TextView) mView.findViewById(R.id.result_total_shoulder);
        mTotalChestField = (TextView) mView.findViewById(R.id.result_total_chest);
        mTotalUpperArmField = (TextView) mView.findViewById(R.id.result_total_u_arm);
        mTotalLowerArmField = (TextView) mView.findViewById(R.id.result_total_l_arm);
        mTotalWaistField = (TextView) mView.findViewById(R.id.result_total_waist);
        mTotalHipField = (TextView) mView.findViewById(R.id.result_total_hip);
        mTotalThighField = (TextView) mView.findViewById(R.id.result_total_thigh);
        mTotalCalfField = (TextView) mView.findViewById(R.id.result_total_calf);
        mTotalAnkleField = (TextView) mView.findViewById(R.id.result_total_ankle);

        // The 500 by 400dp size set here is replaced by the size each opener sets before showing
        // the calendar.
        mCalendarView = new CalendarView(mContext, null);
        mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 500), Utils.convertDpToPixels(mContext, 400)));
        mCalendarView.setCalendarListener(new CalendarView.CalendarListener()
        {
            public void dateDidSelect(Date date)
            {
                // Any tag other than 0 is treated as the end picker.
                if ((Integer)mCalendarView.getTag() == 0)
                {
                    selectFromDate(date);
                }
                else
                {
                    selectToDate(date);
                }
            }
        });

        isPopupVisible = false;
        lastTag = 0;

        // Runs before the event commands are built, since it needs only the views found above; it
        // does nothing while there is no current user.
        update();

        mBodyTrackerCommand = new EventService.Command()
        {
            @Override
            public void onCommand(Object data)
            {
                // Measurements changed, so the marked days and the range are refreshed before
                // redrawing.
                updateActiveDates();
                update();
            }
        };

        mHeightCommand = new EventService.Command()
        {
            @Override
            public void onCommand(Object data)
            {
                // A height change only redraws the values and keeps the chosen range, because the
                // unit branch in setValue and setDeltaValue reads the user's height type on every
                // call.
                updateProgress();
            }
        };

        mUserChangedCommand = new EventService.Command()
        {
            @Override
            public void onCommand(Object data)
            {
                // A different user needs the full reload, including the body image and that user's
                // own date range.
                update();
            }
        };
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        EventService.getInstance().addSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
        EventService.getInstance().addSubscription("HeightDidChanged", mHeightCommand);
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
        // shown again: what was tracked or changed while the track tab was shown
        update();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passes the same command objects used in onAttachedToWindow so that each subscription is
        // removed.
        EventService.getInstance().removeSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
        EventService.getInstance().removeSubscription("HeightDidChanged", mHeightCommand);
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
    }

    /**
     * isPopupVisible can only become true after a popup was created and shown, so mPopupView is
     * set whenever dismiss is reached.
     */
    public void hidePopup()
    {
        if (isPopupVisible)
        {
            mPopupView.dismiss(false);
        }
    }

    /**
     * Reopens the calendar for tag 0 (start) or any other value (end), anchored to the matching
     * button. It always uses a 400dp square, whatever the device, and passes false where the
     * button handlers pass true. Unlike the buttons, it sets neither the current date nor the
     * active dates, so the calendar keeps the ones it last had.
     */
    public void showPopup(int tag)
    {
        mCalendarView.setLayoutParams(new LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
        mCalendarView.setTag(tag);

        mPopupView = new PopupView(mContext);
        mPopupView.setPopupViewListener(new PopupView.PopupViewListener()
        {
            @Override
            public void onShow()
            {
                isPopupVisible = true;
            }

            @Override
            public void onDismiss()
            {
                isPopupVisible = false;
            }
        });
        mPopupView.setContentView(mCalendarView);

        if ((Integer)mCalendarView.getTag() == 0)
        {
            mPopupView.showInView(MainActivity.mMainFrame, mFromDateButton, PopupView.ARROW_DIRECTION_UP, false);
        }
        else
        {
            mPopupView.showInView(MainActivity.mMainFrame, mToDateButton, PopupView.ARROW_DIRECTION_UP, false);
        }
    }

    /**
     * Order matters: updateActiveDates runs before the two selects so they apply the fresh
     * earliest and latest dates, which replaces any range the user had picked. Each select also
     * redraws the comparison.
     */
    public void update()
    {
        if (DataHelper.getInstance().getCurrentUser() != null)
        {
            // Picks the male or female body outline from the current user's isMale flag.
            if (DataHelper.getInstance().getCurrentUser().isMale)
            {
                mBodyView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_single));
            }
            else
            {
                mBodyView.setImageDrawable(getResources().getDrawable(R.drawable.body_tracker_single_female));
            }

            updateActiveDates();

            selectFromDate(mFromDate);
            selectToDate(mToDate);

            updateProgress();
        }
    }

    /**
     * Requires a current user, since all three queries read its identifier.
     */
    private void updateActiveDates()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();

        // MIN over stats_body returns one row even when nothing matches, holding NULL, so the
        // isNull check keeps the previous start date for a user with no measurements; MAX below
        // behaves the same way.
        Cursor minDateCursor = db.rawQuery("SELECT MIN(date) FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier, null);
        minDateCursor.moveToFirst();

        if (minDateCursor.getCount() > 0 && !minDateCursor.isNull(0))
        {
            // Read as epoch milliseconds, which matches the division by 1000 in the day grouping
            // below.
            mFromDate = new Date(minDateCursor.getLong(0));
        }

        minDateCursor.close();

        Cursor maxDateCursor = db.rawQuery("SELECT MAX(date) FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier, null);
        maxDateCursor.moveToFirst();

        if (maxDateCursor.getCount() > 0 && !maxDateCursor.isNull(0))
        {
            mToDate = new Date(maxDateCursor.getLong(0));
        }

        maxDateCursor.close();

        // Cleared before refilling so repeated calls do not add the same days twice.
        mActiveDates.clear();

        // One entry per local calendar day that has measurements
        Cursor statsCursor = db.rawQuery("SELECT date FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + " GROUP BY strftime('%Y-%m-%d', datetime(date / 1000,  'unixepoch', 'localtime')) ORDER BY date", null);
        statsCursor.moveToFirst();

        // Walks the grouped rows in ascending date order; when several measurements share a local
        // day, only one timestamp for that day is kept.
        for (int i = 0; i < statsCursor.getCount(); ++i)
        {
            mActiveDates.add(new Date(statsCursor.getLong(0)));
            statsCursor.moveToNext();
        }

        statsCursor.close();
    }

    private void selectFromDate(Date fromDate)
    {
        mFromDate = fromDate;

        // Two-digit month, day and year separated by slashes, in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        mFromDateButton.setText(sdf.format(fromDate));

        // Every selection redraws the comparison at once.
        updateProgress();
    }

    private void selectToDate(Date toDate)
    {
        mToDate = toDate;

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        mToDateButton.setText(sdf.format(toDate));

        updateProgress();
    }


    private void updateProgress()
    {
        // The label counts both ends: if daysCountBetween returns 2 it shows 3, and equal dates
        // show 1.
        int days = DateUtils.daysCountBetween(mFromDate, mToDate);

        mDaysView.setText(mContext.getString(R.string.progress_days, days + 1));

        DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Two snapshots read from the same database for the same user, one per end; their fields
        // feed both the value rows and the differences.
        BodyStats fromStats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, mFromDate);
        BodyStats toStats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, mToDate);

        setValue(mFromNeckField, fromStats.neck);
        setValue(mFromShoulderField, fromStats.shoulder);
        setValue(mFromChestField, fromStats.chest);
        setValue(mFromUpperArmField, fromStats.upperArm);
        setValue(mFromWaistField, fromStats.waist);
        setValue(mFromLowerArmField, fromStats.lowerArm);
        setValue(mFromHipField, fromStats.hip);
        setValue(mFromThighField, fromStats.thigh);
        setValue(mFromCalfField, fromStats.calf);
        setValue(mFromAnkleField, fromStats.ankle);

        setValue(mToNeckField, toStats.neck);
        setValue(mToShoulderField, toStats.shoulder);
        setValue(mToChestField, toStats.chest);
        setValue(mToUpperArmField, toStats.upperArm);
        setValue(mToWaistField, toStats.waist);
        setValue(mToLowerArmField, toStats.lowerArm);
        setValue(mToHipField, toStats.hip);
        setValue(mToThighField, toStats.thigh);
        setValue(mToCalfField, toStats.calf);
        setValue(mToAnkleField, toStats.ankle);

        // Each difference is end minus start, so a site that grew from 15.0 to 15.5 shows +0.5 and
        // one that shrank shows a negative number.
        Float neckDelta = toStats.neck - fromStats.neck;
        setDeltaValue(mTotalNeckField, neckDelta);

        Float shoulderDelta = toStats.shoulder - fromStats.shoulder;
        setDeltaValue(mTotalShoulderField, shoulderDelta);

        Float chestDelta = toStats.chest - fromStats.chest;
        setDeltaValue(mTotalChestField, chestDelta);

        Float upperArmDelta = toStats.upperArm - fromStats.upperArm;
        setDeltaValue(mTotalUpperArmField, upperArmDelta);

        Float waistDelta = toStats.waist - fromStats.waist;
        setDeltaValue(mTotalWaistField, waistDelta);

        Float lowerArmDelta = toStats.lowerArm - fromStats.lowerArm;
        setDeltaValue(mTotalLowerArmField, lowerArmDelta);

        Float hipDelta = toStats.hip - fromStats.hip;
        setDeltaValue(mTotalHipField, hipDelta);

        Float thighDelta = toStats.thigh - fromStats.thigh;
        setDeltaValue(mTotalThighField, thighDelta);

        Float calfDelta = toStats.calf - fromStats.calf;
        setDeltaValue(mTotalCalfField, calfDelta);

        Float ankleDelta = toStats.ankle - fromStats.ankle;
        setDeltaValue(mTotalAnkleField, ankleDelta);
    }

    /**
     * Zero or negative values show "-" instead of a number. With height type "F", the value prints
     * as stored with an inch mark, so 14.26 becomes 14.3"; otherwise it goes through
     * Utils.convertCmInch with "F" and "C" and gets the lower-cased cm string appended.
     */
    private void setValue(TextView field, float value)
    {
        if (value > 0)
        {
            if (DataHelper.getInstance().getCurrentUser().heightType.equals("F"))
            {
                field.setText(String.format("%.1f\"", value));
            }
            else
            {
                float result = Utils.convertCmInch(value, "F", "C");
                field.setText(String.format("%.1f%s", result, mContext.getString(R.string.cm).toLowerCase()));
            }
        }
        else
        {
            field.setText("-");
        }

        // Always the plain color; only the difference fields switch to the highlight color.
        field.setTextColor(getResources().getColor(R.color.body_tracker_text));
    }

    /**
     * Exactly zero shows "-" in the plain color, and any other value is highlighted. Only positive
     * values get an explicit "+", since %.1f already prints the minus for negatives, so -0.3 shows
     * as -0.3" in inch mode. A difference that is not exactly zero but rounds to 0.0, such as
     * -0.04, still shows highlighted as -0.0.
     */
    private void setDeltaValue(TextView field, float value)
    {
        if (value != 0)
        {
            String sign = "";

            if (value > 0)
            {
                sign = "+";
            }

            if (DataHelper.getInstance().getCurrentUser().heightType.equals("F"))
            {
                field.setText(String.format("%s%.1f\"", sign, value));
            }
            else
            {
                // The difference itself is converted, the same way setValue converts single
                // values, and the sign chosen above is kept.
                float result = Utils.convertCmInch(value, "F", "C");
                field.setText(String.format("%s%.1f%s", sign, result, mContext.getString(R.string.cm).toLowerCase()));
            }

            field.setTextColor(getResources().getColor(R.color.body_tracker_highlighted_text));
        }
        else
        {
            field.setText("-");
            field.setTextColor(getResources().getColor(R.color.body_tracker_text));
        }
    }
}
