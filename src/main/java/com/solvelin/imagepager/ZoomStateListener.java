/*
 * Callbacks that a ZoomImageView sends when it finishes loading, changes its tag or changes its
 * zoom.
 */
package com.solvelin.imagepager;

/**
 * Hears what a ZoomImageView shows: a loaded image, a new String tag, a zoom in or out.
 */
public interface ZoomStateListener {
    public void onImageLoaded(boolean loaded);

    public void onTagChanged(String tag);

    public void onZoomStateChanged(boolean zoomIn);
}
