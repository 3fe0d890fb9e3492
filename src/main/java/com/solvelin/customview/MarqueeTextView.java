/*
 * Reports itself as always focused, so a marquee-ellipsized line keeps scrolling even while
 * another view holds input focus.
 */
package com.solvelin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee (ellipsize="marquee" in the layouts) scrolls without the view holding
 * the focus.
 */
public class MarqueeTextView extends TextView {
	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
