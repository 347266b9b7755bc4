/*
 * Draws one exercise tile over a border that shows selection: the title, a favourite mark, a
 * thumbnail with a loading spinner, a wait spinner and a delete button. setExercise stores the
 * exercise and resets the tile through update, which hides the thumbnail behind the progress
 * spinner until setThumbnail supplies a drawable. Taps on the tile and on the delete button go to
 * an ExerciseViewListener, if one is set, with the tile itself as the argument.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.imuscle.data.Exercise;
import com.the3d4medical.imuscle2.smartphones.R;

public class ExerciseView extends FrameLayout
{
	private ImageView					mThumbnailView;
	private TextView					mTitleView;
	private Context						mContext;
	private ImageView					mFavoritesView;
	private Button						mDeleteButton;
	private RelativeLayout				mBackgroundView;
	private Exercise					mExercise;
	private ExerciseViewListener		mListener;
	private ProgressBar					mProgressBar;
	private ProgressBar					mWaitBar;
	
	public ExerciseView(Context c)
	{
		super(c, null);
		
		mContext = c;
		
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as root, so the lookups below find the layout's children.
		View v = inflater.inflate(R.layout.exercises_item, this);
		
		mThumbnailView = (ImageView) v.findViewById(R.id.item_thumbnail);
		mTitleView = (TextView) v.findViewById(R.id.item_title);
		mDeleteButton = (Button) v.findViewById(R.id.delete_button);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
		mWaitBar = (ProgressBar) v.findViewById(R.id.wait);
		mFavoritesView = (ImageView) v.findViewById(R.id.favorite);
		mBackgroundView = (RelativeLayout) v.findViewById(R.id.background);
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Clicks are ignored until setExerciseViewListener has been called.
				if (mListener != null)
				{
					mListener.onDelete(ExerciseView.this);
				}
			}
        });
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onSelect(ExerciseView.this);
				}
			}
        });
		
		v.setLongClickable(true);
	}
	
	public void setExercise(Exercise ex)
	{
		mExercise = ex;
		
		// A newly set exercise always starts unselected.
		setSelected(false);
		update();
	}
	
	public Exercise getExercise()
	{
		return mExercise;
	}
	
	public Drawable getThumbnail()
	{
		return mThumbnailView.getDrawable();
	}
	
	public void update()
	{
		// Does nothing before setExercise has supplied an exercise.
		if (mExercise == null)
			return;
		
		mTitleView.setText(mExercise.name);
		setFavorite(mExercise.isFavourite);
		// Resets the transient state: no wait spinner, the delete button hidden, and the thumbnail
		// replaced by the progress spinner until setThumbnail is called.
		setWait(false);
		mDeleteButton.setVisibility(INVISIBLE);
		mThumbnailView.setVisibility(INVISIBLE);
		mProgressBar.setVisibility(VISIBLE);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		// Overrides View.setSelected without calling super, so only the border drawable changes
		// and the view's own selected state does not.
		if (selected)
		{
			mBackgroundView.setBackground(mContext.getResources().getDrawable(R.drawable.exercise_border_selected));
		}
		else
		{
			mBackgroundView.setBackground(mContext.getResources().getDrawable(R.drawable.exercise_border));
		}
	}
	
	public void setThumbnail(Drawable d)
	{
		mThumbnailView.setImageDrawable(d);
		// Passing null puts the tile back into its loading look.
		if (d == null)
		{
			mThumbnailView.setVisibility(INVISIBLE);
			mProgressBar.setVisibility(VISIBLE);
		}
		else
		{
			mThumbnailView.setVisibility(VISIBLE);
			mProgressBar.setVisibility(INVISIBLE);
		}
	}
	
	public void setFavorite(boolean favorite)
	{
		if (favorite)
		{
			mFavoritesView.setVisibility(VISIBLE);
		}
		else
		{
			mFavoritesView.setVisibility(INVISIBLE);
		}
	}
	
	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setDeleteButtonVisibility(int visibility)
	{
		mDeleteButton.setVisibility(visibility);
	}
	
	public void setWait(boolean show)
	{
		if (show)
		{
			mWaitBar.setVisibility(VISIBLE);
		}
		else
		{
			mWaitBar.setVisibility(INVISIBLE);
		}
	}
	
	public void setBackgroundMargins(int left, int top, int right, int bottom)
	{
		// The cast requires the background's parent to be a FrameLayout, and setLayoutParams is
		// called so the new margins take effect.
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)mBackgroundView.getLayoutParams();
		
		p.leftMargin = left;
		p.topMargin = top;
		p.rightMargin = right;
		p.bottomMargin = bottom;
		
		mBackgroundView.setLayoutParams(p);
	}
	
	public void setExerciseViewListener(ExerciseViewListener l)
	{
		mListener = l;
	}
	
	/**
	 * Both callbacks receive the tile, from which getExercise returns its exercise.
	 */
	public interface ExerciseViewListener
	{
		public void onDelete(ExerciseView exerciseView);
		public void onSelect(ExerciseView exerciseView);
	}
}
