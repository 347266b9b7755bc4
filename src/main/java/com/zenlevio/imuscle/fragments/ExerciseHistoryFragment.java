/*
 * A custom LinearLayout that inflates the exercise history screen and plots one exercise's
 * completed sessions from the local stats table as a weight or repeats graph over a chosen period.
 * The period button opens a popup list whose selection calls selectPeriod, which relabels the
 * button and calls updateGraph. The radio group, setExercise and the WeightDidChanged event all go
 * through update, which refreshes the weight unit label and then calls selectPeriod. updateGraph
 * queries the sessions, fills the GraphView and picks which hint, graph and unit button to show.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.DatabaseHelper;
import com.zenlevio.imuscle.helpers.DateUtils;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.GraphView;
import com.zenlevio.imuscle.views.ValuesListView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExerciseHistoryFragment extends LinearLayout 
{
	private View mView;
	private Exercise mExercise;
	private Context mContext;
	private FrameLayout mGraphFrame;
	private GraphView mGraphView;
	private Button mPeriodButton;
	private Button mWeightTypeButton;
	private ValuesListView mPeriodsListView;
	private PopupWindow popupWindow;
	/**
	 * Period code shared by the button, the popup list and the query: 1 is today, -1 is yesterday,
	 * 0 is all history and any other value N is the last N days.
	 */
	private int mSelectedPeriod = 0;
	private int mGraphType = GRAPH_TYPE_WEIGHT;
	private EventService.Command mWeightCommand;
	private EventService.Command mRotateCommand;
	
	private static final int GRAPH_TYPE_WEIGHT = 0;
	private static final int GRAPH_TYPE_REPEATS = 1;
	
	public ExerciseHistoryFragment(Context context)
	{
		super(context, null);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.exercise_history, this);
		
		mSelectedPeriod = 14;
		mGraphType = GRAPH_TYPE_WEIGHT;
		
		// The width and height set here are overwritten from the button size each time the popup
		// is opened.
		popupWindow = new PopupWindow(mContext);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(120);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		
		mGraphFrame = (FrameLayout)mView.findViewById(R.id.graph_frame);
		// updateGraph reads the width of graph_layout, so it must run after the first layout pass;
		// the listener removes itself so this happens only once.
		mGraphFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() 
			{
				mGraphFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateGraph();
			}
		});
		
		mGraphView = (GraphView)mView.findViewById(R.id.graph_view);
		mGraphView.setGraphViewListener(new GraphView.GraphViewListener() 
		{
			// Both texts are built from the same point value; the repeats graph shows it as a
			// whole number and the weight graph with one decimal place.
			public void onPointSelect(int seriesIndex, Point position) 
			{
				String textValue = String.format("%.1f", mGraphView.getValues(0).get(seriesIndex).floatValue());
				String textRepeats = String.format("%d", mGraphView.getValues(0).get(seriesIndex).intValue());
				mGraphView.showPopup(mGraphFrame, position, mGraphType == GRAPH_TYPE_REPEATS ? textRepeats : textValue);
			}
		});
		
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		
		labels.add(mContext.getString(R.string.today));
		// Each value is the period code that selectPeriod receives when its label is tapped.
		values.add(Integer.valueOf(1));
		
		labels.add(mContext.getString(R.string.yesterday));
		values.add(Integer.valueOf(-1));
		
		labels.add(mContext.getString(R.string.last_days, 7));
		values.add(Integer.valueOf(7));
		
		labels.add(mContext.getString(R.string.last_days, 14));
		values.add(Integer.valueOf(14));
		
		labels.add(mContext.getString(R.string.last_days, 30));
		values.add(Integer.valueOf(30));
		
		labels.add(mContext.getString(R.string.all_history));
		values.add(Integer.valueOf(0));
	
		mPeriodsListView = new ValuesListView(mContext, labels, values);
		mPeriodsListView.setOnClickListener(new ValuesListView.OnValuesListClickListener() 
		{
			@Override
			public void onValuesListClick(int position, Object value) 
			{
				selectPeriod(((Integer)value).intValue());
				popupWindow.dismiss();
			}
		});
		
		mPeriodButton = (Button)mView.findViewById(R.id.period_button);
		mPeriodButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
		        mPeriodsListView.setCurrentValue(Integer.valueOf(mSelectedPeriod));
		        
		        int location[] = new int[2];
		        view.getLocationOnScreen(location);
		        
		        // topHeight is the distance from the button's top edge to the bottom of the root
		        // view, and bottomHeight is the space above the button less 40 px. With a root
		        // height of 1000 and the button at y 700, topHeight is 300 and bottomHeight is
		        // 660, so a 400 px list keeps its full height.
		        int topHeight = view.getRootView().getHeight() - location[1];
		        int bottomHeight = view.getRootView().getHeight() - topHeight - 40;
		        int listHeight = Utils.getListViewHeight(mPeriodsListView);
		        
		        if (listHeight < bottomHeight)
		        	bottomHeight = listHeight;
		        
		        popupWindow.setHeight(bottomHeight);
		        popupWindow.setWidth(view.getWidth());
		        popupWindow.setContentView(mPeriodsListView);
		            
		        // Bottom gravity with a y offset of topHeight - 2 puts the popup's bottom edge 2
		        // px below the button's top edge, so the list opens upward over the button.
		        popupWindow.showAtLocation((View)view.getParent(), 
		        		Gravity.LEFT | Gravity.BOTTOM, location[0], topHeight - 2);  
			}
		});		
		
		RadioGroup group = (RadioGroup)mView.findViewById(R.id.graph_type_button);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				if (checkedId == R.id.weight_button)
					mGraphType = GRAPH_TYPE_WEIGHT;
				else
					mGraphType = GRAPH_TYPE_REPEATS;
				
				update();
			}
		});
		
		mWeightTypeButton = (Button)mView.findViewById(R.id.weight_type_button);
		mWeightTypeButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Posting the event rather than calling update directly lets every subscriber
				// refresh, and this view refreshes itself through mWeightCommand while it is
				// attached.
				DataHelper.getInstance().getCurrentUser().toogleWeightType();
				EventService.getInstance().post("WeightDidChanged", null);
			}
		});
		
		mWeightCommand = new EventService.Command() 
		{			
			@Override
			public void onCommand(Object userInfo) 
			{
				update();
			}
		};
		
		// The rotate command is created only on tablets and closes an open period popup when
		// ConfigurationWillChanged is posted.
		if (Utils.isTablet(mContext))
		{
			mRotateCommand = new EventService.Command() 
			{			
				@Override
				public void onCommand(Object userInfo) 
				{
					if (popupWindow != null)
						popupWindow.dismiss();
				}
			};
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Subscriptions are held only while the view is attached to a window and are removed in
		// onDetachedFromWindow.
		EventService.getInstance().addSubscription("WeightDidChanged", mWeightCommand);
		if (mRotateCommand != null)
			EventService.getInstance().addSubscription("ConfigurationWillChanged", mRotateCommand);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("WeightDidChanged", mWeightCommand);
		EventService.getInstance().removeSubscription("ConfigurationWillChanged", mRotateCommand);
	}
	
	public void setExercise(Exercise exercise)
	{
		mExercise = exercise;
		update();
	}
	
	public void update()
	{
		// Does nothing until setExercise has supplied an exercise.
		if (mExercise == null)
			return;
		
		// A user weight type of "P" shows the lb label and any other value shows kg.
		if (DataHelper.getInstance().getCurrentUser().weightType.equals("P"))
			mWeightTypeButton.setText(mContext.getString(R.string.lb));
		else
			mWeightTypeButton.setText(mContext.getString(R.string.kg));
		
		if (mExercise.hasWeight == false)
			mWeightTypeButton.setVisibility(View.INVISIBLE);
		
		// Re-selecting the current period relabels the button and redraws the graph with the new
		// unit or graph type.
		selectPeriod(mSelectedPeriod);
	}
	
	private void selectPeriod(int period)
	{
		mSelectedPeriod = period;
		String buttonText;
		
		switch (period)
		{
			case 1: buttonText = mContext.getString(R.string.today); break;
			case -1: buttonText = mContext.getString(R.string.yesterday); break;
			case 0: buttonText = mContext.getString(R.string.all_history); break;
			// Values 7, 14 and 30, and any other code not matched above, read as "last N days".
			default: buttonText = mContext.getString(R.string.last_days, period);
		}
		
		mPeriodButton.setText(buttonText);
		
		updateGraph();
	}
	
	public void updateGraph()
	{
		if(mExercise == null)
			return;
		
		ArrayList<Number> values = new ArrayList<Number>();
		ArrayList<String> series = new ArrayList<String>();
		// pastDate starts as the truncated current date and endDate one day after it. The switch
		// narrows these bounds: yesterday spans from one day before pastDate up to the truncated
		// current date, 0 starts at the epoch, and N moves the start back N days while endDate
		// stays one day ahead.
		Date pastDate = DateUtils.truncate(new Date());
		Date endDate = DateUtils.addDays(pastDate, 1);
		
		switch (mSelectedPeriod)
		{
			case 1: 
					pastDate = DateUtils.truncate(new Date());
					break;
				
			case -1:
				    pastDate = DateUtils.addDays(pastDate, -1);
				    endDate = DateUtils.truncate(new Date());
				    break;
			
			case 0: 
					pastDate = new Date(0);
					break;
			
			default: 
				     pastDate = DateUtils.addDays(pastDate, -mSelectedPeriod);
		}
	
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
		
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		// Only completed sessions that start and end within the chosen bounds are plotted, in
		// start-time order. Each row becomes one point.
		Cursor cursor = db.rawQuery("SELECT repeats, weight, weight_type, start_time, end_time FROM stats " +
								    "WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + 
								    " AND exercise_number = ?" + " AND " +
								    "start_time >= " + pastDate.getTime() + " AND end_time <= " + endDate.getTime() +
								    " AND completed = 1 " +
								    "ORDER BY start_time", new String[] { String.valueOf(mExercise.number) });
		// The cursor is positioned on the first row and then advanced once per iteration for
		// getCount rows.
		cursor.moveToFirst();
		
		Date dt = new Date(0);
		for (int i = 0; i < cursor.getCount(); i++)
		{
			Date date = new Date(cursor.getLong(3));
			// Each weight is converted from the unit it was stored in to the user's current unit.
			// The repeats graph uses the raw repeats column.
			if (mGraphType == GRAPH_TYPE_WEIGHT)
				values.add(Utils.convertKgLb((float)cursor.getDouble(1), cursor.getString(2), DataHelper.getInstance().getCurrentUser().weightType));
			else
				values.add(cursor.getDouble(0));
			
			// A date label is added only when a row's day differs from the previous labelled row's
			// day; dt starts at the epoch so that the first row normally gets a label. For three
			// rows where the first two fall on the same day, the labels are date, empty, date.
			if (dateFormatter.format(dt).equals( dateFormatter.format(date)) == false)
			{
				series.add(dateFormatter.format(date));
				dt = date;
			}
			else
				series.add("");
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		mGraphView.clear();
		mGraphView.hidePopup();
		mGraphView.addValues(values);
		mGraphView.setSeries(series);
		mGraphView.setSeriesColor(Color.WHITE);
		mGraphView.setLineColor(getResources().getColor(R.color.graph_line_color), 0);
		mGraphView.setPointColor(getResources().getColor(R.color.graph_line_color), 0);
		mGraphView.setPointSize(Utils.convertDpToPixels(mContext, 5));
		mGraphView.setSeriesTextSize(Utils.convertDpToPixels(mContext, 12));
		mGraphView.setValuesTextSize(Utils.convertDpToPixels(mContext, 12));
		
		int width = ((LinearLayout)mView.findViewById(R.id.graph_layout)).getWidth();
		
		// Each point is given at least 120 dp. With 5 points the graph view is made 5 × 120 dp
		// wide in pixels whenever graph_layout is narrower than that.
		if (width < values.size() * Utils.convertDpToPixels(mContext, 120))
			width = values.size() * Utils.convertDpToPixels(mContext, 120); 
		
		mGraphView.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
		mGraphView.update();
		
		// This count ignores the period, so it can tell "no history at all" apart from "no history
		// in this period".
		cursor = db.rawQuery("SELECT COUNT(*) FROM stats " +
						     "WHERE user_id = " + DataHelper.getInstance().getCurrentUser().identifier + 
						     " AND exercise_number = ?" + 
						     " AND completed = 1", new String[] { String.valueOf(mExercise.number) });
		
		cursor.moveToFirst();
		int count = 0;
		
		if (cursor.getCount() > 0)
			count = cursor.getInt(0);
		
		cursor.close();
		
		TextView historyHint = (TextView)mView.findViewById(R.id.history_hint);
		FrameLayout historyFrame = (FrameLayout)mView.findViewById(R.id.history_frame);
		
		// With no completed sessions at all, the general hint replaces the whole history frame.
		if (count == 0)
		{
			historyHint.setVisibility(View.VISIBLE);
			historyFrame.setVisibility(View.INVISIBLE);
			mWeightTypeButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			historyHint.setVisibility(View.INVISIBLE);
			historyFrame.setVisibility(View.VISIBLE);
			
			TextView historyHintPeriod = (TextView)mView.findViewById(R.id.history_hint_period);
						
			historyHintPeriod.setVisibility(View.INVISIBLE);
			mGraphFrame.setVisibility(View.VISIBLE);
			mWeightTypeButton.setVisibility(View.VISIBLE);
			
			if (mExercise.hasWeight)
			{
				// The period hint replaces the graph only for exercises with weight and only when
				// the chosen period has no rows.
				if (values.size() == 0)
				{
					String periodText;
					
					switch (mSelectedPeriod)
					{
						case 1: periodText = mContext.getString(R.string.today).toLowerCase(); break;
						case -1: periodText = mContext.getString(R.string.yesterday).toLowerCase(); break;
						case 0: periodText = mContext.getString(R.string.all_days); break;
						default: 
							periodText = mContext.getString(R.string.history_period, mSelectedPeriod);
					}
					
					historyHintPeriod.setText(mContext.getString(R.string.no_history_period, periodText));
					historyHintPeriod.setVisibility(View.VISIBLE);
					mGraphFrame.setVisibility(View.INVISIBLE);
					mWeightTypeButton.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// For exercises without weight, the weight graph is swapped for a message, while
				// the repeats graph stays visible.
				if (mGraphType == GRAPH_TYPE_WEIGHT)
				{
					historyHintPeriod.setText(mContext.getString(R.string.exercise_no_weight));
					historyHintPeriod.setVisibility(View.VISIBLE);
					mGraphFrame.setVisibility(View.INVISIBLE);
					mWeightTypeButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// The unit button has no meaning for repeats, so it is hidden whatever the branches above
		// set.
		if (mGraphType == GRAPH_TYPE_REPEATS)
			mWeightTypeButton.setVisibility(View.INVISIBLE);
	}
}
