/*
 * Loads one article in the background for a frame layout, reading it from the manager's store when
 * cached or else downloading it into a cache file and parsing it. The layout is held weakly, and
 * the result is shown only if the layout is still alive and still maps to this task.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.solvelin.feed.Article;
import com.solvelin.util.ServerConfig;
import com.solvelin.image.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ArticleFetchTask extends AsyncTask<String, Void, Article> {
	
	final ArticleManager manager;
	
	private int errorCode = 0;
	
	private String articleId;
	
	private WeakReference layoutRef;

	public ArticleFetchTask(final ArticleManager manager, final FrameLayout layout)
    {
		this.manager = manager;
        layoutRef = new WeakReference(layout);
     }
	
	private FrameLayout getLayout(){
		FrameLayout fLayout = (FrameLayout) layoutRef.get();
		if(this != ArticleManager.getFetchTask(fLayout))
			fLayout = null;
		return fLayout;
	}
	
	@Override
	protected Article doInBackground(String... params) {
		String id = params[0];
		articleId = id;
		Article article = null;

		// errorCode stays 0 on success, becomes 1 with no network and 2 when the file or the parse
		// yields nothing; showArticle gets it along with a possibly null article.
		if (manager.store.isCached(id)) {
			article = manager.store.getArticle(id);
		} else {
			if (NetworkUtils.isNetworkAvailable(manager.context)) {
				String url = ServerConfig.getUrl() + "/content/article/" + id
						+ "?lang=" + manager.language;
				File file = manager.getCacheFile(id, url);
				if (file != null) {
					article = manager.parseArticle(file);
					if (article != null) {
						manager.store.cacheArticle(article);
					} else
						errorCode = 2;
				} else
					errorCode = 2;
			} else
				errorCode = 1;
		}
		
		return article;
	}
	
	@Override
	protected void onPostExecute(Article article) {
		
        FrameLayout layout = getLayout();
        if(layout != null)
        {
        	manager.loadingTasks.remove(articleId);
        	manager.showArticle(errorCode, article, layout);
        }
    }

}
