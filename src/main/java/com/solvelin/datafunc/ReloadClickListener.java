/*
 * Holds an article id and its target layout so that a tapped view can restart that article's load
 * through the manager.
 */
package com.solvelin.datafunc;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Reloads the article into its layout and hides the tapped view.
 */
class ReloadClickListener implements View.OnClickListener {

	final ArticleManager manager;
	
	private final String articleId;
	private final FrameLayout layout;
	
	ReloadClickListener(ArticleManager manager, String articleId, FrameLayout layout)
    {
		this.manager = manager;
        this.articleId = articleId;
        this.layout = layout;
     }
	
	@Override
	public void onClick(View view) {
		manager.loadArticleInto(articleId, layout);
		// INVISIBLE keeps the view's space in the layout, unlike GONE.
		view.setVisibility(View.INVISIBLE);
	}

}
