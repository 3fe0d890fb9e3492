/*
 * Callback told when a slide animation starts and ends, with its animating and opened flags.
 */
package com.solvelin.slidecomponent;

public interface OnSlideStateListener {
	   public void onStateChanged(boolean isAnimating,boolean isOpened);
}
