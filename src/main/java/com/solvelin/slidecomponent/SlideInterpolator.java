/*
 * Eases slide animations out: f(t) = (t-1)^5 + 1 maps 0 to 0 and 1 to 1, moving fast at first and
 * slowing near the end.
 */
package com.solvelin.slidecomponent;

import android.view.animation.Interpolator;

public class SlideInterpolator implements Interpolator {
	final SlideViewGroup owner;

	public SlideInterpolator(SlideViewGroup owner) {
		this.owner = owner;
	}

	@Override
	public float getInterpolation(float input) {
		input -= 1.0f;
		return (float) (Math.pow(input, 5.0) + 1.0);
	}
}
