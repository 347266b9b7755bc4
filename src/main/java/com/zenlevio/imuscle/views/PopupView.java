/*
 * Shows a floating panel with a pointer arrow inside a host ViewGroup, anchored either to another
 * view's bounds or to a given Rect. showInView and showInRect add this view to the host and
 * register a global-layout listener. Each layout pass then runs updateLayout: the first pass reads
 * the content size, and every pass asks getBestPosition for the panel's top-left, placing the
 * arrow as a side effect, and applies it as margins. The panel and arrow are made visible only on
 * a pass after the one that read the size. A tap outside the content calls dismiss, which
 * unregisters the listener, detaches the view and content, and notifies the listener.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

public class PopupView extends FrameLayout {

	public static final int ARROW_DIRECTION_UP = 1;
	public static final int ARROW_DIRECTION_DOWN = 2;
	public static final int ARROW_DIRECTION_LEFT = 3;
	public static final int ARROW_DIRECTION_RIGHT = 4;
	/**
	 * The direction names where the arrow points. DOWN puts the panel above the anchor, UP below
	 * it, LEFT to its right and RIGHT to its left. ANY matches no branch in getBestPosition, so
	 * the panel starts at 0,0 before clamping and the arrow gets a 0x0 size with no new image.
	 */
	public static final int ARROW_DIRECTION_ANY = 5;
	
	protected Context mContext;

	protected View mPopupView;
	/**
	 * Only used for positioning while mPopupView is null, which is the case after showInRect.
	 */
	protected Rect mPopupRect;
	protected FrameLayout mMainFrame;
	protected FrameLayout mPopupFrame;
	protected FrameLayout mContentFrame;
	protected View mContentView;
	protected ImageView mArrowView;
	protected ViewGroup mMainView;
	protected Drawable mArrowUpImage;
	protected Drawable mArrowDownImage;
	protected Drawable mArrowLeftImage;
	protected Drawable mArrowRightImage;
	protected int mArrowDirection;
	/**
	 * Both start as WRAP_CONTENT and are replaced on the first layout pass after a show by the
	 * content view's actual width and height.
	 */
	protected int mContentWidth = LayoutParams.WRAP_CONTENT;
	protected int mContentHeight = LayoutParams.WRAP_CONTENT;
	/**
	 * Reset to false by each show call and set true by the first updateLayout after it, so the
	 * content size is re-read once per showing.
	 */
	protected boolean mMeasured;
	protected View mView;	
	/**
	 * Created once and added to the tree observer on each show, then removed in dismiss, so
	 * updateLayout runs only while the popup is showing.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
	
	/**
	 * True from the show call until the view is removed; with an animated dismiss that is after
	 * the fade ends.
	 */
	public boolean isVisible;
	protected PopupViewListener mListener;
	
	public interface PopupViewListener {
		   public void onShow ();
		   public void onDismiss ();
	}

	public PopupView(Context context) {
		super(context,null);
		
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this view as the root, the inflated children are attached to this FrameLayout and
		// inflate returns the root, so the lookups below search this view's own tree.
		mView = layoutInflater.inflate(R.layout.popup, this);
		
		mMainFrame = (FrameLayout)mView.findViewById(R.id.main_popup_frame);
		mPopupFrame = (FrameLayout)mView.findViewById(R.id.popup_frame);
		mContentFrame = (FrameLayout)mView.findViewById(R.id.content_frame);
		mArrowView = (ImageView)mView.findViewById(R.id.arrow);
		
		// Must come after the mPopupFrame lookup, because setBackgroundDrawable(int) sets the
		// background of the panel frame, not of this full-size overlay.
		setBackgroundDrawable(R.drawable.popup_bordered_background);
		
		mArrowUpImage = getResources().getDrawable(R.drawable.popover_arrow_up);
		mArrowDownImage = getResources().getDrawable(R.drawable.popover_arrow_down);		
		mArrowLeftImage = getResources().getDrawable(R.drawable.popover_arrow_left);
		mArrowRightImage = getResources().getDrawable(R.drawable.popover_arrow_right);
		
		mArrowDirection = ARROW_DIRECTION_ANY;	
		
		isVisible = false;
		
		// Kept hidden until updateLayout has measured the content, so the panel is not drawn at an
		// unpositioned spot.
		mPopupFrame.setVisibility(View.INVISIBLE);
		mArrowView.setVisibility(View.INVISIBLE);
		
		// consume clicks on the content so they don't dismiss the popup
		mContentFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// This view covers the host, so a tap anywhere outside the content frame dismisses with a
		// fade; taps on the content are taken by the content frame's own listener.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupView.this.dismiss(true);
			}
		});
		
		// Fires on each global layout of this view's tree, so the panel is repositioned whenever
		// the host or the anchor view lays out again.
		onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	PopupView.this.updateLayout();
		    }
		};

	}
	
	/**
	 * Only calls the superclass constructor; the inflation and field setup of the single-argument
	 * constructor are not run on this path.
	 */
	public PopupView(Context context, AttributeSet attr) {
		super(context,attr);
	}
	
	/**
	 * Updates the anchor rect and repositions at once; the new rect has no effect while an anchor
	 * view is set, because updateLayout prefers mPopupView.
	 */
	public void updatePositionForRect(Rect rect)
	{
		this.mPopupRect = rect;
		updateLayout();
	}
	
	protected void updateLayout()
	{
    	if (mMeasured && (mPopupFrame.getVisibility() == View.INVISIBLE))
    	{
			mPopupFrame.setVisibility(View.VISIBLE);
			mArrowView.setVisibility(View.VISIBLE);    		
    	}
    	
    	// on first call to updateLayout() we can extract size info from content view.
    	if (!mMeasured)
    	{
        	mMeasured = true;
        	// Requires setContentView before a show; the content's size as laid out on this pass
        	// becomes the fixed size used for the rest of the showing.
        	mContentWidth = mContentView.getWidth();
        	mContentHeight = mContentView.getHeight();
    	}	    			
    	
    	// On tablets only, the content frame is forced to the captured size with 10dp of margin on
    	// every side, and the panel frame is made 20dp larger in both directions so that margin
    	// fits. If 10dp converts to 20px, a 300x200 content gives a 340x240 panel.
    	if (Utils.isTablet(mContext))
    	{
	    	// adjusts layout with correct pixel size and margin
			FrameLayout.LayoutParams params = new LayoutParams(mContentWidth, mContentHeight);
			params.leftMargin = Utils.convertDpToPixels(mContext,10);
			params.topMargin = Utils.convertDpToPixels(mContext,10);
			params.rightMargin = Utils.convertDpToPixels(mContext,10);
			params.bottomMargin = Utils.convertDpToPixels(mContext,10);
			mContentFrame.setLayoutParams(params);

			LayoutParams params2 = new LayoutParams(mContentWidth + Utils.convertDpToPixels(mContext,20), mContentHeight + Utils.convertDpToPixels(mContext,20));
			// Left and top are set to 0 here and overwritten by updatePosition at the end of this
			// method.
			params2.leftMargin = 0;
			params2.topMargin = 0;
			mPopupFrame.setLayoutParams(params2);
    	}
    	
    	// get best position for view
    	Point point;
    	if (mPopupView != null)
    	{
	    	// The anchor rect is the point Utils.locationOnParent returns for the anchor relative
	    	// to this view, extended by the anchor's current width and height.
	    	Point pointv = Utils.locationOnParent(mPopupView,this);
	    	point = getBestPosition(new Rect(pointv.x, pointv.y, pointv.x + mPopupView.getWidth(), pointv.y + mPopupView.getHeight()));
    	} else
    	{
    		point = getBestPosition(mPopupRect);
    	}
		updatePosition(point);
		// Moves this popup above any sibling added to the host after it.
		mMainView.bringChildToFront(this);		
	}
	
	protected void updatePosition(Point point)
	{
		// Changes the existing panel params in place and sets them again so the new margins are
		// applied on the next layout.
		LayoutParams params = (LayoutParams) mPopupFrame.getLayoutParams();
		params.leftMargin = point.x;
		params.topMargin = point.y; 
		mPopupFrame.setLayoutParams(params);
	}
	
	public void setContentView(View view)
	{
		// Any previous content is removed first, so the frame holds one child at a time.
		mContentView = view;		
		mContentFrame.removeAllViews();
		mContentFrame.addView(view);
	}
	
	/**
	 * A size set here before a show is replaced on the first layout pass by the content view's
	 * laid-out size.
	 */
	public void setContentSize(int w, int h)
	{
		mContentWidth = w;
		mContentHeight = h;
	}
	
	public void setBackgroundDrawable(int id)
	{
		mPopupFrame.setBackground(getResources().getDrawable(id));
	}	
	
	/**
	 * The arrow setters only store the drawable; it is shown on the next getBestPosition call.
	 */
	public void setArrowUpImage(int id)
	{
		mArrowUpImage = this.getResources().getDrawable(id);
	}
	
	public void setArrowDownImage(int id)
	{
		mArrowDownImage = this.getResources().getDrawable(id);
	}
	
	public void setArrowLeftImage(int id)
	{
		mArrowLeftImage = getResources().getDrawable(id);
	}
	
	public void setArrowRightImage(int id)
	{
		mArrowRightImage = getResources().getDrawable(id);
	}
	
	public void showInView(ViewGroup mainView, View popupView, int direction)
	{
		showInView(mainView, popupView, direction, false);
	}
	
	/**
	 * The listener is registered before the view is added, so the layout pass caused by addView
	 * already runs updateLayout. Without animation onShow fires at once, before that layout pass;
	 * with it, onShow fires when the 400ms fade-in ends.
	 */
	public void showInView(ViewGroup mainView, final View popupView, int direction, boolean animated)
	{
		Log.v("iMuscle 2","PopupView showInView");
		mMeasured = false;		
		isVisible = true;
		
		this.mPopupView = popupView;
		this.mMainView = mainView;
		this.mArrowDirection = direction;
							
		getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

		mMainView.addView(this);
		mMainView.requestLayout();
		
		if (animated)
		{
			// fade in animation
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (PopupView.this.mListener != null)
						PopupView.this.mListener.onShow();			
				}
			});
			startAnimation(anim);		
		} else
		{
			if (PopupView.this.mListener != null)
				PopupView.this.mListener.onShow();	
		}
	}

	/**
	 * Same steps as showInView, but mPopupView is cleared so updateLayout positions against the
	 * given rect, which is in this view's coordinates, the same space as the panel's margins.
	 */
	public void showInRect(ViewGroup mainView, Rect rect, int direction, boolean animated)
	{
		mMeasured = false;
		isVisible = true;
		
		this.mPopupView = null;
		this.mPopupRect = rect;
		this.mMainView = mainView;
		this.mArrowDirection = direction;
					
		getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

		mMainView.addView(this);
		mMainView.requestLayout();
		
		if (animated)
		{
			// fade in animation
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (PopupView.this.mListener != null)
						PopupView.this.mListener.onShow();			
				}
			});
			startAnimation(anim);		
		} else
		{
			if (PopupView.this.mListener != null)
				PopupView.this.mListener.onShow();	
		}
	}
	
	public void dismiss(boolean animated)
	{
		// Removed first so layout passes caused by the removal do not reposition the panel.
		getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		if (animated)
		{
			// fade out animation
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(400);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal waits for the fade-out to end so it is visible; the content view is
					// also taken out of the content frame so it no longer has this frame as
					// parent.
					PopupView.this.mMainView.removeView(PopupView.this);
					PopupView.this.mContentFrame.removeView(PopupView.this.mContentView);					
					PopupView.this.isVisible = false;
				}
			});
			startAnimation(anim);		
		} else
		{
			this.mMainView.removeView(this);
			this.mContentFrame.removeView(this.mContentView);		
			isVisible = false;
		}		
		
		// Called right away in both cases, so with animation onDismiss arrives before the fade
		// ends and before the view is removed.
		if (PopupView.this.mListener != null)
			PopupView.this.mListener.onDismiss();			
	}
	
	/**
	 * Returns the panel's top-left in this view's coordinates in three steps: place the panel
	 * against the anchor side given by the direction, clamp it inside the host, then shift it away
	 * from the anchor by the arrow's size. It also sets the arrow's image and layout as a side
	 * effect.
	 */
	protected Point getBestPosition(Rect pointRect) 
	{
		// get start position relative to the rect for the arrow direction
    	int x = 0;
    	int y = 0;
    	if (this.mArrowDirection == ARROW_DIRECTION_DOWN)
    	{
    		// Example for DOWN: anchor (100,300)-(140,340) and a 200x120 panel give x = 120 - 100
    		// = 20 and y = 300 - 120 = 180.
    		x = pointRect.centerX() - mPopupFrame.getWidth() / 2;
    		y = pointRect.top - mPopupFrame.getHeight();
    	}
    	if (this.mArrowDirection == ARROW_DIRECTION_UP)
    	{
    		x = pointRect.centerX() - mPopupFrame.getWidth() / 2;
    		y = pointRect.bottom;
    	}
    	if (this.mArrowDirection == ARROW_DIRECTION_LEFT)
    	{
    		x = pointRect.right;
    		y = pointRect.centerY() - mPopupFrame.getHeight() / 2;
    	}
    	if (this.mArrowDirection == ARROW_DIRECTION_RIGHT)
    	{
    		x = pointRect.left - mPopupFrame.getWidth();
    		y = pointRect.centerY() - mPopupFrame.getHeight() / 2;
    	}
    	
    	// position popup view on the screen
    	if (x + mPopupFrame.getWidth() > mMainView.getWidth()){
    		x = mMainView.getWidth() - mPopupFrame.getWidth(); 
    	}
    	if (x < 0){
        	x = 0;
        }
    	if (y < 0){
        	y = 0;
        }
    	if (y + mPopupFrame.getHeight() > mMainView.getHeight())
    	{
    		y = mMainView.getHeight() - mPopupFrame.getHeight(); 
    	}
    	
    	// and update arrow accordingly
    	int ax = 0, ay = 0, aw = 0, ah = 0;
    	// The arrow is placed at the anchor and is not clamped; the panel moves by the arrow size
    	// after clamping. Continuing the DOWN example with a 20x10 arrow: ax = 120 - 10 = 110, ay
    	// = 300 - 10 = 290, and y becomes 180 - 10 = 170.
    	if (this.mArrowDirection == ARROW_DIRECTION_DOWN)
    	{
    		mArrowView.setImageDrawable(mArrowDownImage);
        	ax = pointRect.centerX() - mArrowDownImage.getIntrinsicWidth() / 2;
        	ay = pointRect.top - mArrowDownImage.getIntrinsicHeight();
        	aw = mArrowDownImage.getIntrinsicWidth();
        	ah = mArrowDownImage.getIntrinsicHeight();        	
        	y -= mArrowDownImage.getIntrinsicHeight();
    	}
    	if (this.mArrowDirection == ARROW_DIRECTION_UP)
    	{
    		mArrowView.setImageDrawable(mArrowUpImage);
        	ax = pointRect.centerX() - mArrowUpImage.getIntrinsicWidth() / 2;
        	// For UP the arrow's top is the clamped panel top, and the panel is then pushed down
        	// below the arrow.
        	ay = y;
        	aw = mArrowUpImage.getIntrinsicWidth();
        	ah = mArrowUpImage.getIntrinsicHeight();        	
        	y += mArrowDownImage.getIntrinsicHeight();
    	}    	
    	if (this.mArrowDirection == ARROW_DIRECTION_LEFT)
    	{
    		mArrowView.setImageDrawable(mArrowLeftImage);
        	ax = pointRect.right;
        	ay = pointRect.centerY() - mArrowLeftImage.getIntrinsicHeight() / 2;
        	aw = mArrowLeftImage.getIntrinsicWidth();
        	ah = mArrowLeftImage.getIntrinsicHeight();        	
        	x += mArrowLeftImage.getIntrinsicWidth();
    	}
    	if (this.mArrowDirection == ARROW_DIRECTION_RIGHT)
    	{
    		mArrowView.setImageDrawable(mArrowRightImage);
        	ax = pointRect.left - mArrowRightImage.getIntrinsicWidth();
        	ay = pointRect.centerY() - mArrowRightImage.getIntrinsicHeight() / 2;
        	aw = mArrowRightImage.getIntrinsicWidth();
        	ah = mArrowRightImage.getIntrinsicHeight();                	
        	x -= mArrowRightImage.getIntrinsicWidth();
    	}    	
    	// The arrow takes the drawable's intrinsic size; for ANY all four values stay 0.
    	updateArrowView(ax,ay,aw,ah);

		return new Point(x,y);
	}
		
	protected void updateArrowView(int ax, int ay, int aw, int ah) 
	{
		// New params each call, with margins relative to this FrameLayout, the same space as the
		// panel's margins.
		LayoutParams params = new LayoutParams(aw, ah);
		params.leftMargin = ax;
		params.topMargin = ay;
		mArrowView.setLayoutParams(params);
		mArrowView.requestLayout();
	}
	
	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void setPopupViewListener(PopupViewListener listener)
	{
		this.mListener = listener;
	}
}
