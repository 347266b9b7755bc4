/*
 * A custom LinearLayout that graphs a user's body weight and lean mass over a chosen date range
 * and shows the body-fat change between the range's first and last day. update() reads the user's
 * weight unit, queries stats_body for the earliest date, latest date and each recorded day, then
 * sets both range ends; each end redraws the graph and the fat-change label. updateGraph builds
 * one BodyStats per day, keeps days with usable values and resizes the GraphView; a global layout
 * listener then places the lean-mass label and, on tablets, moves an open point popup. One
 * CalendarView is shared by both date buttons, and its tag records which end is being edited.
 * EventService subscriptions exist only while the view is attached, and share() renders the graph
 * to a PNG and hands it to ShareHelper.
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
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.ShareHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.BodyTrackerGraphPopupView;
import com.zenlevio.imuscle.views.CalendarView;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.PopupView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The whole screen lives in this view: it inflates its own layout, owns the date range and the
 * per-point stats, and reacts to app-wide events only between attach and detach.
 */
public class WeightProgressFragment extends LinearLayout {

    private Context mContext;
    private View mView;
    private FrameLayout mMainFrame;
    private TextView mLeanMassView;
    private Button mFromDateButton;
    private Button mToDateButton;
    private Button mWeightTypeButton;
    private TextView mFatProgressView;
    private ImageView mArrowView;
    private CalendarView mCalendarView;
    private GraphView mGraphView;

    private FrameLayout mGraphFrame;
    private FrameLayout mGraphLayout;

    private Date mFromDate;
    private Date mToDate;
    /**
     * One entry per local calendar day that has a stats_body record, ordered by date; handed to
     * the calendar so those days can be marked.
     */
    private ArrayList<Date> mActiveDates;
    /**
     * Kept index-aligned with the graph points: an entry is added only when a point is added, so a
     * tapped point index selects its stats directly.
     */
    private ArrayList<BodyStats> mStats;

    private PopupView mPopupView;
    /**
     * Index of the last tapped graph point, reused by the layout listener to move the popup after
     * the graph is laid out again.
     */
    private int mLastSelectedIndex;

    private EventService.Command mBodyTrackerCommand;
    private EventService.Command mWeightCommand;
    private EventService.Command mUserChangedCommand;

    /**
     * Order matters here: mGlobalLayoutListener must be assigned before update() runs, because
     * updateGraph registers it with the graph's tree observer. The event commands are only created
     * here and are not registered until onAttachedToWindow.
     */
    public WeightProgressFragment(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.weight_progress, this);

        mFromDate = new Date();
        mToDate = new Date();
        mStats = new ArrayList<BodyStats>();
        mActiveDates = new ArrayList<Date>();

        mMainFrame = (FrameLayout)mView.findViewById(R.id.main_frame);
        mLeanMassView = (TextView)mView.findViewById(R.id.lean_mass);

        mFromDateButton = (Button)mView.findViewById(R.id.from_date_button);
        mFromDateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 marks the calendar as editing the start date; dateDidSelect reads this tag
                // to choose selectFromDate or selectToDate.
                mCalendarView.setTag(0);
                mCalendarView.setCurrentDate(mFromDate);
                mCalendarView.setActiveDates(mActiveDates);
                if (Utils.isTablet(mContext)) {
                    // Tablets get a fixed 400dp square calendar; phones take the main frame's
                    // width minus 20dp, at 300dp tall.
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
                } else {
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 300)));
                }
                // A new popup is built on each tap, but the same CalendarView instance is reused
                // as its content.
                PopupView popup = new PopupView(mContext);
                popup.setContentView(mCalendarView);
                popup.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);
            }
        });

        mToDateButton = (Button)mView.findViewById(R.id.to_date_button);
        mToDateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.setTag(1);
                mCalendarView.setCurrentDate(mToDate);
                mCalendarView.setActiveDates(mActiveDates);
                if (Utils.isTablet(mContext)) {
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixels(mContext, 400), Utils.convertDpToPixels(mContext, 400)));
                } else {
                    mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.mMainFrame.getWidth() - Utils.convertDpToPixels(mContext, 20), Utils.convertDpToPixels(mContext, 300)));
                }
                PopupView popup = new PopupView(mContext);
                popup.setContentView(mCalendarView);
                popup.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_UP, true);
            }
        });

        mWeightTypeButton = (Button)mView.findViewById(R.id.weight_type_button);
        mWeightTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the unit on the current user and broadcasts WeightDidChanged; this
                // view's own mWeightCommand handles it by calling update(), which relabels the
                // button and redraws in the new unit while attached.
                DataHelper.getInstance().getCurrentUser().toogleWeightType();
                EventService.getInstance().post("WeightDidChanged", null);
            }
        });

        mFatProgressView = (TextView)mView.findViewById(R.id.progress_body_fat);
        mArrowView = (ImageView)mView.findViewById(R.id.arrow_view);

        mCalendarView = new CalendarView(mContext, null);
        // These 500x400dp params are placeholders; both date buttons replace them before the
        // calendar is shown.
        mCalendarView.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixels(mContext, 500), Utils.convertDpToPixels(mContext, 400)));
        mCalendarView.setCalendarListener(new CalendarView.CalendarListener() {
            @Override
            public void dateDidSelect(Date date) {
                // The tag is an Integer set by the date button handlers, and the calendar is only
                // shown from those handlers, so it is set before any date can be picked.
                if ((Integer)mCalendarView.getTag() == 0) {
                    selectFromDate(date);
                } else {
                    selectToDate(date);
                }
            }
        });

        mGraphView = (GraphView)mView.findViewById(R.id.graph_view);
        mGraphView.setDrawingCacheEnabled(true);
        mGraphView.setGraphViewListener(new GraphView.GraphViewListener() {
            @Override
            public void onPointSelect(int index, Point point) {
                showGraphPopup(index, point);
            }
        });

        // Runs after the graph is laid out at its new width. It places the lean-mass label under
        // the lowest point: the top margin is the graph height minus the point's y plus 20, so
        // with height 600 and minPoint.y 450 the label sits at 170.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mGraphView.update();
                Point minPoint = mGraphView.getMinValuePoint();
                if (minPoint != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mLeanMassView.getLayoutParams();
                    // With several points the label is centred on the visible graph area (half its
                    // width less 40dp); with one point it is centred under that point.
                    if (mGraphView.getValuesCount() > 1) {
                        layoutParams.leftMargin = mGraphLayout.getWidth() / 2 - Utils.convertDpToPixels(mContext, 40);
                    } else {
                        layoutParams.leftMargin = mGraphView.getCenterPoint().x - mLeanMassView.getWidth() / 2;
                    }
                    layoutParams.topMargin = mGraphView.getHeight() - minPoint.y + 20;
                    mLeanMassView.setLayoutParams(layoutParams);
                    mLeanMassView.setVisibility(View.VISIBLE);

                    // On tablets the point popup can stay open while the graph relayouts, so it is
                    // moved to the last selected point's new position in main frame coordinates.
                    if (Utils.isTablet(mContext)) {
                        if (mPopupView != null && mPopupView.isVisible) {
                            Point graphPoint = mGraphView.getPointForPosition(mLastSelectedIndex);
                            if (graphPoint != null) {
                                Point location = Utils.locationOnParent(mGraphView, MainActivity.mMainFrame);
                                int x = location.x + graphPoint.x;
                                int y = location.y + graphPoint.y;
                                Rect rect = new Rect(x, y, x + 1, y + 1);
                                mPopupView.updatePositionForRect(rect);
                            }
                        }
                    }
                } else {
                    mLeanMassView.setVisibility(View.INVISIBLE);
                }
                // On phones the listener removes itself after one pass, so each updateGraph call
                // gets exactly one positioning pass; on tablets it stays registered.
                if (!Utils.isTablet(mContext)) {
                    mGraphView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            }
        };

        mGraphLayout = (FrameLayout)mView.findViewById(R.id.graph_layout);
        mGraphFrame = (FrameLayout)mView.findViewById(R.id.graph_frame);
        // One-shot listener: it waits for the first layout so mGraphLayout has a real width when
        // updateGraph sizes the graph, and it unregisters itself before redrawing.
        mGraphFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mGraphFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateGraph();
            }
        });

        update();

        // A new body record can change the date span, so the active dates are reread before
        // update().
        mBodyTrackerCommand = new EventService.Command() {
            @Override
            public void onCommand(Object object) {
                updateActiveDates();
                update();
            }
        };

        mWeightCommand = new EventService.Command() {
            @Override
            public void onCommand(Object object) {
                update();
            }
        };

        mUserChangedCommand = new EventService.Command() {
            @Override
            public void onCommand(Object object) {
                update();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach with the same command instances, so removal
        // matches what was added.
        EventService.getInstance().addSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
        EventService.getInstance().addSubscription("WeightDidChanged", mWeightCommand);
        EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
        // shown again: what was tracked or changed while the track tab was shown
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventService.getInstance().removeSubscription("BodyTrackerDidUpdated", mBodyTrackerCommand);
        EventService.getInstance().removeSubscription("WeightDidChanged", mWeightCommand);
        EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
    }

    /**
     * Does nothing without a current user. A weightType of "P" labels the button lb, anything else
     * kg. Because updateActiveDates resets both ends to the first and last record, each update
     * shows the user's full span and discards a range picked in the calendar; each select call
     * also redraws the graph and progress.
     */
    public void update() {
        if (DataHelper.getInstance().getCurrentUser() != null) {
            if (DataHelper.getInstance().getCurrentUser().weightType.equals("P")) {
                mWeightTypeButton.setText(mContext.getString(R.string.lb));
            } else {
                mWeightTypeButton.setText(mContext.getString(R.string.kg));
            }
            updateActiveDates();
            selectFromDate(mFromDate);
            selectToDate(mToDate);
            updateGraph();
            updateProgress();
        }
    }

    private void updateActiveDates() {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        // Dates are stored as epoch milliseconds, which the later query relies on when it divides
        // by 1000 for SQLite's unixepoch modifier.
        Cursor cursor = db.rawQuery("SELECT MIN(date) FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            mFromDate = new Date(cursor.getLong(0));
        }
        cursor.close();

        cursor = db.rawQuery("SELECT MAX(date) FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            mToDate = new Date(cursor.getLong(0));
        }
        cursor.close();

        mActiveDates.clear();
        // Groups rows by local calendar day, so several records on one day give a single active
        // date; the result is sorted by date.
        cursor = db.rawQuery("SELECT date FROM stats_body WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + " GROUP BY strftime('%Y-%m-%d', datetime(date / 1000, 'unixepoch', 'localtime')) ORDER BY date", null);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            mActiveDates.add(new Date(cursor.getLong(0)));
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void selectFromDate(Date date) {
        mFromDate = date;
        // Button text uses a two-digit year, unlike the four-digit labels on the graph's x axis.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        mFromDateButton.setText(dateFormat.format(date));
        updateGraph();
        updateProgress();
    }

    private void selectToDate(Date date) {
        mToDate = date;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        mToDateButton.setText(dateFormat.format(date));
        updateGraph();
        updateProgress();
    }

    /**
     * Walks each day from mFromDate through count days past it (i runs up to and including count),
     * loading that day's BodyStats. Weight is converted from the record's unit to the user's unit,
     * and lean = weight - weight * fat / 100, so 80 with 25% fat gives 60. A day is kept only if
     * both values are positive, which drops days with no weight and any fat of 100% or more.
     */
    private void updateGraph() {
        if (DataHelper.getInstance().getCurrentUser() == null) {
            return;
        }
        ArrayList<String> series = new ArrayList<String>();
        ArrayList<Number> weightValues = new ArrayList<Number>();
        ArrayList<Number> leanValues = new ArrayList<Number>();
        Float weight;
        Float lean;
        mStats.clear();
        int count = DateUtils.daysCountBetween(mFromDate, mToDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        for (int i = 0; i <= count; i++) {
            Date date = DateUtils.addDays(mFromDate, i);
            BodyStats stats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, date);
            weight = stats.weight;
            weight = Utils.convertKgLb(weight, stats.weightType, DataHelper.getInstance().getCurrentUser().weightType);
            lean = weight - (stats.fat / 100) * weight;
            if (weight > 0 && lean > 0) {
                mStats.add(stats);
                series.add(dateFormat.format(date));
                weightValues.add(weight);
                leanValues.add(lean);
            }
        }
        // Series 0 is weight, series 1 is lean mass; colours and widths are indexed by those
        // positions.
        mGraphView.clear();
        mGraphView.addValues(weightValues);
        mGraphView.addValues(leanValues);
        mGraphView.setSeries(series);
        mGraphView.setLineColor(getResources().getColor(R.color.graph_line_color_1), 0);
        mGraphView.setPointColor(getResources().getColor(R.color.graph_line_color_1), 0);
        mGraphView.setFillColor(getResources().getColor(R.color.graph_fill_color_1), 0);

        mGraphView.setLineColor(getResources().getColor(R.color.graph_line_color_2), 1);
        mGraphView.setPointColor(getResources().getColor(android.R.color.transparent), 1);
        mGraphView.setFillColor(getResources().getColor(R.color.graph_fill_color_2), 1);

        mGraphView.setBackgroundColor(Color.TRANSPARENT);
        mGraphView.setSeriesColor(Color.WHITE);
        mGraphView.setValuesColor(getResources().getColor(R.color.graph_values_color));
        mGraphView.setPointSize(Utils.convertDpToPixels(mContext, 5));
        mGraphView.setLineWidth(Utils.convertDpToPixels(mContext, 2), 0);
        mGraphView.setSeriesTextSize(Utils.convertDpToPixels(mContext, 12));
        mGraphView.setValuesTextSize(Utils.convertDpToPixels(mContext, 12));

        mGraphView.drawAxisX = true;
        mGraphView.drawAxisY = true;
        mGraphView.drawValues = true;
        mGraphView.drawFill = true;

        // Lean points are normally hidden, which overrides the transparent colour set above only
        // in the one-point case: a single lean value would draw no line, so its point is coloured
        // to stay visible.
        if (leanValues.size() == 1) {
            mGraphView.setPointColor(getResources().getColor(R.color.graph_line_color_2), 1);
        } else {
            mGraphView.setPointColor(getResources().getColor(android.R.color.transparent), 1);
        }

        // The axis title reads kg only for "K"; every other unit value is titled lb.
        if (DataHelper.getInstance().getCurrentUser().weightType.equals("K")) {
            mGraphView.axisYTitle = mContext.getString(R.string.kg).toLowerCase();
        } else {
            mGraphView.axisYTitle = mContext.getString(R.string.lb).toLowerCase();
        }
        mGraphView.axisXTitle = mContext.getString(R.string.date).toLowerCase();

        // Each point gets at least 120dp, so the graph can grow wider than its container: a 600px
        // layout with 360px per point and 3 points becomes 1080px wide.
        int width = mGraphLayout.getWidth();
        int minWidth = Utils.convertDpToPixels(mContext, 120);

        if (width < series.size() * minWidth) {
            width = minWidth * series.size();
        }

        // The layout listener is registered before the new size is requested, so it runs once the
        // graph has been laid out at that size.
        mGraphView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        mGraphView.setLayoutParams(params);
        mGraphView.requestLayout();
    }

    /**
     * Assigned in the constructor and shared by updateGraph, which registers it, and by itself,
     * which unregisters it on phones.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Compares the body-fat value at the range's end with its start. Only a positive change gets
     * an explicit "+"; the integer cast truncates toward zero, so 22.0 to 20.5 shows "-1" with a
     * down arrow. The arrow is chosen from the unrounded float, so a change of -0.4 shows "0" with
     * a down arrow, and an exact zero hides it.
     */
    private void updateProgress() {
        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
        BodyStats fromStats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, mFromDate);
        BodyStats toStats = new BodyStats(db, DataHelper.getInstance().getCurrentUser().identifier, DataHelper.getInstance().getCurrentUser().isMale, mToDate);

        float progress = toStats.fat - fromStats.fat;
        String sign = (progress > 0) ? "+" : "";
        mFatProgressView.setText(mContext.getString(R.string.progress_body_fat, sign, (int)progress));

        mArrowView.setVisibility(View.VISIBLE);
        if (progress < 0) {
            mArrowView.setImageDrawable(getResources().getDrawable(R.drawable.result_arrow_down));
        } else if (progress > 0){
            mArrowView.setImageDrawable(getResources().getDrawable(R.drawable.result_arrow_up));
        } else {
            mArrowView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The index comes from GraphView and selects the matching entry in mStats. The point is
     * converted from graph coordinates to main frame coordinates, and a 1x1 rect there anchors the
     * popup's downward arrow.
     */
    private void showGraphPopup(int index, Point point) {
        mLastSelectedIndex = index;
        BodyTrackerGraphPopupView contentView = new BodyTrackerGraphPopupView(mContext, null);
        contentView.setStats(mStats.get(index));

        Point location = Utils.locationOnParent(mGraphView, MainActivity.mMainFrame);
        int x = location.x + point.x;
        int y = location.y + point.y;

        Rect rect = new Rect(x, y, x + 1, y + 1);

        mPopupView = new PopupView(mContext);
        mPopupView.setContentView(contentView);
        mPopupView.setBackgroundDrawable(R.drawable.popup_white_background);
        mPopupView.setArrowDownImage(R.drawable.popover_graph_arrow_down);
        mPopupView.showInRect(MainActivity.mMainFrame, rect, PopupView.ARROW_DIRECTION_DOWN, true);
    }

    /**
     * With no plotted stats, or if the graph cannot be captured as a bitmap, an alert is shown and
     * nothing is shared.
     */
    public void share(ShareHelper.Type type) {
        if (mStats.size() == 0) {
            ContextThemeWrapper ctw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctw);
            alertDialog.setTitle("");
            alertDialog.setMessage(mContext.getString(R.string.nothing_to_share));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(mContext.getString(R.string.ok), null);
            alertDialog.show();
            return;
        }

        Bitmap bitmap = Utils.bitmapFromView(mGraphView);

        if (bitmap == null) {
            ContextThemeWrapper ctw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctw);
            alertDialog.setTitle("");
            alertDialog.setMessage(mContext.getString(R.string.graph_share_error));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(mContext.getString(R.string.ok), null);
            alertDialog.show();
            return;
        }

        ShareHelper helper = ShareHelper.getInstance();
        helper.setMessage(mContext.getString(R.string.body_tracker_share, DataHelper.getInstance().getCurrentUser().name));
        // The graph is drawn with a transparent background, so it is composited onto an opaque
        // black bitmap of the same size before saving.
        Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0f, 0f, null);

        if (background != null) {
            FileOutputStream out = null;
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                // The file name carries the current time to the minute, so two shares within the
                // same minute write to the same file in the external cache directory.
                File dest = new File(mContext.getExternalCacheDir(), String.format("iMuscle_%s.png", formatter.format(new Date())));
                out = new FileOutputStream(dest);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                background.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                // The message is already set on the shared ShareHelper; the image file is attached
                // only after it has been fully written and closed.
                helper.setImageFile(dest);

                // For Twitter and Facebook the listener is installed before login, because the
                // share dialog is opened only from its onLogin callback; send results are reported
                // with a toast.
                if (type == ShareHelper.Type.TWITTER) {
                    ShareHelper.getInstance().setTwitterListener(new ShareHelper.TwitterListener() {
                        @Override
                        public void onLogin() {
                            ShareHelper.getInstance().openDialog(mContext.getString(R.string.twitter_share), ShareHelper.Type.TWITTER);
                        }

                        @Override
                        public void onProfileCompleted(JSONObject json) {

                        }

                        @Override
                        public void onCompleted() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_succesfully), 1000).show();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_error), 1000).show();
                        }
                    });
                    ShareHelper.getInstance().loginToTwitter();
                }

                if (type == ShareHelper.Type.FACEBOOK) {
                    ShareHelper.getInstance().setFacebookListener(new ShareHelper.FacebookListener() {
                        @Override
                        public void onLogin() {
                            ShareHelper.getInstance().openDialog(mContext.getString(R.string.facebook_share), ShareHelper.Type.FACEBOOK);
                        }

                        @Override
                        public void onProfileCompleted(JSONObject json) {

                        }

                        @Override
                        public void onCompleted() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_succesfully), 1000).show();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext, mContext.getString(R.string.sent_error), 1000).show();
                        }
                    });
                    ShareHelper.getInstance().loginToFacebook();
                }

                // Email needs no login step and opens the send list right away.
                if (type == ShareHelper.Type.EMAIL) {
                    ShareHelper.getInstance().openSendList();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ContextThemeWrapper ctw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Dialog);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctw);
                alertDialog.setTitle("");
                alertDialog.setMessage(mContext.getString(R.string.graph_share_error));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(mContext.getString(R.string.ok), null);
                alertDialog.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
