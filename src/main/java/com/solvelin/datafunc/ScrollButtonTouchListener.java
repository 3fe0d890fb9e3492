package com.solvelin.datafunc;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

class ScrollButtonTouchListener implements View.OnTouchListener {

	final ArticleManager manager;
	
	private final WebView webView;
	private final ImageButton scrollTopButton;
	
	ScrollButtonTouchListener(final ArticleManager articlemanager, final WebView webview, final ImageButton imagebutton)
    {
		manager = articlemanager;
        webView = webview;
        scrollTopButton = imagebutton;
     }
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Down, up and move (0, 1, 2 after masking) each schedule a button check 500 ms later.
		// Returning false leaves the touch to the web view.
		switch(event.getAction() & 0xff){
        case 0:
        case 1:
        case 2:
        	webView.postDelayed(new ScrollButtonUpdater(this, webView, scrollTopButton), 500L);
            break;
        }
        return false;
	}

}
