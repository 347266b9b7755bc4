/*
 * Fills a popup with one body-stats entry: its date, weight, lean mass and fat, all in the current
 * user's weight unit. The current user is read from DataHelper, so one must exist whenever
 * setStats runs. The whole-number fat percentage also picks one of five labelled bands, using male
 * or female cut-offs, and moves a marker image along a bar. That placement runs in a layout
 * listener, so the bar's width and left edge are known by then.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.imuscle.data.BodyStats;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;

public class BodyTrackerGraphPopupView extends FrameLayout
{
    private Context mContext;

    private TextView mDateView;
    private TextView mWeightView;
    private TextView mLeanWeightView;
    private TextView mFatView;

    private TextView mChartTitle;
    private TextView mEssetialFat;
    private TextView mAthlete;
    private TextView mFitness;
    private TextView mAverage;
    private TextView mObese;

    private ImageView mBarLineView;
    private ImageView mBarView;
    private OnLayoutChangeListener mBarLayoutListener;

    public BodyTrackerGraphPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.body_tracker_popup, this);

        mDateView = (TextView)view.findViewById(R.id.date);
        mWeightView = (TextView)view.findViewById(R.id.weight);
        mLeanWeightView = (TextView)view.findViewById(R.id.lean_weight);
        mFatView = (TextView)view.findViewById(R.id.body_fat);

        mChartTitle = (TextView)view.findViewById(R.id.chart_title);
        mEssetialFat = (TextView)view.findViewById(R.id.essential_fat);
        mAthlete = (TextView)view.findViewById(R.id.athlete);
        mFitness = (TextView)view.findViewById(R.id.fitness);
        mAverage = (TextView)view.findViewById(R.id.average);
        mObese = (TextView)view.findViewById(R.id.obese);

        mBarLineView = (ImageView)view.findViewById(R.id.bar_line_view);
        mBarView = (ImageView)view.findViewById(R.id.bar);
    }

    public void setStats(final BodyStats stats)
    {
        // Formats as short month then two-digit day, such as "Mar 05" in an English locale; the
        // default locale applies.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");

        String weightUnit = mContext.getString(R.string.kg);
        // A weight type of "P" switches the unit label to pounds; any other value keeps kilograms.
        if(DataHelper.getInstance().getCurrentUser().weightType.equals("P"))
            weightUnit = mContext.getString(R.string.lb);

        // The stored weight is converted from the entry's own unit to the user's unit, so entries
        // logged in either unit display the same way.
        float weight = Utils.convertKgLb(stats.weight.floatValue(), stats.weightType, DataHelper.getInstance().getCurrentUser().weightType);
        if(DataHelper.getInstance().getCurrentUser().weightType.equals("P"))
            weight = Utils.roundInches(weight);

        // Fat mass is the percentage applied to the displayed weight: 20% of 80 gives 16, which
        // leaves 64 as the lean mass shown below.
        float bodyFat = (stats.fat.floatValue()/100f)*weight;

        mDateView.setText(formatter.format(stats.date));
        mWeightView.setText(String.format("%.2f%s", weight, weightUnit));
        mLeanWeightView.setText(String.format("%s: %.2f%s", mContext.getString(R.string.lean_mass), (weight-bodyFat), weightUnit));
        mFatView.setText(String.format("%s: %.2f%s, %d%%", mContext.getString(R.string.body_fat), bodyFat, weightUnit, stats.fat.intValue()));

        // All five band labels are reset to the normal colour first, so a band highlighted by an
        // earlier call does not stay highlighted.
        mEssetialFat.setTextColor(getResources().getColor(R.color.popup_text));
        mAthlete.setTextColor(getResources().getColor(R.color.popup_text));
        mFitness.setTextColor(getResources().getColor(R.color.popup_text));
        mAverage.setTextColor(getResources().getColor(R.color.popup_text));
        mObese.setTextColor(getResources().getColor(R.color.popup_text));

        // The earlier listener is removed before the new one is added, so repeated calls leave one
        // listener working on the latest stats.
        mBarView.removeOnLayoutChangeListener(mBarLayoutListener);
        mBarView.addOnLayoutChangeListener(mBarLayoutListener = new OnLayoutChangeListener()
        {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Bands are chosen on the truncated percentage, so 5.9 counts as 5. Position uses
				// a scale where the bands start at 0, 75, 125, 170 and 220 and 270 spans the whole
				// bar. A negative percentage matches no band and stays at 0.
				int position = 0;

				if(DataHelper.getInstance().getCurrentUser().isMale)
				{
			        mChartTitle.setText(mContext.getString(R.string.body_fat_chart, mContext.getString(R.string.male)));

			        if(stats.fat.intValue() >= 0 && stats.fat.intValue() < 6)
			        {
			        	mEssetialFat.setTextColor(getResources().getColor(R.color.text_selected));
			        	// For the male essential band, 3% gives 3*75/7 ≈ 32.
			        	position = (int)(stats.fat.intValue()*(75/7.0));
			        }

			        if(stats.fat.intValue() >= 6 && stats.fat.intValue() < 14)
			        {
			        	mAthlete.setTextColor(getResources().getColor(R.color.text_selected));
			        	// 10% gives 75 + 4*50/9 ≈ 97.
			        	position = (int)(75+(stats.fat.intValue()-6)*(50/9.0));
			        }

			        if(stats.fat.intValue() >= 14 && stats.fat.intValue() < 18)
			        {
			        	mFitness.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(125+(stats.fat.intValue()-14)*(45/5.0));
			        }

			        if(stats.fat.intValue() >= 18 && stats.fat.intValue() < 25)
			        {
			        	mAverage.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(170+(stats.fat.intValue()-18)*(50/8.0));
			        }

			        if(stats.fat.intValue() >= 25)
			        {
			        	mObese.setTextColor(getResources().getColor(R.color.text_selected));
			        	// The obese band has no upper limit: 30% gives 220 + 5*8 = 260, and higher
			        	// values run past 270, which the clamp below catches.
			        	position = (int)(220+(stats.fat.intValue()-25)*(80/10.0));
			        }
				}
				else
				{
			        mChartTitle.setText(mContext.getString(R.string.body_fat_chart, mContext.getString(R.string.female)));

			        // The female cut-offs are 14, 21, 25 and 32 percent, with the same band starts
			        // as the male chart; 28% gives 170 + 3*50/8 ≈ 188.
			        if(stats.fat.intValue() >= 0 && stats.fat.intValue() < 14)
			        {
			        	mEssetialFat.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(stats.fat.intValue()*(75/15.0));
			        }

			        if(stats.fat.intValue() >= 14 && stats.fat.intValue() < 21)
			        {
			        	mAthlete.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(75+(stats.fat.intValue()-14)*(50/8.0));
			        }

			        if(stats.fat.intValue() >= 21 && stats.fat.intValue() < 25)
			        {
			        	mFitness.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(125+(stats.fat.intValue()-21)*(45/5.0));
			        }

			        if(stats.fat.intValue() >= 25 && stats.fat.intValue() < 32)
			        {
			        	mAverage.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(170+(stats.fat.intValue()-25)*(50/8.0));
			        }

			        if(stats.fat.intValue() >= 32)
			        {
			        	mObese.setTextColor(getResources().getColor(R.color.text_selected));
			        	position = (int)(220+(stats.fat.intValue()-32)*(80/10.0));
			        }
				}

	            // Position divided by 2.7 gives a percentage of the bar width. For a 540px bar,
	            // position 97 gives 5.4*35.9 ≈ 194px, and then the bar's left offset is added.
	            int lineLeft = (int)(mBarView.getWidth()/100.0*(position/2.7))+mBarView.getLeft();

	            // Keeps the marker at least 20dp inside the right end of the bar, which catches
	            // positions past the end of the scale.
	            if(lineLeft > (mBarView.getWidth()+mBarView.getLeft()-Utils.convertDpToPixels(mContext, 20)))
	                lineLeft = mBarView.getWidth()+mBarView.getLeft()-Utils.convertDpToPixels(mContext, 20);
	            // This lower clamp is 10dp from the parent's left edge, not from the bar's left
	            // edge.
	            if(lineLeft < Utils.convertDpToPixels(mContext, 10))
	                lineLeft = Utils.convertDpToPixels(mContext, 10);

	            // The marker is positioned only by its left margin inside its FrameLayout parent,
	            // and fresh params replace the old ones each time.
	            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            params.leftMargin = lineLeft;
	            params.topMargin = 0;

	            mBarLineView.setLayoutParams(params);
			}
        });
    }
}
