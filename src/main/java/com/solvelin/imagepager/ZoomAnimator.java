/*
 * Animates a zoom as progress from 0 to 1 over the platform's short animation time, shaped by a
 * decelerating curve. startZoom sets the scales and the start time. Each frame, the caller calls
 * computeZoomOffset and then reads getScaleOffset or getProgress. abortAnimation jumps to the end,
 * and forceFinished only sets the flag.
 */
package com.solvelin.imagepager;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Drives the zoom of a ZoomImageView like a Scroller drives a scroll: startZoom records the scales,
 * and each frame computeZoomOffset advances the progress, which getScaleOffset and getProgress
 * report.
 */
class ZoomAnimator {
    final ZoomImageView view;
    private final int duration;
    private final Interpolator interpolator = new DecelerateInterpolator();
    private long startTime;
    private float fromScale;
    private float toScale;
    private float progress;
    private boolean finished = true;

    ZoomAnimator(ZoomImageView view, Context context) {
        this.view = view;
        // The duration is in milliseconds, read once from config_shortAnimTime.
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void startZoom(float from, float to) {
        fromScale = from;
        toScale = to;
        progress = 0.0f;
        finished = false;
        // The start time uses the animation clock that computeZoomOffset also reads.
        startTime = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Advances the progress; true on every frame of a running zoom, the last one included.
     */
    public boolean computeZoomOffset() {
        if (finished) {
            return false;
        }
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - startTime;
        // When the duration has passed, progress is set to exactly 1, so the final frame reaches
        // toScale without interpolation error.
        if (elapsed >= duration) {
            progress = 1.0f;
            finished = true;
        } else {
            // For example, with a 200 ms duration and 100 ms elapsed, the input is 0.5, and the
            // decelerating curve returns 0.75.
            progress = interpolator.getInterpolation((float) elapsed / duration);
        }
        return true;
    }

    /** The scale change so far, e.g. from 1 to 3 at progress 0.5 gives 1. */
    public float getScaleOffset() {
        return (toScale - fromScale) * progress;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Unlike abortAnimation, this leaves progress where it is. Passing false restarts frame
     * updates from the old start time.
     */
    public void forceFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Progress becomes 1, so getScaleOffset gives the full change from fromScale to toScale.
     */
    public void abortAnimation() {
        progress = 1.0f;
        finished = true;
    }
}
