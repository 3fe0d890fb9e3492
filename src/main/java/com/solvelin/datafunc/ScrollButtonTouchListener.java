package com.solvelin.datafunc;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

class ScrollButtonTouchListener implements View.OnTouchListener {

	final ArticleManager manager;
	
	private final WebView webView;
	private final ImageButton scrollTopButton;
	
	ScrollButtonTouchListener(final ArticleManager manager, final WebView webView, final ImageButton scrollTopButton)
    {
		this.manager = manager;
        this.webView = webView;
        this.scrollTopButton = scrollTopButton;
     }
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Down, up and move each schedule a button check 500 ms later.
		// Returning false leaves the touch to the web view.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        	webView.postDelayed(new ScrollButtonUpdater(this, webView, scrollTopButton), 500L);
            break;
        }
        return false;
	}

}
