package com.solvelin.imagepager;

/**
 * Set on a ZoomImageView through setOnGetTouchEventListener; declares no callbacks.
 */
public interface TouchEventListener {
}
