/*
 * Supplies rows for a list of workouts, each with a title, an exercise count, a favourite toggle,
 * action buttons and a horizontal strip of exercise thumbnails. getView builds a row's views and
 * click handlers once and keeps them in a ViewHolder tag. On every bind it tags each button with
 * the current Workout, so the shared handlers pass the right one to the registered listener. Edit
 * mode shows or hides the edit frame on all rows, and moveItem reorders the backing list,
 * renumbers and saves every workout, then reloads workouts through DataHelper.
 */
package com.zenlevio.imuscle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Workout;
import com.zenlevio.imuscle.data.WorkoutExercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.views.ExerciseView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.List;

public class WorkoutsAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater inflater;
	private List<Workout> mWorkouts;
	private boolean mEditMode;
	private WorkoutsAdapterListener mListener;
	/**
	 * Largest exercise count among the workouts given to the constructor. Every row gets this many
	 * thumbnail slots, so any recycled row can show any workout; workouts with 2, 5 and 3
	 * exercises give 5 slots.
	 */
	private int mMaxExercisesCount;
	private int mVisibleCount;
	
	/**
	 * Callbacks for the row buttons; each click handler does nothing while no listener is set.
	 */
	public interface WorkoutsAdapterListener
	{
		public void onFavorite( Workout workout );
		public void onPlay( Workout workout );
		public void onInfo( View view, Workout workout );
		public void onEdit( Workout workout );
		public void onSend( Workout workout );
		public void onDelete( Workout workout );
		public void onCopy( Workout workout );
	}
	
	public WorkoutsAdapter( Context context )
	{
		mContext = context;
		inflater = LayoutInflater.from( mContext );
	}
	
	public WorkoutsAdapter( Context context, List<Workout> workouts )
	{
		this( context );
		
		mWorkouts = workouts;
		mMaxExercisesCount = 0;
		mVisibleCount = 3;
		
		for ( Workout i : mWorkouts )
		{
			if ( i.getExercises( ).size( ) > mMaxExercisesCount )
			{
				mMaxExercisesCount = i.getExercises( ).size( );
			}
		}
	}
	
	public void setEditMode( boolean isEdit )
	{
		mEditMode = isEdit;
		
		// Rebinds the visible rows so each one shows or hides its edit frame.
		this.notifyDataSetChanged( );
	}
	
	@Override
	public int getCount()
	{
		return mWorkouts.size( );
	}

	@Override
	public Object getItem( int index )
	{
		return null;
	}
	
	@Override
	public long getItemId( int index )
	{
		return 0;
	}

	@Override
	public View getView( int pos, View convertView, ViewGroup parent )
	{
		if ( convertView == null )
		{	
			convertView = inflater.inflate( R.layout.workouts_item, parent, false);
			
			ViewHolder holder = new ViewHolder( );
			holder.titleView = (TextView)convertView.findViewById( R.id.workout_title );
			
			holder.countView = (TextView)convertView.findViewById( R.id.workout_exercises_count );
			
			holder.favButton = (ImageButton)convertView.findViewById( R.id.fav_button );
			holder.favButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{
					// The tag holds the Workout from this row's most recent bind, not the one
					// present when the handler was created.
					Workout inWorkout = (Workout)arg.getTag( );
					ImageButton inButton = (ImageButton)arg;
					
					if ( mListener != null )
					{
						mListener.onFavorite( inWorkout );
					}
					
					// The flag is read after the listener returns, so the icon shows whatever
					// favourite state the listener left on the workout.
					if ( inWorkout.isFavourite )
					{
						inButton.setImageDrawable( mContext.getResources( ).getDrawable( R.drawable.workout_fav_selected ) );
					}
					else
					{
						inButton.setImageDrawable( mContext.getResources( ).getDrawable( R.drawable.workout_fav ) );
					}
				}
			});
			
			holder.playButton = (Button)convertView.findViewById( R.id.play_button );
			holder.playButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onPlay( (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.infoButton = (Button)convertView.findViewById( R.id.info_button );
			holder.infoButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onInfo( arg, (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.editButton = (Button)convertView.findViewById( R.id.edit_button );
			holder.editButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onEdit( (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.sendButton = (Button)convertView.findViewById( R.id.send_button );
			holder.sendButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onSend( (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.deleteButton = (Button)convertView.findViewById( R.id.delete_button );
			holder.deleteButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onDelete( (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.copyButton = (Button)convertView.findViewById( R.id.copy_button );
			holder.copyButton.setOnClickListener( new View.OnClickListener( )
			{
				 
				@Override
				public void onClick( View arg )
				{	
					if ( mListener != null )
					{
						mListener.onCopy( (Workout)arg.getTag( ) );
					}
				}
			});
			
			holder.editFrame = (LinearLayout)convertView.findViewById( R.id.edit_frame );
			
			holder.scrollView = (HorizontalScrollView)convertView.findViewById( R.id.workout_exercises );
			
			// Thumbnails go in a horizontal LinearLayout built in code, which becomes the scroll
			// view's child.
			holder.exercisesView = new LinearLayout( mContext );
			holder.exercisesView.setOrientation( LinearLayout.HORIZONTAL );
			holder.exercisesView.setLayoutParams( new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.MATCH_PARENT ) );
			holder.scrollView.addView( holder.exercisesView );
			
			holder.exercisesView.removeAllViews( );
			
			// Slots are created once per row; later binds only show or hide them and never add or
			// remove any.
			for ( int i = 0; i < mMaxExercisesCount; i++ )
			{
				ExerciseView view = new ExerciseView( mContext );
				view.setLayoutParams( new FrameLayout.LayoutParams( 
						mContext.getResources( ).getDimensionPixelSize( R.dimen.workouts_list_item_width ), 
						FrameLayout.LayoutParams.MATCH_PARENT ) );
				
				holder.exercisesView.addView( view );
			}
			
			convertView.setTag(holder);
		}
		
		Workout workout = mWorkouts.get( pos );
		WorkoutExercise inExercise;
		ExerciseView inExerciseView;
		
		ViewHolder holder = (ViewHolder)convertView.getTag( );
		
		holder.titleView.setText( workout.name );
		
		// The count view may be absent from the inflated layout, so its text is set only when it
		// is found.
		if ( holder.countView != null )
		{
			holder.countView.setText( mContext.getString( R.string.exercises_count, 
					workout.getExercises( ).size( ) ) );
		}
		
		holder.favButton.setTag( workout );
		if ( workout.isFavourite )
		{
			holder.favButton.setImageDrawable( mContext.getResources( ).getDrawable( R.drawable.workout_fav_selected ) );
		}
		else
		{
			holder.favButton.setImageDrawable( mContext.getResources( ).getDrawable( R.drawable.workout_fav ) );
		}
		
		holder.playButton.setTag( workout );
		holder.infoButton.setTag( workout );
		holder.editButton.setTag( workout );
		holder.sendButton.setTag( workout );
		holder.deleteButton.setTag( workout );
		holder.copyButton.setTag( workout );
		
		if ( mEditMode )
		{
			holder.editFrame.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.editFrame.setVisibility( View.GONE );
		}
		
		// Slots past this workout's exercise count get GONE so they take no width. With 5 slots
		// and a 2-exercise workout, slots 0 and 1 show and slots 2 to 4 are hidden.
		for ( int i = 0; i < mMaxExercisesCount; i++ )
		{
			inExerciseView = (ExerciseView)holder.exercisesView.getChildAt( i );
			
			if ( i < workout.getExercises( ).size( ) )
			{
				inExercise = workout.getExercises( ).get( i );
				inExerciseView.setExercise( inExercise.exercise );
				inExerciseView.setThumbnail( inExercise.exercise.getImage( ) );
				inExerciseView.setVisibility( View.VISIBLE );
			}
			else
			{
				inExerciseView.setVisibility( View.GONE );
			}
		}
		
		// Resets the strip, because a recycled row keeps the scroll offset of the workout it
		// showed before.
		holder.scrollView.scrollTo( 0, 0 );
		
		return convertView;
	}
	
	/**
	 * Moves the workout at current to dest, where dest is an index in the list after removal. For
	 * example, [A, B, C] with moveItem(0, 2) becomes [B, C] and then [B, C, A].
	 */
	public void moveItem( int current, int dest )
	{
		Workout w = mWorkouts.get( current );
		
		mWorkouts.remove( current );
		mWorkouts.add( dest, w );
		
		this.notifyDataSetChanged( );
		
		// Rewrites orderID as each workout's new position, counting from 0, and calls update on
		// every one, so the stored order matches the list before DataHelper reloads workouts.
		int count = 0;
		
		for ( Workout i : mWorkouts )
		{
			i.orderID = count;
			i.update( );
			count += 1;
		}
		
		DataHelper.getInstance( ).loadWorkouts( );
	}
	
	public void setWorkoutsAdapterListener( WorkoutsAdapterListener listener )
	{
		mListener = listener;
	}
	
	/**
	 * Cached child views of one row, kept in the row's tag so that findViewById runs only when the
	 * row is first inflated.
	 */
	class ViewHolder
	{
		public TextView titleView;
		public TextView countView;
		public ImageButton favButton;
		public Button playButton;
		public Button infoButton;
		public ImageButton reorderButton;
		public Button editButton;
		public Button sendButton;
		public Button deleteButton;
		public Button copyButton;
		public LinearLayout editFrame;
		public HorizontalScrollView scrollView;
		public LinearLayout exercisesView;
		public Workout workout;
	}
}
