package com.solvelin.datafunc;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

class ScrollButtonUpdater implements Runnable {

	final ScrollButtonTouchListener listener;
	
	private final WebView webView;
	private final ImageButton scrollTopButton;
	
	ScrollButtonUpdater(final ScrollButtonTouchListener listener, final WebView webView, final ImageButton scrollTopButton)
    {
		this.listener = listener;
        this.webView = webView;
        this.scrollTopButton = scrollTopButton;
     }
	
	/**
	 * Example: content height 2000 at scale 1 puts the threshold at 1000. Exactly at the
	 * threshold the visibility is left unchanged.
	 */
	@Override
	public void run() {
		// show the button once the view is scrolled past half of its content
		// The content height is in CSS pixels; the scale turns it into the scroll's pixels.
		int position1 = (int) (0.5F * (float)webView.getContentHeight() * webView.getScale());
		if(webView.getScrollY() > position1)
		{
			scrollTopButton.setVisibility(View.VISIBLE);
		}
		else if(webView.getScrollY() < position1)
		{
			scrollTopButton.setVisibility(View.INVISIBLE);
		}
	}

}
