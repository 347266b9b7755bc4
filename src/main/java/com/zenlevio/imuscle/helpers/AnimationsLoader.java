/*
 * Gives each exercise view a still thumbnail on the calling thread. When animations are enabled,
 * it then loads each exercise's frame animation on a background thread and posts it to the main
 * thread, where it replaces the thumbnail and starts. A generation counter ties each background
 * load to the call that started it, so a newer load or a cancel stops older work and drops its
 * pending results. Started animations are kept so they can be stopped, restarted or forgotten
 * together.
 */
package com.zenlevio.imuscle.helpers;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.zenlevio.imuscle.data.Exercise;
import com.zenlevio.imuscle.views.ExerciseView;

import java.util.ArrayList;

public class AnimationsLoader {
    private Context mContext;
    private Handler mHandler;
    /**
     * Added to only by runnables on the main looper, so the methods that read it should also run
     * on the main thread.
     */
    private ArrayList<AnimationDrawable> mAnimations;
    // raised by every load and cancel: a background load of an older generation drops its result
    private volatile int mGeneration;

    public AnimationsLoader(Context context) {
        this.mContext = context;
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mAnimations = new ArrayList<AnimationDrawable>();
    }

    public void loadAnimations(ArrayList<ExerciseView> views) {
        // Raises the generation first, so any load still running from an earlier call stops.
        cancelLoadingAnimations();

        final int generation = this.mGeneration;
        final ArrayList<ExerciseView> loadables = new ArrayList<ExerciseView>();

        for (ExerciseView view : views) {
            Exercise exercise = view.getExercise();
            if (exercise == null) {
                continue;
            }

            // An existing thumbnail is kept, so a view already showing an animation is not reset
            // to the still image.
            if (view.getThumbnail() == null) {
                view.setThumbnail(thumbnail(exercise));
            }

            if (Utils.ENABLE_ANIMATIONS) {
                loadables.add(view);
            }
        }

        if (loadables.size() == 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final ExerciseView view : loadables) {
                    // Checked before each load, so a cancelled loader stops at the next view
                    // instead of finishing the list.
                    if (generation != AnimationsLoader.this.mGeneration) {
                        return;
                    }

                    final Exercise exercise = view.getExercise();
                    final AnimationDrawable animation = Utils.loadAnimation(AnimationsLoader.this.mContext, exercise);
                    if (animation == null) {
                        continue;
                    }

                    AnimationsLoader.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread: the generation may have changed
                            // while the runnable waited, and a recycled view may now show another
                            // exercise.
                            if (generation != AnimationsLoader.this.mGeneration || view.getExercise() != exercise) {
                                return;
                            }

                            view.setThumbnail(animation);
                            animation.start();
                            AnimationsLoader.this.mAnimations.add(animation);
                        }
                    });
                }
            }
        }).start();
    }

    public void cancelLoadingAnimations() {
        this.mGeneration++;
    }

    public void stopAnimations() {
        for (AnimationDrawable animation : this.mAnimations) {
            animation.stop();
        }
    }

    public void startAnimations() {
        for (AnimationDrawable animation : this.mAnimations) {
            animation.start();
        }
    }

    public void clearAnimations() {
        this.mAnimations.clear();
    }

    private Drawable thumbnail(Exercise exercise) {
        if (exercise.getImage() != null) {
            return exercise.getImage();
        }

        return Utils.loadThumbnail(this.mContext, exercise);
    }
}
