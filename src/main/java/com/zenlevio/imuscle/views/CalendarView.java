/*
 * Shows a month grid of 42 day cells that are built once and refreshed by update whenever the
 * visible month, the selection or the active dates change. The previous and next buttons shift the
 * visible month by one. Tapping an enabled cell stores its date as the selection, redraws the grid
 * and then reports the date to the listener. When an active-dates list is set, only those days can
 * be tapped; an empty list enables every day.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.helpers.DateUtils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarView extends LinearLayout
{
    public interface CalendarListener
    {
        public void dateDidSelect(Date date);
    }

    private Context mContext;
    private CalendarListener mListener;

    private Date mVisibleDate;
    private Date mSelectedDate;
    private Date mCurrentDate;
    private View mView;
    private TextView mMonthView;
    private Button mNextButton;
    private Button mPrevButton;

    private ArrayList<TextView> mDaysLabels;
    private ArrayList<TextView> mWeekdaysLabels;

    private ArrayList<Date> mActiveDates;

    public CalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;
        // The selection, visible month and current date all start at the moment of construction,
        // until setCurrentDate replaces them.
        mSelectedDate = new Date();
        mVisibleDate = new Date();
        mCurrentDate = new Date();

        mWeekdaysLabels = new ArrayList<TextView>();
        mDaysLabels = new ArrayList<TextView>();
        mActiveDates = new ArrayList<Date>();

        // In the layout editor nothing is inflated and update never runs, so the preview shows an
        // empty layout.
        if(isInEditMode())
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.calendar, this);

        mMonthView = (TextView)mView.findViewById(R.id.month);
        mNextButton = (Button)mView.findViewById(R.id.next_month);
        mPrevButton = (Button)mView.findViewById(R.id.prev_month);

        mNextButton.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
	    	    // Only the visible month moves. The selected date stays as it is and is
	    	    // highlighted only if it falls inside the new grid.
	    	    mVisibleDate = DateUtils.addMonths(mVisibleDate, 1);
	    	    update();
			}
		});

        mPrevButton.setOnClickListener(new OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				mVisibleDate = DateUtils.addMonths(mVisibleDate, -1);
	    	    update();
			}
        });

        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_1));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_2));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_3));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_4));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_5));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_6));
        mWeekdaysLabels.add((TextView)mView.findViewById(R.id.weekday_7));

        // Six rows of seven cells make the 42 labels that update fills by index, row by row.
        for(int i=0; i<6; i++)
        {
            LinearLayout line = null;

            switch (i)
            {
                case 0:
                    line = (LinearLayout)mView.findViewById(R.id.line_1);
                    break;
                case 1:
                    line = (LinearLayout)mView.findViewById(R.id.line_2);
                    break;
                case 2:
                    line = (LinearLayout)mView.findViewById(R.id.line_3);
                    break;
                case 3:
                    line = (LinearLayout)mView.findViewById(R.id.line_4);
                    break;
                case 4:
                    line = (LinearLayout)mView.findViewById(R.id.line_5);
                    break;
                case 5:
                    line = (LinearLayout)mView.findViewById(R.id.line_6);
                    break;
                default:
                    line = (LinearLayout)mView.findViewById(R.id.line_1);
            }

            for(int j=0; j<7; j++)
            {
                TextView dayLabel = new TextView(mContext);
                // Zero width with a weight of 1 splits each row into seven equal columns.
                LayoutParams dayParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                dayParams.weight = 1;
                dayLabel.setLayoutParams(dayParams);

                // The dimension is already in pixels, so the size is set in px to avoid scaling it
                // twice.
                dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.calendar_font_size));
                dayLabel.setTypeface(Typeface.DEFAULT_BOLD);
                dayLabel.setGravity(Gravity.CENTER);

                line.addView(dayLabel);
                mDaysLabels.add(dayLabel);
            }
        }

        update();
    }

    private void update()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
        String dateString = formatter.format(mVisibleDate);
        mMonthView.setText(dateString);

        // weekday labels
        Calendar calendar = Calendar.getInstance();
        // Moves to the Monday of the current week, so the seven weekday labels start on Monday,
        // using the locale's short names.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        SimpleDateFormat weekdaysFormatter = new SimpleDateFormat("EEE");
        for(int i=0; i<7; i++)
        {
            mWeekdaysLabels.get(i).setText(weekdaysFormatter.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }

        Date beginOfMonth = DateUtils.beginOfMonth(mVisibleDate);
        calendar.setTime(beginOfMonth);
        // Setting the weekday stays inside the calendar's week, and that week follows the locale's
        // first day of the week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Date startDate = calendar.getTime();

        // In a Sunday-first locale, a month that begins on a Sunday gives Monday the 2nd here.
        // Stepping back a week and setting Monday again gives the Monday before the 1st, so the
        // 1st is never skipped.
        if(startDate.getTime() > beginOfMonth.getTime())
        {
            calendar.setTime(DateUtils.addDays(beginOfMonth, -7));
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            startDate = calendar.getTime();
        }

        Date endOfMonth = DateUtils.endOfMonth(mVisibleDate);
        LinearLayout line = (LinearLayout)mView.findViewById(R.id.line_6);

        // Counts the cells from the first Monday through the month's last day and divides by
        // seven. For a 31-day month starting on a Saturday, 5 leading days plus 31 give 36 cells,
        // or 5.14 rows, which rounds up to 6, so the sixth row is shown.
        double itemsInLastLine = (DateUtils.daysCountBetween(startDate, endOfMonth) + 1);
        double lines = itemsInLastLine / 7;

        if(Math.ceil(lines) < 6)
        {
            line.setVisibility(View.GONE);
        }
        else
        {
            line.setVisibility(View.VISIBLE);
        }

        Date currentDate = startDate;
        // All 42 cells are refreshed even when the sixth row is hidden, and days from the
        // neighbouring months are treated like any other day.
        for(int i=0; i<42; i++)
        {
            TextView textView = mDaysLabels.get(i);
            // The tag carries the cell's date for the click handler, because the same cell objects
            // are reused for every month.
            textView.setTag(currentDate);
            // The listener is cleared first, so a cell that is disabled now does not keep a
            // handler from an earlier update.
            textView.setOnClickListener(null);
            textView.setText(String.format("%d", DateUtils.day(currentDate)));
            textView.setTextColor(mContext.getResources().getColor(R.color.calendar_day_enabled));

            if(DateUtils.equals(currentDate, mSelectedDate))
            {
                textView.setTextColor(mContext.getResources().getColor(R.color.calendar_day_highlighted));
            }

            boolean enabled = true;
            if(mActiveDates.size() != 0)
            {
                enabled = false;
                for(Date date : mActiveDates)
                {
                    if(DateUtils.equals(currentDate, date))
                    {
                        enabled = true;
                        break;
                    }
                }
            }

            // The disabled colour overrides the selection highlight, so a selected day that is not
            // active shows as disabled.
            if(!enabled)
            {
                textView.setTextColor(mContext.getResources().getColor(R.color.calendar_day_disabled));
            }
            else
            {
                textView.setOnClickListener(new OnClickListener()
                {
					@Override
					public void onClick(View v)
					{
						// update runs before the listener is called, so the grid already shows the
						// new selection when the callback fires.
						mSelectedDate = (Date)v.getTag();
						update();
	
						if(mListener != null)
							mListener.dateDidSelect(mSelectedDate);
					}
				});
            }            

            currentDate = DateUtils.addDays(currentDate, 1);
        }
    }

    public void setCurrentDate(Date date)
    {
        mCurrentDate = date;
        mSelectedDate = date;
        mVisibleDate = date;

        update();
    }

    public void setActiveDates(ArrayList<Date> activeDates)
    {
        mActiveDates.clear();
        // The entries are copied into the view's own list, so later changes to the caller's list
        // have no effect until this method is called again.
        mActiveDates.addAll(activeDates);

        update();
    }

    public void setCalendarListener(CalendarListener listener)
    {
        mListener = listener;
    }
}
