/*
 * Fetches one page of article summaries off the UI thread. Back on the UI thread it caches each
 * title, tells the manager's handler which ids loaded and whether this was the last page, and
 * saves the list in the background. Mode 5 fetches the URL directly as a string, while other modes
 * go through the manager's cache file. The URL also serves as the pending-task key.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.solvelin.feed.ArticleSummary;
import com.solvelin.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ArticleListLoadTask extends AsyncTask<String, Void, ArrayList<ArticleSummary>>{
	
	final ArticleManager manager;
	
	private int loadMode = 0;
	private int pageIndex = 0;
	
	private String listKey;
	
    public ArticleListLoadTask(final ArticleManager manager, int loadMode, int pageIndex)
    {
    	this.manager = manager;	            
    	this.loadMode = loadMode;
    	this.pageIndex = pageIndex;
    }
    
	@Override
	protected ArrayList<ArticleSummary> doInBackground(String... params) {
		// 0: cache key; 1: url
		
		listKey = params[1];
		ArrayList<ArticleSummary> summaries;
		
		if(loadMode != 5)
		{
	        File file = manager.getCacheFile(params[0], params[1]);
	        
	        summaries = manager.dataManager.loadArticles(file);
		} else {
			String content = HttpUtil.fetchString(params[1]);
			summaries = manager.dataManager.parseArticles(content);
		}
		
		return summaries;
	}
	
	@Override
	protected void onPostExecute(ArrayList<ArticleSummary> result) {
		
		// This runs before the empty check, so a failed or empty load still clears its pending
		// entry; such a load sends no message.
		manager.pendingTasks.remove(listKey);
		
		if(result != null && result.size() > 0){
			
			ArrayList<ArticleItem> articleIds = new ArrayList<ArticleItem>();
			
			for (int i = 0; i < result.size(); i++) {
				ArticleSummary as = result.get(i);
				
				String articleId = as.getId();
				manager.dataManager.getPageStore().cacheTitle(articleId, as);
				
				articleIds.add(new ArticleItem(articleId, pageIndex));
			}
			
			Message msg = new Message();
			msg.what = 11;
			msg.arg1 = 0;
			msg.arg2 = pageIndex;
			Bundle bundle = new Bundle();
			boolean isLastPage = false;
			// In mode 2, three or fewer items mark the last page. Otherwise a page shorter than
			// getCurrentPage marks it, e.g. 8 items against 10.
			if(manager.mode == 2)
			{
				if(result.size() <= 3)
					isLastPage = true;
			} else
				if(result.size() < manager.dataManager.getCurrentPage())
					isLastPage = true;
					
			bundle.putBoolean("LoadLastPage", isLastPage);
			bundle.putSerializable("TitleIdList", articleIds);
			msg.setData(bundle);
			manager.handler.sendMessage(msg);
			
	        // save the loaded list on the phone in the background
	        new ArticleSaveThread(Objects.requireNonNull(manager.dataManager), result).start();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
