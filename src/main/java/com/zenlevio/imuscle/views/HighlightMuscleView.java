/*
 * Builds and shows a muscle highlight picture cut out of two asset images. setHighlightMuscle
 * blanks the view and starts a worker thread; that thread decodes the same rectangle from a
 * background image and a muscle image under gfx/<side>/, draws the muscle over the background,
 * mirrors the result when flipped is set, and stores it for onDraw. The side folder and the
 * mirroring come from XML attributes read once at construction. A posted invalidate redraws the
 * view when the worker finishes.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zenlevio.imuscle.data.HighlightMuscle;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.IOException;
import java.io.InputStream;

public class HighlightMuscleView extends View {
	private Context mContext;
	private boolean flipped;
	private String side;
		
	private Bitmap mMuscleBitmap;
	private Rect rect;
	
	public HighlightMuscleView(Context context) {
		this(context, null);
	}
	
	public HighlightMuscleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// Both values are fixed at inflation; flipped is false when the layout does not set it.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HighlightMuscleView, 0, 0);
		try {
			side = ta.getString(R.styleable.HighlightMuscleView_side);
			flipped = ta.getBoolean(R.styleable.HighlightMuscleView_flipped, false);
		} finally {
			ta.recycle();
		}
	}
	
	public void setHighlightMuscle(final HighlightMuscle muscle, final Rect rect) {
		// The stored rect is compared by identity later, so the worker can tell whether a newer
		// call has replaced its job.
		this.rect = rect;
		mMuscleBitmap = null;
		invalidate();

		// A null muscle or an empty rect leaves the view blank, because the bitmap was cleared
		// just above.
		if (muscle != null && ! rect.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = createImage(muscle, rect);
					// a newer highlight job has started: its picture is the one to show
					if (rect == HighlightMuscleView.this.rect)
						mMuscleBitmap = bitmap;
					
					// invalidate must run on the UI thread, so the worker posts it; this happens
					// even when the result was discarded.
					post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
				}
			}).start();
		}
	}
	
	private Bitmap createImage(HighlightMuscle muscle, Rect rect) {
		// The output has the rect's size. For example, rect (100,50)-(300,250) gives a 200x200
		// bitmap filled from those pixels of each source image.
		Bitmap bm = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		
		Bitmap muscleBackgroundBitmap = null, muscleImageBitmap = null;
		try {
			InputStream inputStream = mContext.getAssets().open("gfx/" + side + "/" + muscle.getBackgroundName());
			BitmapFactory.Options options = new BitmapFactory.Options();
	        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
			muscleBackgroundBitmap = decoder.decodeRegion(rect, options);
			decoder.recycle();
			inputStream.close();
		} catch (IOException e) {
			Log.e("", "Can't open background image");
		}
		// A layer whose asset fails to open is left out, so the result can be background-only,
		// muscle-only or fully transparent.
		try {
			InputStream inputStream = mContext.getAssets().open("gfx/" + side + "/" + muscle.getImageName());
			BitmapFactory.Options options = new BitmapFactory.Options();
	        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
			muscleImageBitmap = decoder.decodeRegion(rect, options);
			decoder.recycle();
			inputStream.close();
		} catch (IOException e) {
			Log.e("", "Can't open muscle image");
		}

		Canvas c = new Canvas(bm);
		// Background is drawn first so the muscle layer sits on top; both regions share the
		// origin, so they line up.
		if (muscleBackgroundBitmap != null) {
			c.drawBitmap(muscleBackgroundBitmap, 0, 0, null);
		}
		if (muscleImageBitmap != null) {
			c.drawBitmap(muscleImageBitmap, 0, 0, null);
		}		
				
		if (flipped) {
			bm = flip(bm, rect);
			return bm;
		} 
		else {
			return bm;
		}
	}

	private Bitmap flip(Bitmap b, Rect rect) {
		Matrix m = new Matrix();
		// Scaling x by -1 mirrors left to right; createBitmap applies the matrix and returns a new
		// bitmap of the same size.
		m.preScale(-1, 1);
		
		return Bitmap.createBitmap(b, 0, 0, rect.width(), rect.height(), m, false);	
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMuscleBitmap != null) {
			// The whole stored bitmap is stretched onto the clip bounds, so it scales to the
			// view's visible area.
			canvas.drawBitmap(mMuscleBitmap, new Rect(0, 0, rect.width(), rect.height()), canvas.getClipBounds(), null);
		}		
	}
}
