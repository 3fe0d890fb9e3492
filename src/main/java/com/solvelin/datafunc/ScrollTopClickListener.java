/*
 * Click handler that jumps the web view back to its top and hides the scroll-to-top button.
 */
package com.solvelin.datafunc;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

class ScrollTopClickListener implements View.OnClickListener {

	final ArticleManager manager;
	
	private final WebView webView;
	private final ImageButton scrollTopButton;
	
	ScrollTopClickListener(final ArticleManager manager, final WebView webView, final ImageButton scrollTopButton)
    {
		this.manager = manager;	            
        this.webView = webView;
        this.scrollTopButton = scrollTopButton;
     }
	
	@Override
	public void onClick(View view) {
		webView.scrollTo(0, 0);
		
		// The button is hidden directly here because scrolling from code raises no touch event
		// that would schedule the button check.
		scrollTopButton.setVisibility(View.INVISIBLE);
	}

}
