/*
 * Shows an exercise's picture or its demonstration video inside a fixed frame. setExercise picks
 * the mode: user exercises get a still image, and the others wait for playVideo. playVideo resets
 * the two MediaPlayers and starts MoveExtractor, which copies the clips out of the APK expansion
 * zip into temp files on a background thread. Its onPostExecute then wires the players: either one
 * clip repeated with a one-second pause, or, for home exercises that have a begin clip, a begin
 * clip that hands over to the loop player. onLayout letterboxes the SurfaceView to the video size,
 * and stopVideo tears everything down.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExerciseVideoView extends FrameLayout
{
	private FrameLayout	mMainFrame;
	private SurfaceView	mVideoView;
	private SurfaceHolder	mHolder;
	/**
	 * mPlayer plays the single clip or the begin clip, and mPlayerLoop plays the loop clip that
	 * follows a begin clip. mPausedPlayer remembers which one pauseVideo last paused so
	 * resumeVideo can restart it.
	 */
	private MediaPlayer	mPlayer, mPlayerLoop, mPausedPlayer;
	private MoveExtractor	mMoveExtractor;
	private ProgressBar	mVideoProgress;
	/**
	 * Set once onLayout has sized the surface for a non-empty video; after that, layout passes
	 * that leave the view's bounds unchanged are skipped.
	 */
	private boolean			isVideoLoaded;
	private ImageView		mImageView;
	public boolean			isFullScreen;
	private Exercise		mExercise;
	private Context			mContext;
	
	public ExerciseVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		isFullScreen = false;
		isVideoLoaded = false;
		
		// Skipped in the layout editor, so nothing is inflated and no players are created there;
		// the other methods assume the fields set in this block are non-null.
		if (!this.isInEditMode())
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.exercise_video, this);
			
			mMainFrame = (FrameLayout) v.findViewById(R.id.main_frame);
			mImageView = (ImageView) v.findViewById(R.id.image);
			mVideoView = (SurfaceView) v.findViewById(R.id.video);
			mVideoProgress = (ProgressBar) v.findViewById(R.id.video_progress);
			
			mImageView.setVisibility(View.INVISIBLE);
			mVideoProgress.setVisibility(View.INVISIBLE);
			
			// Both players are created once and reused for every exercise; playVideo and stopVideo
			// reset them rather than releasing them.
			mPlayer = new MediaPlayer();
			mPlayerLoop = new MediaPlayer();
			
			mHolder = mVideoView.getHolder();

			mHolder.addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					Log.v("iMuscle 2", "surfaceCreated");
					// Only mPlayer is bound to the surface here; mPlayerLoop binds itself in its
					// onPrepared.
					mPlayer.setDisplay(mHolder);
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder)
				{
				}
			});
		}
	}

	public void setExercise(Exercise exercise)
	{
		mExercise = exercise;
		
		// User exercises have no video, so their PNG is loaded from the pictures folder by image
		// name, with a placeholder drawable when the file is missing.
		if (mExercise.isUser)
		{
			File f = new File(Utils.getPicturesPath(), mExercise.imageName + ".png");
			
			if (f.exists() && f.isFile())
			{
				Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
				mImageView.setImageBitmap(b);
			}
			else
			{
				mImageView.setImageResource(R.drawable.exercise_edit_image);
			}

			mImageView.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Both stay hidden; the surface becomes visible only once MoveExtractor's clips are
			// ready.
			mImageView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);
		}
	}

	public void playVideo()
	{
		// setExercise must have been called first, since mExercise is dereferenced; user exercises
		// were already shown as an image, so there is nothing to play.
		if (mExercise.isUser)
		{
			return;
		}
		
		// Reset returns both players to the idle state so onPostExecute can give them new data
		// sources.
		mPlayer.reset();
		mPlayerLoop.reset();
		
		// The spinner stays up until onPostExecute or stopVideo hides it.
		mVideoProgress.setVisibility(View.VISIBLE);
		
		mMoveExtractor = new MoveExtractor();
		mMoveExtractor.execute();
	}

	public void stopVideo()
	{
		if (mPlayer != null)
		{
			// Listeners are cleared before stopping so a completion or error callback cannot act
			// on the player during teardown.
			mPlayer.setOnCompletionListener(null);
			mPlayer.setOnErrorListener(null);
	    	if (mPlayer.isPlaying())
	    	{
	    		mPlayer.stop();
	    	}
	    	mPlayer.reset();
		}
		
		if (mPlayerLoop != null)
		{
			mPlayerLoop.setOnCompletionListener(null);
			mPlayerLoop.setOnErrorListener(null);
	    	if (mPlayerLoop.isPlaying())
	    	{
	    		mPlayerLoop.stop();
	    	}
	    	mPlayerLoop.reset();
		}
		
		if (mMoveExtractor != null)
		{
			// cancel(true) makes AsyncTask skip onPostExecute, so a copy that finishes late does
			// not start playback after the stop.
			mMoveExtractor.cancel(true);
			mMoveExtractor = null;
		}
		
		mVideoProgress.setVisibility(View.INVISIBLE);
	}

	public void pauseVideo()
	{
		// If both players are playing, the loop player is the one remembered, because its check
		// runs second.
		if (mPlayer.isPlaying())
		{
			mPlayer.pause();
			mPausedPlayer = mPlayer;
		}
		if (mPlayerLoop.isPlaying())
		{
			mPlayerLoop.pause();
			mPausedPlayer = mPlayerLoop;
		}
	}

	public void resumeVideo()
	{
		// Restarts whichever player pauseVideo last paused, and does nothing if nothing has been
		// paused.
		if (mPausedPlayer != null)
		{
			mPausedPlayer.start();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Once the video has been sized, passes with unchanged bounds keep the current child
		// positions.
		if (!changed && isVideoLoaded)
			return;
		
		super.onLayout(changed, left, top, right, bottom);
		
		int mainWidth = right - left;
		int mainHeight = bottom - top;
		
		// Both sizes are 0 until a clip is prepared, which gives a zero-sized surface;
		// isVideoLoaded then stays false, so the next pass runs in full.
		float videoH = (float)mPlayer.getVideoHeight();
		float videoW = (float)mPlayer.getVideoWidth();
		
		// Scale the video to fit inside the view, keeping its aspect ratio, and center it
		float factor = videoW / (float)mainWidth;
		
		float aspect = factor;
		
		// The width is fitted first, then the height if the result is too tall. Example: a view of
		// 1000x500 and a video of 640x480 give factor 0.64, which would make the height 750 > 500,
		// so aspect becomes 480/500 = 0.96 and the surface is 666x500 at left 166, top 0.
		if (videoH / aspect > (float)mainHeight)
		{
			aspect = videoH / (float)mainHeight;
		}
		
		float vW = videoW / aspect;
		float vH = videoH / aspect;
		
		int vL = (int)((float)(mainWidth -  vW) / 2f);
		int vT = (int)((float)(mainHeight -  vH) / 2f);
		
		Log.v("iMuscle 2", "onLayout aspect " + aspect);
		Log.v("iMuscle 2", "onLayout main w " + mainWidth + " h " + mainHeight);
		Log.v("iMuscle 2", "onLayout video w " + vW + " h " + vH + " left " + vL + " top " + vT);
		
		// The surface gets the centred box, while the frame and the image fill the whole view.
		mVideoView.layout(vL, vT, (int)vW + vL, (int)vH + vT);
		mMainFrame.layout(0, 0, mainWidth, mainHeight);
		mImageView.layout(0, 0, mainWidth, mainHeight);
		
		if (vW > 0 && vH > 0)
		{
			isVideoLoaded = true;
		}
	}

	// Copies the exercise videos from the expansion file into temp files and plays them
	public class MoveExtractor extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Temp copies of the clips. beginFile stays null when there is no begin clip, and
		 * onPostExecute uses that to choose the single-clip setup.
		 */
		private File loopFile;
		private File beginFile;

		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Opens the expansion zip for the app's version code; when none is found, the task
				// returns false.
				ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, Utils.getVersionCode(mContext), 0);
				InputStream inputFile = null;
				InputStream inputLoop = null;
				
				beginFile = null;
				loopFile = null;

				if (expansionFile != null)
				{
					if (mExercise.isHome)
					{
						// Home clips come as a begin and loop pair: image name "squat.png" becomes
						// the entries "videos/squat.mov_begin.mp4" and
						// "videos/squat.mov_loop.mp4".
						String jointName = "videos/" + mExercise.imageName.replace("png", "mov");
						
						inputFile = expansionFile.getInputStream(jointName + "_begin" + ".mp4");
						inputLoop = expansionFile.getInputStream(jointName + "_loop" + ".mp4");
					}
					else
					{
						// Other exercises have a single clip: "squat.png" becomes
						// "videos/squat.mp4".
						String jointName = "videos/" + mExercise.imageName.replace("png", "mp4");
						
						inputLoop = expansionFile.getInputStream(jointName);
					}
					
					// The begin clip is optional; only the presence of the loop stream decides
					// success.
					if (inputFile != null)
					{
						// MediaPlayer is given a file path, so the entry is copied in 1 KB chunks
						// into a temp file, which deleteOnExit removes when the VM exits.
						beginFile = File.createTempFile(mExercise.imageName.replace(".png", "") + "_begin", ".mp4");
						beginFile.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(beginFile);
						byte[] buffer = new byte[1024];
						int b;
			
						while ((b = inputFile.read(buffer)) != -1)
						{
							fos.write(buffer, 0, b);
						}
						
						fos.close();
					}
					
					if (inputLoop != null)
					{
						if (mExercise.isHome)
						{
							loopFile = File.createTempFile(mExercise.imageName.replace(".png", "") + "_loop", ".mp4");
						}
						else
						{
							// Non-home loop files take the exercise number as their name prefix
							// instead of the image name.
							loopFile = File.createTempFile(mExercise.number, ".mp4");
						}
						
						
						loopFile.deleteOnExit();
						FileOutputStream fos = new FileOutputStream(loopFile);
						byte[] buffer = new byte[1024];
						int b;
			
						while ((b = inputLoop.read(buffer)) != -1)
						{
							fos.write(buffer, 0, b);
						}
						
						fos.close();
					}
					else
					{
						// Without a loop clip, onPostExecute only hides the spinner and nothing is
						// shown.
						return false;
					}

					return true;
				}
				else
				{
					return false;
				}
			}
			catch (IOException e)
			{
				// A failed read or write also ends in false, just like a missing clip.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread, and the spinner is hidden whether or not the copy succeeded.
			mVideoProgress.setVisibility(View.INVISIBLE);
			if (result)
			{
				try
				{
					mVideoView.setVisibility(View.VISIBLE);
					
					if (mExercise.isHome)
					{
						// A home exercise without a begin clip is played the same way as a
						// non-home one.
						if (beginFile == null)
						{
							mPlayer.setDataSource(loopFile.getAbsolutePath());
							// Looping is off because repetition is done by hand in onCompletion:
							// rewind, then restart after a one-second pause.
							mPlayer.setLooping(false);
							mPlayer.setScreenOnWhilePlaying(true);
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									mp.seekTo(0);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run()
										{
											mPlayer.start();
										}
									}, 1000);
								}
							});
							// stopVideo tears down both players and the task, and returning true
							// marks the error as handled so the completion listener does not fire
							// afterwards.
							mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp, int what, int extra) 
								{
									stopVideo();
								    return true;
								}
							});
							mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp)
								{
									// requestLayout lets onLayout run again now that the video
									// dimensions are known.
									mPlayer.start();
									mMainFrame.requestLayout();
								}
							});
							mPlayer.prepareAsync();
						}
						else
						{
							mPlayer.setDataSource(beginFile.getAbsolutePath());
							mPlayer.setLooping(false);
							mPlayer.setScreenOnWhilePlaying(true);
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									// When the begin clip ends, mPlayer is reset and the loop
									// player is prepared; the loop player then attaches to the
									// surface and starts in its onPrepared.
									mPlayer.reset();
									mPlayerLoop.prepareAsync();
								}
							});
							mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp, int what, int extra) 
								{
									stopVideo();
								    return true;
								}
							});
							mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp)
								{
									mPlayer.start();
									mMainFrame.requestLayout();
								}
							});
							
							// The loop player is configured now but is prepared only after the
							// begin clip finishes.
							mPlayerLoop.setDataSource(loopFile.getAbsolutePath());
							mPlayerLoop.setLooping(false);
							mPlayerLoop.setScreenOnWhilePlaying(true);
							mPlayerLoop.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									mp.seekTo(0);
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run()
										{
											mPlayerLoop.start();
										}
									}, 1000);
								}
							});
							mPlayerLoop.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp, int what, int extra) 
								{
									stopVideo();
								    return true;
								}
							});
							mPlayerLoop.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp)
								{
									mPlayerLoop.setDisplay(mVideoView.getHolder());
									mPlayerLoop.start();
								}
							});
							mPlayerLoop.setOnInfoListener(new MediaPlayer.OnInfoListener() {
								@Override
								public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
								{
									return false;
								}
							});
							
							// Only the begin player is prepared here; the chain continues from its
							// completion listener.
							mPlayer.prepareAsync();
						}
					}
					else
					{
						mPlayer.setDataSource(loopFile.getAbsolutePath());
						mPlayer.setLooping(false);
						mPlayer.setScreenOnWhilePlaying(true);
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								mp.seekTo(0);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run()
									{
										mPlayer.start();
									}
								}, 1000);
							}
						});
						mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what, int extra) 
							{
								stopVideo();
							    return true;
							}
						});
						mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								mPlayer.start();
								mMainFrame.requestLayout();
							}
						});
						
						mPlayer.prepareAsync();
					}
				}
				catch (IOException e)
				{
					// Data-source errors are only logged, and the surface stays visible without
					// playback.
					e.printStackTrace();
				}
			}
		}
	}
}
