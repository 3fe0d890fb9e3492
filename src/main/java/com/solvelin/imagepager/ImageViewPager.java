/*
 * Extends ViewPager so that page swipes can be withheld while the front page's image is zoomed in.
 * The front page's ZoomImageView is set from outside through setZoomImageView, and it must be
 * updated when the page changes.
 */
package com.solvelin.imagepager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that knows the front page's ZoomImageView: while that image is zoomed in, drags are
 * left to the image, so they pan it instead of turning the page.
 */
public class ImageViewPager extends ViewPager {
    private ZoomImageView zoomImageView;

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The zoom view of the page in front; may be null. */
    public void setZoomImageView(ZoomImageView zoomImageView) {
        this.zoomImageView = zoomImageView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets the event reach the child view, so the pager does not take over the
        // drag.
        if (zoomImageView != null && zoomImageView.isZoomedIn()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
