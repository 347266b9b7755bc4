/*
 * Shows the 3D muscle model and the panels around it: a popup of exercises for the chosen muscle,
 * a pointer line to it, an exercise details panel and buttons that peel layers off the model.
 * init() starts a DataLoader that copies the model and texture files out of the expansion archive
 * and builds one parameter map per model object. On completion it creates the GL surface and its
 * render scene. When the surface is created, loadModelResources decrypts and unarchives each
 * object, hands the model to the scene and posts the outcome to the UI. Scene callbacks then drive
 * showPopup and hidePopup, and the details panel slides over everything from the popup. Methods
 * that touch mGLSurfaceView or mRenderScene need the loader to have finished first, since both are
 * created only in its onPostExecute.
 */
package com.zenlevio.imuscle.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.zenlevio.imuscle.views.ExerciseView;
import com.zenlevio.imuscle.views.PointerView;
import com.zenlevio.imuscle.views.PopupView;
import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListParser;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.WOLClasses.KTXParserLib;
import com.zenlevio.imuscle.wolengine.WOLClasses.ModelRenderScene;
import com.zenlevio.imuscle.wolengine.WOLClasses.RenderScene;
import com.zenlevio.imuscle.wolengine.WOLClasses.TextureManager;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLCrypt;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGLSurfaceView;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLGroup;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLModel;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLObject;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLUnarchiver;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ModelFragment extends LinearLayout {

	private Context mContext;
	private View mView;
	private WOLGLSurfaceView mGLSurfaceView;
	private ModelRenderScene mRenderScene;
	/**
	 * One map per model object, filled by DataLoader and read in order by loadModelResources; keys
	 * such as "filepath", "texturepacknamespath" and "shader" choose where each object and its
	 * textures come from.
	 */
	private ArrayList<HashMap<String, String>> mModelsParams;
	private WOLObject mModelObject;
	private WOLModel mModel;
	private FrameLayout mMainFrame;
	private FrameLayout mModelFrame;
	private FrameLayout mPopupFrame;
	private FrameLayout mButtonsFrame;
	private ProgressBar mProgressBar;
	private TextView mMuscleLabel;
	private ImageButton mLevelPlusButton;
	private ImageButton mLevelMinusButton;
	private Button mHomeButton;
	/**
	 * An empty string stands for "no muscle selected"; onAnimationEnd tests its length to decide
	 * between showing the popup and restoring free interaction.
	 */
	private String mSelectedMuscle;
	/**
	 * Peel depth of the model, kept between 0 and 2 by the way setButtonsEnable and toggleLevel
	 * disable the buttons at the ends.
	 */
	private int mCurrentLevel;
	private boolean mModelLoaded;
	/**
	 * Full-size black cover laid over the hidden GL surface while the details panel is open;
	 * hideDetails removes it 800 ms after the panel slides out.
	 */
	private View mBlackView;
	
	/**
	 * Created with the view, so runnables posted here from the render scene callbacks and from
	 * loadModelResources run on the looper of the thread that built this view.
	 */
	final Handler mHandler = new Handler();
	
    private MusclePopupFragment mMusclePopupFragment;
    private ExercisesDetailsFragment detailsFragment;
    
	private ModelFragmentListener mListener;
	public interface ModelFragmentListener
	{
		public void onModelLoaded();
	}
	
	private ModelFragmentOnCloseListener mCloseListener;
	public interface ModelFragmentOnCloseListener
	{
		public void onClose();
	}
	
    /**
     * Static, so the asset manager passed to KTXParserLib stays referenced beyond any one
     * instance.
     */
    static AssetManager sAssetManager; 
    
    private PopupView mPopupView;
    private PointerView mPointerView;
    private EventService.Command mPauseCommand;
    private EventService.Command mResumeCommand;
    
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;; 
    
    /**
     * Inflates the layout into this view, hides the popup and label until a muscle is chosen, and
     * wires every button and the popup's exercise selection. On phones the buttons frame is
     * detached here so a host can place it with showButtons. The GL surface does not exist yet;
     * init() must follow.
     */
    public ModelFragment(Context context) 
    { 
    	super(context, null);
    	
        mContext = context;
        
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.model, this);
        
        mMainFrame = (FrameLayout) mView.findViewById(R.id.main_frame);
        mModelFrame = (FrameLayout) mView.findViewById(R.id.model_frame);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progress);
        
        mPopupFrame = (FrameLayout) mView.findViewById(R.id.popup_frame);
        mPopupFrame.setVisibility(View.INVISIBLE);
        
        mMuscleLabel = (TextView) mView.findViewById(R.id.muscle_label);
        mMuscleLabel.setVisibility(View.INVISIBLE);
        
        mMusclePopupFragment = new MusclePopupFragment(mContext);
        mMusclePopupFragment.setMusclePopupListener(new MusclePopupFragment.MusclePopupListener() {
			public void onSelect(ExerciseView exerciseView) {
				// A details panel is cleared only by the post at the end of hideDetails, so a tap
				// while one is open or still sliding out is ignored.
				if(detailsFragment != null)
		        	return;
					
				exerciseView.setWait(true);
				
				// Freezes the model while the panel slides in; hideDetails turns interaction and
				// rendering back on.
				mGLSurfaceView.setInteractionEnabled(false);
				mGLSurfaceView.setRenderEnabled(false);
				
				if(!Utils.isTablet(mContext))
					mButtonsFrame.setVisibility(INVISIBLE);
				
				detailsFragment = new ExercisesDetailsFragment(mContext, null);
				
				mMainFrame.addView(detailsFragment);
				detailsFragment.setExercise(exerciseView.getExercise());
				detailsFragment.update();
				detailsFragment.updateTitle();
				detailsFragment.selectMuscle(mSelectedMuscle);
				
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
	        	animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						
					}
					public void onAnimationRepeat(Animation animation) {
						
					}
					// Once the panel covers the screen, the surface and overlays are hidden and a
					// black view is put behind the panel, so nothing flashes through while the
					// surface is invisible.
					public void onAnimationEnd(Animation animation) {
						mGLSurfaceView.setVisibility(INVISIBLE);
						mPopupFrame.setVisibility(INVISIBLE);
						mMuscleLabel.setVisibility(INVISIBLE);
						
						if(mPointerView != null)
							mPointerView.setVisibility(INVISIBLE);
						
						mBlackView = new View(mContext);
						mBlackView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						mBlackView.setBackgroundColor(Color.BLACK);
						// Inserted at child index 2 of the main frame rather than appended, so it
						// does not end up above the details panel added earlier.
						mMainFrame.addView(mBlackView, 2);
						
						exerciseView.setWait(false);
						
						Handler h = new Handler();
						// Video starts 200 ms after the slide-in ends and the cover is in place.
						h.postDelayed(new Runnable() {
							
							public void run() {
								detailsFragment.startVideo();
							}
						}, 200);
					}
				});
	        	
		        detailsFragment.startAnimation(animation);
		        
		        // Both outcomes refresh the popup's exercise list before closing the panel, so the
		        // popup shows the change when it reappears.
		        detailsFragment.setExercisesDetailsListener(new ExercisesDetailsFragment.ExercisesDetailsListener() {
					
					public void onDone(Exercise exercise) {
						mMusclePopupFragment.update();
						hideDetails();
					}
					
					public void onChange(Exercise exercise) {
						mMusclePopupFragment.update();
						hideDetails();
					}
				});
			}
		});
        mPopupFrame.addView(mMusclePopupFragment);
        
        Button hintButton = (Button) mView.findViewById(R.id.hint);
        // Builds a fresh hint popup on each click, anchored to the button with a downward arrow
        // inside the activity's main frame; mPopupView keeps the last one so hideSubviews can
        // dismiss it.
        hintButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View contentView = inflater.inflate(R.layout.model_hint, null);
		        
				mPopupView = new PopupView(mContext);
		    	mPopupView.setContentView(contentView);
		    	mPopupView.showInView(MainActivity.mMainFrame, v, PopupView.ARROW_DIRECTION_DOWN);
			}
		});
        
        mLevelPlusButton = (ImageButton) mView.findViewById(R.id.plus);
        // The "plus" button restores a layer: it lowers the level and calls toggleLevel with shown
        // false, which shows groups again. For example, at level 2 it goes to 1 and shows the
        // level-2 list again.
        mLevelPlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentLevel--;
				toggleLevel(mCurrentLevel, false);
			}
		});

        mLevelMinusButton = (ImageButton) mView.findViewById(R.id.minus);
        // The "minus" button peels a layer: it raises the level and hides that level's groups. For
        // example, at level 0 it goes to 1 and the level-1 removal list is hidden.
        mLevelMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCurrentLevel++;
				toggleLevel(mCurrentLevel, true);
			}
		});
        
        mHomeButton = (Button) mView.findViewById(R.id.home);
        // Returns to the untouched frontal view: the popup is dropped and the selection name
        // cleared before the scene animates back, so onAnimationEnd sees an empty name and
        // re-enables interaction instead of reopening a popup.
        mHomeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hidePopup();
				mSelectedMuscle = "";
				mRenderScene.backToFrontalPosition();
			}
		});
        
        // On phones the buttons frame is detached from the layout and kept in mButtonsFrame for
        // showButtons. On tablets it stays in the layout and the field stays null, which is why
        // every later use checks isTablet first.
        if(!Utils.isTablet(mContext))
        {
        	mButtonsFrame = (FrameLayout) mView.findViewById(R.id.buttons_frame);
        	mMainFrame.removeView(mButtonsFrame);
        }
    	
        // Level starts at 0, so there is nothing to restore; the plus button starts disabled and
        // dimmed by a multiply-only lighting filter. toggleLevel clears or re-applies this same
        // filter.
        mLevelPlusButton.setEnabled(false);
        mLevelPlusButton.getDrawable().setColorFilter(new LightingColorFilter(0x6D6D6D, 0x00) );

        mSelectedMuscle = "";
        mCurrentLevel = 0;
        
        mModelLoaded = false;
        
        // Tablets only: when the label moves while the popup is shown, the pointer line is redrawn
        // 500 ms later from the label's new position. The start point is chosen the same way as in
        // showPopup.
        if(Utils.isTablet(mContext))
        	mMuscleLabel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if(mPopupFrame.getVisibility() == VISIBLE)
					{
						Handler handler = new Handler();
						
						Runnable r = new Runnable() {
							
							public void run() {
								Point point = mRenderScene.pinPointForSelectedPart();
								if(point == null)
								{
									point = mRenderScene.nearestPointToPoint(new Point(0, mMainFrame.getHeight()/2), 10);
								}
								
								int x = mMuscleLabel.getLeft() + Utils.convertDpToPixels(mContext, 5);
								int y = mMuscleLabel.getTop();
								
								if(y < point.y)
								{
									y = mMuscleLabel.getTop() + mMuscleLabel.getHeight();
								}
								
								drawLine(new Point(x, y), point);
							}
						};
							
						handler.postDelayed(r, 500);
					}
				}
			});
    } 

	/**
	 * Starts the background copy and forwards the activity's pause and resume events to the GL
	 * surface. The subscriptions are removed in onDetachedFromWindow; an event that arrives before
	 * the loader has created the surface reaches a null mGLSurfaceView.
	 */
	public void init()
	{
		initModel();
		
		mPauseCommand = new EventService.Command() {
			
			public void onCommand(Object object) {
				mGLSurfaceView.onPause();
			}
		};
		EventService.getInstance().addSubscription("MainActivityPaused", mPauseCommand);
		
		mResumeCommand = new EventService.Command() {
			
			public void onCommand(Object object) {
				mGLSurfaceView.onResume();
			}
		};
		EventService.getInstance().addSubscription("MainActivityResume", mResumeCommand);
	}
	
	// one per activity: it leaves the window only when its activity ends
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		EventService.getInstance().removeSubscription("MainActivityPaused", mPauseCommand);
		EventService.getInstance().removeSubscription("MainActivityResume", mResumeCommand);
	}
	
	/**
	 * Attaches the buttons frame detached on phones; on tablets mButtonsFrame is null.
	 */
	public void showButtons(ViewGroup viewGroup)
	{
		viewGroup.addView(mButtonsFrame);
	}
	
    /**
     * Returns true when no details panel is open or the panel closed its exercise at once. When
     * the panel returns false, this returns false too and relays the panel's later onClose to this
     * view's close listener.
     */
    public boolean closeExercise()
    {
    	if(detailsFragment != null)
    	{
    		if(!detailsFragment.closeExercise())
    		{
    			detailsFragment.setExercisesDetailsOnCloseListener(new ExercisesDetailsFragment.ExercisesDetailsOnCloseListener() {
					
					public void onClose() {
						if(mCloseListener != null)
							mCloseListener.onClose();
					}
				});
    			
    			return false;
    		}	
    		else
    			return true;
    	}
    	else
    		return true;
    }
	
	private void initModel()
	{			
		new DataLoader(mContext).execute();
	}

	public String getSelectedMuscle()
	{
		return mSelectedMuscle;
	}
	
	/**
	 * Clears any open popup, peels the model to the layer where the muscle shows, and then asks
	 * the scene to select it by name.
	 */
	public void setSelectMuscle(String muscle)
	{
		Log.v("iMuscle 2","setSelectMuscle " + muscle);
		
		hidePopup();
		mSelectedMuscle = muscle;
		toggleMusclelLevel(mSelectedMuscle);
		mRenderScene.selectGroupWithName(mSelectedMuscle);
	}
	
	public void hideSubviews()
	{
		if(detailsFragment != null)
			hideDetails();
		
		if(mPopupView != null)
			mPopupView.dismiss(false);
	}
	
	/**
	 * Paired with hideModel: rendering, visibility and the surface's pause/resume are switched
	 * together.
	 */
	public void showModel()
	{
		Log.v("iMuscle 2","showModel");
		
		mGLSurfaceView.setRenderEnabled(true);
		mGLSurfaceView.setVisibility(View.VISIBLE);
		mGLSurfaceView.onResume();
	}
	
	public void hideModel()
	{
		Log.v("iMuscle 2","hideModel");
		
		hidePopup();
		mGLSurfaceView.setRenderEnabled(false);
		mGLSurfaceView.onPause();
		mGLSurfaceView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reverses what the popup's onSelect set up, and assumes detailsFragment is not null. The
	 * panel is removed through a post instead of directly inside its own animation callback;
	 * detailsFragment is only nulled then, which keeps new selections blocked until removal.
	 */
	private void hideDetails()
	{
		detailsFragment.stopVideo();
		
		mGLSurfaceView.setRenderEnabled(true);
		mGLSurfaceView.setInteractionEnabled(true);
		
		if(!Utils.isTablet(mContext))
			mButtonsFrame.setVisibility(VISIBLE);
		
		MainActivity.setTitle("");
		
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
        detailsFragment.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				Handler handler = new Handler();
				
				Runnable r = new Runnable() {
					
					public void run() {
						mMainFrame.removeView(detailsFragment);
						detailsFragment = null;
					}
				};
				
				handler.post(r);
				
				mGLSurfaceView.setVisibility(VISIBLE);
				mPopupFrame.setVisibility(VISIBLE);
				mMuscleLabel.setVisibility(VISIBLE);
				
				if(mPointerView != null)
					mPointerView.setVisibility(VISIBLE);
				
				// The black cover goes 800 ms after the surface is made visible, which gives it
				// time to draw again before the cover comes off.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					public void run() {
						mMainFrame.removeView(mBlackView);
					}
				}, 800);
			}
		});
	}
	
	/**
	 * Does nothing if the popup is already shown. Otherwise it places the popup in the half of the
	 * screen away from the muscle, with the label between them, and fades both in. Only when the
	 * fade ends does it draw the pointer and give back interaction, rendering and buttons, which
	 * the selection animation had turned off.
	 */
	private void showPopup(String muscle)
	{
		if(mPopupFrame.getVisibility() == VISIBLE)
			return;
		
		Log.v("iMuscle 2","showPopup");
		
		// Anchor on the model: the selected part's pin point, or else the model point the scene
		// finds nearest to the left-middle of the frame, with 10 as its second argument.
		Point point = mRenderScene.pinPointForSelectedPart();
		if(point == null)
		{
			point = mRenderScene.nearestPointToPoint(new Point(0, mMainFrame.getHeight()/2), 10);
		}
		
		final Point toPoint = point;
		
		// With a frame 1000 px high and an anchor at y 700, 700 is not below 500, so top stays
		// true. The popup then goes to the top with the label below it, leaving the lower half and
		// the muscle clear.
		boolean top = true;
		if(point.y < (mMainFrame.getHeight()/2)) 
			top = false;
		
		mMuscleLabel.setText(muscle);
		
		mMusclePopupFragment.setMuscle(Utils.clearMuscleName(muscle));
		
		RelativeLayout.LayoutParams  fl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_height));
		fl.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_margin);
		fl.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_margin);
		if(top)
		{
			fl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			fl.topMargin = Utils.convertDpToPixels(mContext, 20);
			fl.bottomMargin = 0;
		}
		else 
		{
			fl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			fl.topMargin = 0;
			fl.bottomMargin = Utils.convertDpToPixels(mContext, 10);
		}
		mPopupFrame.setLayoutParams(fl);
		mPopupFrame.requestLayout();
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_margin);
		rl.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.muscle_popup_margin);
		if(top)
		{
			rl.topMargin = Utils.convertDpToPixels(mContext, 10);
			rl.bottomMargin = 0;
			
			rl.addRule(RelativeLayout.BELOW, mPopupFrame.getId());
		}
		else 
		{
			rl.topMargin = 0;
			rl.bottomMargin = Utils.convertDpToPixels(mContext, 10);
			
			rl.addRule(RelativeLayout.ABOVE, mPopupFrame.getId());
		}
		mMuscleLabel.setLayoutParams(rl);
		mMuscleLabel.requestLayout();
		
		// A single Animation instance is started on both views, and its listener runs the line
		// drawing and re-enabling at the end.
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				
			}
			public void onAnimationRepeat(Animation arg0) {
				
			}
			public void onAnimationEnd(Animation arg0) {
				
				// The line starts 5 dp in from the label's left edge, at its top edge. If the
				// label's top lies above the anchor, the line starts at its bottom edge instead,
				// so it leaves the side facing the muscle.
				int x = mMuscleLabel.getLeft() + Utils.convertDpToPixels(mContext, 5);
				int y = mMuscleLabel.getTop();
				
				if(y < toPoint.y)
				{
					y = mMuscleLabel.getTop() + mMuscleLabel.getHeight();
				}
				
				drawLine(new Point(x, y), toPoint);
				
				mGLSurfaceView.setInteractionEnabled(true);
				mGLSurfaceView.setRenderEnabled(true);
				
				setButtonsEnable(true);
			}
		});
		mPopupFrame.startAnimation(animation);
		mPopupFrame.setVisibility(VISIBLE);
		
		mMuscleLabel.startAnimation(animation);
		mMuscleLabel.setVisibility(VISIBLE);
	}
	
	/**
	 * Acts only when the popup is visible, so it can be called freely. It removes the pointer
	 * view, resumes rendering that onAnimationEnd stopped, and clears both the scene's selection
	 * and the name.
	 */
	private void hidePopup()
	{
		if(mPopupFrame.getVisibility() == VISIBLE)
		{
			Log.v("iMuscle 2","hidePopup");
			
			mPopupFrame.setVisibility(INVISIBLE);
			mMuscleLabel.setVisibility(INVISIBLE);
			
			mMainFrame.removeView(mPointerView);
			mPointerView = null;
			
			mGLSurfaceView.setRenderEnabled(true);
			mRenderScene.clearSelection();
			
			mSelectedMuscle = "";
		}
	}
	
	/**
	 * Lays out the pointer view as the box spanned by the two points and lets it draw the
	 * diagonal. It does nothing once the popup is hidden, so a delayed redraw after hidePopup
	 * leaves no line behind. The pointer view is created on first use and dropped by hidePopup.
	 */
	private void drawLine(Point p1, Point p2)
	{
		if(mPopupFrame.getVisibility() == INVISIBLE)
			return;
		
		float width = Math.abs(p1.x - p2.x);
		float height = Math.abs(p1.y - p2.y);
		
		Log.v("iMuscle 2","drawLine");
		
		if(mPointerView == null)
		{
			mPointerView = new PointerView(mContext);
			mMainFrame.addView(mPointerView);
		}
		
		// The box's left edge is p1.x and its top is the smaller y. For p1 (40,300) and p2
		// (200,120), it is 160 by 180 at left 40, top 120, and p1 being lower picks
		// LEFT_BOTTOM_RIGHT_TOP.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)width, (int)height);
		fl.leftMargin = p1.x; 
		fl.topMargin = p1.y;
		
		if(p2.y < p1.y)
			fl.topMargin = p2.y;
		
		mPointerView.setLayoutParams(fl);
		
		if(p1.y > p2.y)
			mPointerView.draw(PointerView.Direction.LEFT_BOTTOM_RIGHT_TOP);  
		else
			mPointerView.draw(PointerView.Direction.LEFT_TOP_RIGHT_BOTTOM);
	}
	
	/**
	 * Creates the surface and its renderer. GLSurfaceView needs the context version and config
	 * chooser set before setRenderer, so the render scene is attached last.
	 */
	private void initSurfaceView()
	{
		mGLSurfaceView = new WOLGLSurfaceView(mContext);
		
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo ci = am.getDeviceConfigurationInfo();
        int type = ci.reqGlEsVersion;
       
        // The display density is passed to the surface, which converts with it.
        DisplayMetrics metrics = new DisplayMetrics();
        
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mGLSurfaceView.setDensity(metrics.density);
                
        // Requests an OpenGL ES 2.0 context and asks to keep it across pauses, which lets
        // showModel and hideModel pause and resume the surface.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        
        setOpenGLESConfig();
        
        mRenderScene = new ModelRenderScene(mContext);
        
        mRenderScene.setRenderSceneListener(new RenderScene.RenderSceneListener() {
			
			public void onSurfaceCreated() {
				surfaceCreated();
			}
			
			// Each scene callback that changes views posts its work through mHandler instead of
			// running it on the thread that calls back.
			public void onGroupWillSelect() {
				Runnable r = new Runnable() {
					
					public void run() {
						hidePopup();
					}
				};
				
				mHandler.post(r);
			}
			
			// A hit sets the name and flies the camera to the group's best view matrix; the popup
			// follows from onAnimationEnd. A miss clears the name.
			public void onGroupSelected(WOLGroup group) {
				if(group != null)
				{
					Log.v("iMuscle 2","selection onGroupSelected " + group.name);
					
					mSelectedMuscle = group.name;
					mRenderScene.animateToMatrix(group.bestViewMatrix4);
				}
				else
					mSelectedMuscle = "";
			}
			
			// Interaction stops at once and buttons are disabled through the handler for the
			// length of the camera animation; they come back in showPopup's fade end or in the
			// else branch of onAnimationEnd.
			public void onAnimationStart() {
				mGLSurfaceView.setInteractionEnabled(false);
				
				Runnable r = new Runnable() {
					
					public void run() {
						setButtonsEnable(false);
					}
				};
				
				mHandler.post(r);
			}

			// With a selection, rendering pauses and the popup is shown. Without one, interaction
			// and rendering resume and any popup is dropped.
			public void onAnimationEnd() {
				if(mSelectedMuscle.length() > 0)
				{
					mGLSurfaceView.setRenderEnabled(false);
					
					Runnable r = new Runnable() {
						
						public void run() {
							showPopup(mSelectedMuscle);
						}
					};
					
					mHandler.post(r);
				}
				else
				{
					mGLSurfaceView.setInteractionEnabled(true);
					mGLSurfaceView.setRenderEnabled(true);
					
					Runnable r = new Runnable() {
						
						public void run() {
							hidePopup();
							setButtonsEnable(true);
						}
					};
					
					mHandler.post(r);
				}
			}

			// Touching the model drops the selection; this one calls hidePopup directly rather
			// than through the handler.
			public void onModelInteraction() {
				mSelectedMuscle = "";
				hidePopup();
			}
		});
        
        mGLSurfaceView.setRenderer(mRenderScene);
	}
	
	/**
	 * The first surface creation loads everything. Later ones, when mModel already exists, only
	 * re-point the texture manager at this context and hand the same model to the scene.
	 */
	public void surfaceCreated()
	{
		if(mModel == null)
			loadModelResources();
		else
		{
			TextureManager.getInstance().setContext(mContext);
			mRenderScene.setWolModel(mModel);
		}
	}
	
	/**
	 * Builds a WOLModel with one object per parameter map, in list order, then derives the muscle
	 * list. Any exception, including an empty parameter list or a missing "shader" value
	 * (Integer.parseInt throws on null), ends in the error path. The outcome always reaches the UI
	 * through a 500 ms delayed post.
	 */
	public void loadModelResources()
	{
		boolean isError = false;
		try{
			if(mModelsParams.isEmpty())
				throw new IOException("the model files could not be extracted from the data pack");
			mModel = new WOLModel(mModelsParams.size());
			
			for (int i = 0; i < mModelsParams.size(); i++)
			{
				HashMap<String, String> params = mModelsParams.get(i);
				
				TextureManager.getInstance().setContext(mContext);
				
				NSObject nsObjectDictionnary;
			    
				boolean texturePackInAssets = false;
				String texturePackPath;
				
				// An assets texture pack key wins over the file-path key, and its load passes
				// true; the chosen path and where it came from are stored on the object.
				texturePackPath = params.get("texturepacknames_assets_path");
				if(texturePackPath != null)
				{
					TextureManager.getInstance().loadTexturesFromPackWithPath(texturePackPath, true);
					texturePackInAssets = true;
				}
				
				else 
				{
					texturePackPath = params.get("texturepacknamespath");
					if(texturePackPath != null)
						TextureManager.getInstance().loadTexturesFromPackWithPath(texturePackPath, false);
				}
				
				byte[] buffer = null;
				String filePath;
				
				// Model bytes come the same way: the assets key is decrypted with true, otherwise
				// the file path with false. The bytes are then parsed as a binary property list
				// and unarchived into a WOLObject.
				filePath = params.get("assets_filepath");
				if(filePath != null)
				{
					buffer = WOLCrypt.decryptFileForPath(mContext, filePath, true);
				}
				else 
				{
					filePath = params.get("filepath");
					if(filePath != null)
						buffer = WOLCrypt.decryptFileForPath(mContext, filePath, false);
				}
				
				nsObjectDictionnary = BinaryPropertyListParser.parse(buffer);
				
				NSObject object = new WOLUnarchiver().extractObject((NSDictionary)nsObjectDictionnary);
				
				String selectionColorString = params.get("selectionColor");
				String selectionType = params.get("selectionType");
				mModelObject = (WOLObject)object;
				mModelObject.texturePackInAssets = texturePackInAssets;
				mModelObject.texturePackPath = texturePackPath;
				mModelObject.shaderType = Integer.parseInt(params.get("shader"));
				mModelObject.setSelectionColor(selectionColorString);
				mModelObject.setSelectedType(selectionType);
				
				mModel.objects[i] = mModelObject;
			}
			
			mRenderScene.setWolModel(mModel);
			
			// Collects the muscle names to publish. A group whose cleaned name matches, ignoring
			// case, no primary or secondary muscle of any exercise is added to the ignored list.
			// Names on the ignored list are left out, and the rest are trimmed and stored in
			// DataHelper.
			ArrayList<String> muscles = new ArrayList<String>();
			
			for(int i=0; i < mModel.objects.length; i++)
			{
				WOLObject object = mModel.objects[i];
				
				for(int j=0; j < object.getGroups().count();j++)
				{
					WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(j);
					
					System.out.println(group.name);
					
					// Set once per group and never reset inside the exercise loop, so one matching
					// exercise anywhere is enough; each break leaves only the inner muscle loop.
					boolean found = false;
					
					for(Exercise e : DataHelper.getInstance().getAllExercises())
					{
						for(String m: e.getPrimaryMuscles())
						{
							if(Utils.clearMuscleName(group.name).equalsIgnoreCase(m))
							{
								found = true;
								break;
							}
						}
						
						if(!found)
							for(String m: e.getSecondaryMuscles())
							{
								if(Utils.clearMuscleName(group.name).equalsIgnoreCase(m))
								{
									found = true;
									break;
								}
							}
					}	
					
					if(!found)
						DataHelper.getInstance().addIgnoredMuscle(group.name);
					
					boolean ignored = false;
					
					for(String m : DataHelper.getInstance().getIgnoredMuscles())
					{
						if(m.equalsIgnoreCase(group.name))
						{
							ignored = true;
							break;
						}
					}
					
					if(!ignored)
						muscles.add(group.name.trim());
				}
			}
			
			DataHelper.getInstance().setMuscles(muscles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.v("iMuscle 2", "loadModelResources " + e.toString());
			
			isError = true;
		}
		
		final boolean er = isError;
		
		// Runs on mHandler. Either way the progress bar is hidden and the listener is told, so a
		// listener sees onModelLoaded on failure too and must check the outcome itself. On error
		// the home and level buttons are disabled and a dialog with a do-nothing OK button is
		// shown.
		Runnable r = new Runnable() {
			public void run() 
			{
				if(er)
				{
					mModelLoaded = false;
					
					mHomeButton.setEnabled(false);
					mLevelPlusButton.setEnabled(false);
					mLevelMinusButton.setEnabled(false);
					
					ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
					builder.setTitle(mContext.getString(R.string.error));
					builder.setMessage(mContext.getString(R.string.model_loading_error));
					builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.show();
				}
				else
				{
					mModelLoaded = true;
					mRenderScene.backToFrontalPosition();
				}
				
				mProgressBar.setVisibility(INVISIBLE);
								
				if(mListener != null)
					mListener.onModelLoaded();
			}
		};
		
		mHandler.postDelayed(r, 500);
	}
	
	/**
	 * Applies one step of peeling. level is the new level and shown tells the direction. Hiding to
	 * level 1 or showing back to 0 uses the level-1 list; hiding to 2 or showing back to 1 uses
	 * the level-2 list. Any other combination leaves the list empty. The buttons are then enabled
	 * or dimmed for the new level.
	 */
	private void toggleLevel(int level, boolean shown)
	{
		ArrayList<String> toggleMusles = new ArrayList<String>();
		
		if((shown && (level == 1)) || (!shown && (level == 0)))
			toggleMusles = DataHelper.getInstance().getRemoveMusclesLevel1();
		
		if((shown && (level == 2)) || (!shown && (level == 1)))
			toggleMusles = DataHelper.getInstance().getRemoveMusclesLevel2();
		
		if(shown)
		{
			mRenderScene.hideGroups(toggleMusles);
			hidePopup();
		}
		else
		{
			mRenderScene.showGroups(toggleMusles);
			hidePopup();
		}
		
		// A selected muscle in the toggled list loses its selection and popup; hidePopup has
		// usually run already, so this mainly clears the scene's selection.
		if(toggleMusles.contains(mSelectedMuscle))
		{
			mRenderScene.clearSelection();
			hidePopup();
		}
		
		if(level > 0)
		{
			mLevelPlusButton.setEnabled(true);
			mLevelPlusButton.getDrawable().clearColorFilter();
		}
		else
		{
			mLevelPlusButton.setEnabled(false);
			mLevelPlusButton.getDrawable().setColorFilter(new LightingColorFilter(0x6D6D6D, 0x00) );
		}
	
		if(level < 2)
		{
			mLevelMinusButton.setEnabled(true);
			mLevelMinusButton.getDrawable().clearColorFilter();
		}
		else
		{
			mLevelMinusButton.setEnabled(false);
			mLevelMinusButton.getDrawable().setColorFilter(new LightingColorFilter(0x6D6D6D, 0x00) );
		}
	}
	
	// Peels the model to the layer on which the given muscle is visible.
	public void toggleMusclelLevel(String muscle)
	{
		// The level-2 list decides level 1 and the level-3 list decides level 2; a muscle in
		// neither sends the model back to level 0. Each move goes through toggleLevel one step at
		// a time so every intermediate list is applied.
		boolean inLevel2 = false;
		boolean inLevel3 = false;
		
		for(String m : DataHelper.getInstance().getRemoveMusclesLevel2())
		{
			if(m.equalsIgnoreCase(muscle))
			{
				inLevel2 = true;
				break;
			}
		}
		
		for(String m : DataHelper.getInstance().getRemoveMusclesLevel3())
		{
			if(m.equalsIgnoreCase(muscle))
			{
				inLevel3 = true;
				break;
			}
		}
		
		// Moves at most one step toward level 1 here: from 0 it goes up, from 2 it goes down, and
		// at 1 neither branch runs.
		if(inLevel2)
		{
			if(mCurrentLevel == 0)
			{
				mCurrentLevel++;
				
				toggleLevel(mCurrentLevel, true);
			}
			
			if(mCurrentLevel == 2)
			{
				mCurrentLevel--;
				
				toggleLevel(mCurrentLevel, false);
			}
		}
		else
		{
			if(inLevel3)
			{
				while(mCurrentLevel < 2)
				{
					mCurrentLevel++;
					toggleLevel(mCurrentLevel, true);
				}
			}
			else
			{
				while(mCurrentLevel > 0)
				{
					mCurrentLevel--;
					toggleLevel(mCurrentLevel, false);
				}
			}
		}
	}
	
	/**
	 * Unlike toggleLevel, this only flips the enabled state and leaves the dimming filters alone;
	 * the level bounds still apply when enabling.
	 */
	private void setButtonsEnable(boolean enable)
	{
		mHomeButton.setEnabled(enable);
		mLevelPlusButton.setEnabled(enable && mCurrentLevel > 0);
		mLevelMinusButton.setEnabled(enable && mCurrentLevel < 2);
	}
	
	public void setModelFragmentListener(ModelFragmentListener listener)
	{
		mListener = listener;
	}
	
	public void setModelFragmentOnCloseListener(ModelFragmentOnCloseListener listener)
	{
		mCloseListener = listener;
	}
	
	// Prefers RGBA8888 with a 24-bit depth buffer, then with a 16-bit one, else the default chooser.
    private void setOpenGLESConfig() 
    {
    	// Initializes the default EGL display and reads at most 100 configs, stopping at the first
    	// empty slot. An exact 8/8/8/8/24 match is used at once. Failing that, an 8/8/8/8/16 one
    	// seen anywhere is used, else the default chooser with a depth buffer. Both explicit
    	// choices ask for no stencil buffer.
    	EGL10 egl = (EGL10)EGLContext.getEGL();
    	EGLDisplay disp = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int version[] = new int[2];
         egl.eglInitialize(disp, version);

         EGLConfig[] configs= new EGLConfig[100];
         int count[] = new int[100];
         egl.eglGetConfigs(disp, configs, 100, count);
         
         int res[] = new int[1];
         
         int desireConfig[] = {8, 8, 8, 8, 24};
         int recommededConfig[] = {8, 8, 8, 8, 16};
         int compareConfig[] = new int[5];
         
         boolean recomendedConfigFind = false;
                  
         for(int i=0; i < 100; i++)
         {
        	 if(configs[i] == null)
        		 break;
        	 
         	egl.eglGetConfigAttrib(disp, configs[i], EGL10.EGL_RED_SIZE, res);
         	compareConfig[0] = res[0];
         	egl.eglGetConfigAttrib(disp, configs[i], EGL10.EGL_GREEN_SIZE, res);
         	compareConfig[1] = res[0];
         	egl.eglGetConfigAttrib(disp, configs[i], EGL10.EGL_BLUE_SIZE, res);
         	compareConfig[2] = res[0];
         	egl.eglGetConfigAttrib(disp, configs[i], EGL10.EGL_ALPHA_SIZE, res);
         	compareConfig[3] = res[0];
         	egl.eglGetConfigAttrib(disp, configs[i], EGL10.EGL_DEPTH_SIZE, res);
         	compareConfig[4] = res[0];
         	
         	Log.v("wolengine", "" + compareConfig[0] + " " + compareConfig[1] + " " + compareConfig[2] + " " +compareConfig[3] + " " + compareConfig[4] + " ");
         	
         	if(compareConfig[0] == desireConfig[0] && compareConfig[1] == desireConfig[1] && compareConfig[2] == desireConfig[2]
         			&& compareConfig[3] == desireConfig[3] && compareConfig[4] == desireConfig[4])
         	{
         		Log.v("wolengine", "best gl config setuped"); 
         		
         		mGLSurfaceView.setEGLConfigChooser(compareConfig[0], compareConfig[1], compareConfig[2], compareConfig[3], compareConfig[4], 0);
         		return;
         	}
         	else if (compareConfig[0] == recommededConfig[0] && compareConfig[1] == recommededConfig[1] && compareConfig[2] == recommededConfig[2]
         			&& compareConfig[3] == recommededConfig[3] && compareConfig[4] == recommededConfig[4])
         	{
         		recomendedConfigFind = true;
         	}
         }
         
         if(recomendedConfigFind)
         {
        	 Log.v("wolengine", "recommended gl config setuped");
        	 
        	 mGLSurfaceView.setEGLConfigChooser(recommededConfig[0], recommededConfig[1], recommededConfig[2], recommededConfig[3], recommededConfig[4], 0);
         }
         else
         {
        	 Log.v("wolengine", "default egl config setuped");
        	 
        	 mGLSurfaceView.setEGLConfigChooser(true);
         }
    }
    
    
    /**
     * Copies the model and texture files out of the main expansion archive and builds the
     * parameter maps in the background. onPostExecute then creates the GL surface, whose creation
     * leads to loadModelResources.
     */
    public class DataLoader extends AsyncTask<Void, Void, Void>
    {
    	private Context context;
    	
    	public DataLoader(Context context)
    	{
    		this.context = context;
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		
    	}
    	
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			// Replaced on each run. The maps are added only after every copy succeeds, so an
			// IOException during copying leaves the list empty, and loadModelResources then fails.
			mModelsParams = new ArrayList<HashMap<String,String>>();
        	
	        String fileName = "";
	        String texName = "";
	        
	        String dataFolderPath = Utils.getContentPath(mContext) + "/3d4m/";
	        String texFolderPath = Utils.getContentPath(mContext) + "/tex/";
	        
	        try {
	            // Opens the main expansion file for this app's version code; 0 is passed for the
	            // patch version.
	            final ZipResourceFile expansionFile1 = APKExpansionSupport.getAPKExpansionZipFile(mContext, Utils.getVersionCode(mContext), 0);

	            int i;
	            
	            File path = new File(dataFolderPath);
	            if(!path.exists())
	            	path.mkdirs();
	            
	            path = new File(texFolderPath);
	            if(!path.exists())
	            	path.mkdirs();
	            
	            InputStream is;
	            byte[] buffer = new byte[1024];
	            int count;
	            FileOutputStream fos;
	            
	            File f;
	            
	            // i from 1 to 4 copies data01.3d4m to data04.3d4m from the archive's 3d4m folder
	            // into the content folder. Each run overwrites the earlier copies through the
	            // shared 1 KB buffer.
	            for(i=1; i < 5; i++)
	            {
	            	fileName = String.format(Locale.ENGLISH, "data0%d.3d4m", i);
	            	
	            	f = new File(dataFolderPath, fileName);  
	            	
	            	fos = new FileOutputStream(f);
	            	
	            	is = expansionFile1.getInputStream("3d4m/" + fileName);
	            	
            		// The finally block closes both streams whether or not the copy succeeds.
            		try {
            			while((count = is.read(buffer)) != -1)
            		    {
            				fos.write(buffer, 0, count);
            		    }
            		} finally {
            			fos.close();
            			is.close();
            		}
	            }
	            
	            // i from 1 to 2 copies the two texture packs, data1.0 and data2.0, from the
	            // archive's tex folder.
	            for(i=1; i < 3; i++)
	            {
	            	texName = String.format(Locale.ENGLISH, "data%d.0", i);
	            	
	            	f = new File(texFolderPath, texName);  
	            	
            		is = expansionFile1.getInputStream("tex/" + texName);
            		
            		fos = new FileOutputStream(f);
	            	
            		try {
            			while((count = is.read(buffer)) != -1)
            		    {
            				fos.write(buffer, 0, count);
            		    }
            		} finally {
            			fos.close();
            			is.close();
            		}
	            }
	            
	          //WITH TEXTURE 
	            
	            HashMap<String, String> params = new HashMap<String, String>();
	            
	            // The first two objects get their own texture pack; only the second gets a
	            // selection colour and selection type. All four use shader 1, and their order here
	            // sets their index in mModel.objects.
	            params.put("filepath", dataFolderPath + "data01.3d4m");
	            params.put("texturepacknamespath", texFolderPath + "data1.0");
	            
	        	params.put("shader", Integer.toString(1));
	            
	            mModelsParams.add(params);
	            
	        	params = new HashMap<String, String>();
	        	
	            params.put("filepath", dataFolderPath + "data02.3d4m");
	            params.put("texturepacknamespath", texFolderPath + "data2.0");
	            
	            params.put("shader", Integer.toString(1));
	            params.put("selectionColor", "{0.323f, 0.332f, 0.037f, 1.0f}");
	            params.put("selectionType", "1");
	            
	            mModelsParams.add(params);
	            
	            
	          //WITHOUT TEXTURE
	            
	            params = new HashMap<String, String>();
	            
	            // The last two objects have no texture pack key, so loadModelResources loads no
	            // pack for them and stores a null pack path.
	            params.put("filepath", dataFolderPath + "data03.3d4m");
	            
	            params.put("shader", Integer.toString(1));
	            
	            mModelsParams.add(params);
	            
	            
	            params = new HashMap<String, String>();
	            
	            params.put("filepath", dataFolderPath + "data04.3d4m");
	            
	            params.put("shader", Integer.toString(1));
	          
	            mModelsParams.add(params);
	            
	            
	            // Hands the app's asset manager to the native texture parser, which can then read
	            // files from the assets.
	            sAssetManager = mContext.getAssets();
	            KTXParserLib.createAssetManager(sAssetManager);
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.v("iMuscle 2","model extract end");
			
			// Runs on the UI thread after the copy, even if it failed; adding the surface to the
			// frame is what eventually triggers surfaceCreated and the model load.
			initSurfaceView();
			
			mModelFrame.addView(mGLSurfaceView);
		}
    }
}
