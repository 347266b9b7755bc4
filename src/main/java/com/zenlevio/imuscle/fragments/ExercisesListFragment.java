/*
 * Shows a grid of exercises, either the favorites or all exercises, narrowed by the search text,
 * area, type and equipment chosen in a filter view. update picks the source list from DataHelper,
 * then filterExercises rebuilds the filtered list and a fresh adapter. Tapping a cell slides an
 * ExercisesDetailsFragment over the grid, and hideDetailsView slides it out again. Cell animations
 * are loaded one second after the grid goes idle and cancelled while it scrolls, with
 * mCancelAnimation shared between the scroll listener and the delayed task.
 */
package com.zenlevio.imuscle.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.adapters.ExercisesAdapter;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.AnimationsLoader;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.tablets.ExercisesFilterView;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.ArrayList;

public class ExercisesListFragment extends LinearLayout {
	
	/**
	 * List modes; update and updateTitle treat only FAVORITES specially, so PRESETS, MY and ALL
	 * all read the full exercise list.
	 */
	public static final int PRESETS = 0;
	public static final int MY = 1;
	public static final int FAVORITES = 2;
	public static final int ALL = 3;
	
	private View mView;
	private GridView mGridView;
	private RelativeLayout mHintFrame;	
	private RelativeLayout mHintFavFrame;
	private Context mContext;
	private FrameLayout mMainFrame;
	/**
	 * An empty value in any of these four criteria places no constraint on that field in
	 * filterExercises.
	 */
	private String mSearchString = "";
	private String mSearchArea = "";
	private String mSearchType = "";
	private String mSearchEquipment = "";
	private int mType;
	private ArrayList<Exercise> mExercises;
	private ArrayList<Exercise> mFilteredExercises;
	/**
	 * Set when scrolling starts and cleared by loadAnimations, so a scroll during the one-second
	 * delay drops the pending load.
	 */
	private boolean mCancelAnimation;
	private ExercisesListOnCloseListener mCloseListener;
	/**
	 * Non-null while the details view is on screen; it is cleared only after the slide-out ends,
	 * and onSelect ignores taps until then.
	 */
	private ExercisesDetailsFragment detailsFragment;
	private AnimationsLoader mAnimationsLoader;
	private EventService.Command mUserChangedCommand;
	
	public static interface ExercisesListOnCloseListener {
		public void onClose();
	}

	/**
	 * The layout must contain the ids looked up below; update runs here, so the grid is filled
	 * before the view is attached.
	 */
	public ExercisesListFragment(Context context, final int type) {
		super(context, null);
		
		mContext = context;
		mType = type;
		mAnimationsLoader = new AnimationsLoader(context);
		
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.exercises_list, this);
		
		mFilteredExercises = new ArrayList<Exercise>();
		
		mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
		mHintFrame = (RelativeLayout) mView.findViewById(R.id.hint_frame);
		mHintFavFrame = (RelativeLayout) mView.findViewById(R.id.hint_fav_frame);		
		mHintFrame.setVisibility(INVISIBLE);
		mHintFavFrame.setVisibility(INVISIBLE);
		
		mGridView = (GridView) mView.findViewById(R.id.exercises_list);		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
            	Log.v("iMuscle 2", "ExercisesList onScrollStateChanged " + scrollState);
            	// Only the idle state schedules a load; a touch scroll or a fling cancels pending
            	// and running animations.
            	if (scrollState == SCROLL_STATE_IDLE) {        			
        			loadAnimations();
            	} else {
            		mCancelAnimation = true;
            		mAnimationsLoader.cancelLoadingAnimations();
            		mAnimationsLoader.stopAnimations();
            	}
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                
            }
        });
		
		// The tablet and phone filter views are different classes with the same callback shape;
		// both store the four criteria and then refilter.
		if (Utils.isTablet(mContext)) {
			ExercisesFilterView filterView = (ExercisesFilterView)mView.findViewById(R.id.exercises_filter);
			filterView.setOnFilterChangedListener(new ExercisesFilterView.OnFilterChangedListener() {
				@Override
				public void onFilterChanged(String search, String area, String type, String equipment) {
					mSearchString = search;
					mSearchArea = area;
					mSearchType = type;
					mSearchEquipment = equipment;
					
					filterExercises();
				}
			});
		} else {
			com.zenlevio.imuscle.views.ExercisesFilterView filterView = (com.zenlevio.imuscle.views.ExercisesFilterView)mView.findViewById(R.id.exercises_filter);			
			filterView.setOnFilterChangedListener(new com.zenlevio.imuscle.views.ExercisesFilterView.OnFilterChangedListener() {
				@Override
				public void onFilterChanged(String search, String area, String type, String equipment) {
					mSearchString = search;
					mSearchArea = area;
					mSearchType = type;
					mSearchEquipment = equipment;
					
					filterExercises();
				}
			});
		}
		
		update();
		updateTitle();
		
		// Created here but subscribed only while attached; reloading both DataHelper lists first
		// means update reads fresh data.
		mUserChangedCommand = new EventService.Command() {
			@Override
			public void onCommand(Object key) {
				DataHelper.getInstance().loadExercises();
				DataHelper.getInstance().loadFavoritesExercises();
				
				update();
			}
		};
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow so a detached list stops reacting to
		// user changes.
		EventService.getInstance().addSubscription("UserDidChanged", mUserChangedCommand);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("UserDidChanged", mUserChangedCommand);
	}
	
	public void setExercisesListOnCloseListener(ExercisesListOnCloseListener listener) {
		mCloseListener = listener;
	}
	
	/**
	 * Returns true when no details view is open or the details view closed itself. Otherwise it
	 * makes the details view call hideDetailsView when it closes and returns false.
	 */
	public boolean closeExercise() {
		if (detailsFragment != null
				&& !detailsFragment.closeExercise()) {
			
			detailsFragment.setExercisesDetailsOnCloseListener(new ExercisesDetailsFragment.ExercisesDetailsOnCloseListener() {
				@Override
				public void onClose() {
					hideDetailsView();
				}
			});
			
			return false;
		}
		return true;
	}
	
	/**
	 * Selects the first case-insensitive name match in the filtered list; with no match the
	 * selection is left unchanged.
	 */
	public void scrollToExercise(String name) {
		int index = 0;
		for (Exercise exercise : mFilteredExercises) {
			if (exercise.name.equalsIgnoreCase(name)) {
				mGridView.setSelection(index);
				break;
			}
			index++;
		}
	}
	
	private void update() {
		switch (mType) {
		case FAVORITES:
			mExercises = DataHelper.getInstance().getFavoritesExercises();
			break;
			
		case ALL:
		default:
			mExercises = DataHelper.getInstance().getAllExercises();
			break;
		}
		
		filterExercises();
	}
	
	public void updateTitle() {
		switch (mType) {
		case FAVORITES:
			MainActivity.setTitle(mContext.getString(R.string.exercises_favorite));
			break;
			
		case ALL:
		default:
			MainActivity.setTitle(mContext.getString(R.string.exercises));
			break;
		} 
	}
	
	/**
	 * An exercise is kept only if it passes every non-empty criterion. The name test is a
	 * substring match and the area test is an exact match. Type and equipment are comma-separated
	 * lists, and a match on any trimmed item is enough.
	 */
	private void filterExercises() {
		mFilteredExercises.clear();
		for (Exercise e : mExercises) {
			String eName = e.name.toLowerCase();
			String eArea = e.area.toLowerCase();
			String eType = e.type.toLowerCase();
			String eEquipment = e.equipment.toLowerCase();
			// Tags are appended so the type filter can select favorites or user exercises. For
			// example, a favorite of type "Strength" becomes "strength,Favorites"; the lowercase
			// split below yields "favorites", which matches that filter.
			if (e.isFavourite) {
				eType += ",Favorites";
			}
			if (e.isUser) {
				eType += ",My Exercises";
			}
			
			if (mSearchString.length() > 0
					&&  !eName.contains(mSearchString.toLowerCase())) {
				continue;
			}
			
			if (mSearchArea.length() > 0
					&&  !eArea.equals(mSearchArea.toLowerCase())) {
				continue;
			}
			
			if (mSearchType.length() > 0) {
				boolean isContains = false;
				for (String str : eType.toLowerCase().split(",")) {				
					if (str.trim().equals(mSearchType.toLowerCase())) {
						isContains = true;
						break;
					}
				}
				if (!isContains) {
					continue;
				}
			}
			
			if (mSearchEquipment.length() > 0) {
				boolean isContains = false;
				for (String str : eEquipment.toLowerCase().split(",")) {					
					if (str.trim().equals(mSearchEquipment.toLowerCase())) {
						isContains = true;
						break;
					}
				}
				if (!isContains) {
					continue;
				}
			}
			
			// In favorites mode an entry is dropped unless it is flagged as a favorite.
			if (mType == FAVORITES && !e.isFavourite) {
				continue;
			}
			
			mFilteredExercises.add(e);
		}
		
		// A new adapter is built on each filter pass, so its listener always sees the current
		// state.
		ExercisesAdapter adapter = new ExercisesAdapter(mView.getContext(), mFilteredExercises);
		adapter.setExercisesAdapterListener(new ExercisesAdapter.ExercisesAdapterListener() {
			@Override
			public void onSelect(final ExerciseView view) {
				// Ignores taps while a details view is already shown, such as a second tap during
				// the slide-in.
				if (detailsFragment != null) {
					return;
				}
				
				// The cell shows a wait state until the slide-in ends.
				view.setWait(true);
				
				// Cell animations stay stopped while the details view is open; hideDetailsView
				// restarts them one second after the slide-out.
				mAnimationsLoader.stopAnimations();
				mAnimationsLoader.cancelLoadingAnimations();
				
				detailsFragment = new ExercisesDetailsFragment(mContext, null);
				detailsFragment.setExercise(view.getExercise());
				detailsFragment.updateTitle();
				detailsFragment.update();
				mMainFrame.addView(detailsFragment);
				
				// Captured before the details view can change the flag, so onDone updates the
				// cell's star only when the value differs.
				final boolean isFavorite = view.getExercise().isFavourite;				
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
				animation.setAnimationListener(new Animation.AnimationListener() {										
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						view.setWait(false);
						// Video starts 200 ms after the slide-in has finished.
						new Handler().postDelayed(new Runnable() {
						        @Override
						        public void run() {
						        	detailsFragment.startVideo();
						   }}, 200);
					}
				});
				detailsFragment.startAnimation(animation);
				
				detailsFragment.setExercisesDetailsListener(new ExercisesDetailsFragment.ExercisesDetailsListener() {			
					@Override
					public void onDone(Exercise exercise) {
						if (exercise.isFavourite != isFavorite) {
							view.setFavorite(exercise.isFavourite);
						}
						
						hideDetailsView();
					}
					
					// The exercise itself changed, so the source list is reread and refiltered
					// before the details view is hidden.
					@Override
					public void onChange(Exercise exercise) {
						update();
						hideDetailsView();
					}
				});
			}
			
			@Override
			public void onDelete(Exercise exercise) {
				delete(exercise);				
			}
		});
		
		// When nothing matches, ALL and MY show the general hint. Other modes show the favorites
		// hint only when no favorites exist at all; otherwise the filters excluded every favorite,
		// and the general hint is shown.
		mHintFrame.setVisibility(INVISIBLE);
		mHintFavFrame.setVisibility(INVISIBLE);
		
    	if (mFilteredExercises.size() == 0) {
    		if (mType == ALL || mType == MY) {
	    		mHintFrame.setVisibility(VISIBLE);
    		} else {
    			if (DataHelper.getInstance().getFavoritesExercises().size() == 0) {
    				mHintFavFrame.setVisibility(VISIBLE);
    			} else {
    				mHintFrame.setVisibility(VISIBLE);
    			}
    		}
    	}
		mGridView.setAdapter(adapter);
		
		loadAnimations();
	}
	
	/**
	 * An exercise used in a workout only gets an information dialog. Otherwise deletion waits for
	 * confirmation, and the grid then scrolls to a neighbouring entry.
	 */
	private void delete(final Exercise exercise) {
		if (DataHelper.getInstance().isExerciseExistsInWorkouts(exercise)) {
			final ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(wrapper);
	 
			alertDialogBuilder.setTitle(mContext.getString(R.string.exercise_delete_title, exercise.name));
			alertDialogBuilder.setMessage(mContext.getString(R.string.exercise_cant_delete));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				    }
			});
			
			alertDialogBuilder.show();
		} else {			
			// The neighbour is the entry just before the deleted one: deleting index 3 scrolls to
			// index 2, while deleting index 0 keeps index 0, the deleted exercise itself.
			int index = mFilteredExercises.indexOf(exercise);
			if (index > 0) {
				index--;
			}
			
			final Exercise nearestExercise = mFilteredExercises.get(index);			
			
			final ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(wrapper);
	 
			alertDialogBuilder.setTitle(mContext.getString(R.string.exercise_delete_title, exercise.name));
			alertDialogBuilder.setMessage(mContext.getString(R.string.exercise_delete_desc, exercise.name));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(mContext.getString(R.string.delete), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Removed from the source list before refiltering so the grid drops it
							// at once.
							mExercises.remove(exercise);
							exercise.delete();
							
							DataHelper.getInstance().loadExercises();
							filterExercises();
							scrollToExercise(nearestExercise.name);
				    }
			});
			alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
					    }
				});
			
			alertDialogBuilder.show();
		}
	}
	
	/**
	 * Requires detailsFragment to be non-null. Stops the video, then slides the details view out.
	 */
	private void hideDetailsView() {
		detailsFragment.stopVideo();
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
		detailsFragment.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {										
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted to run after the animation callback returns. Nulling
				// detailsFragment there lets onSelect open a new details view.
				new Handler().post(new Runnable() {		 
                    @Override
                    public void run() {
                    	mMainFrame.removeView(detailsFragment);
                    	detailsFragment = null;
                    }
                });
				
				new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() { 
		        	mAnimationsLoader.startAnimations();
		   }}, 1000);
				
				updateTitle();
				
				// If a workout is active, an OpenWorkout event is posted once the details view has
				// closed.
				if (DataHelper.getInstance().getActiveWorkout() != null) {
					EventService.getInstance().post("OpenWorkout", null);
				}
				
				if (mCloseListener != null) {
					mCloseListener.onClose();
				}
			}
		});
	}
	
	/**
	 * Clears the cancel flag, then after one second collects the visible cells and hands them to
	 * AnimationsLoader.
	 */
	private void loadAnimations() {
		mCancelAnimation = false;
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() { 
	        	if (mCancelAnimation) {
	        		return;
	        	}
	        	
	        	ArrayList<ExerciseView> views = new ArrayList<ExerciseView>();
	        	// getChildAt counts from the first visible position, so the loop covers last minus
	        	// first plus one children. For example, positions 4 to 9 give visibleCount 5 and
	        	// children 0 to 5, which is six cells; null children are skipped.
	        	int visibleCount = mGridView.getLastVisiblePosition() - mGridView.getFirstVisiblePosition();
        		for (int i = 0; i <= visibleCount; i++) {
        			ExerciseView exerciseView = (ExerciseView)mGridView.getChildAt(i);
	        		if (exerciseView != null) {
	        			views.add(exerciseView);
	        		}
	        	}
	        	
        		mAnimationsLoader.loadAnimations(views);
	   }}, 1000);
	}
}
