/*
 * Waits in the background until one article's summary appears in the owner's title store, starting
 * a fetch thread for each page it may be on, then binds the summary on the UI thread. Fetch
 * threads are shared through owner.pageCache, and the views are only touched while the layout is
 * still paired with this task.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.feed.ArticleSummary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class ImageLoadTask extends AsyncTask<Integer, Void, ArticleSummary> {

	final TitleListManager owner;
	
	/**
	 * Held weakly so a pending task does not keep its views alive; get() may return null.
	 */
	private final WeakReference imageRef;
	private final WeakReference layoutRef;
    
	
	private int requestType;
	private int startAttempt;
	private String keyword;
	private String articleId;
	
	ImageLoadTask(TitleListManager owner, int requestType, String keyword, String articleId, FrameLayout layout, ImageView image) {
		this.owner = owner;
		this.requestType = requestType;
		this.keyword = keyword;
		this.articleId = articleId;
		this.layoutRef = new WeakReference(layout);
		this.imageRef = new WeakReference(image);
    }
	
	/**
	 * Returns the layout only while TitleListManager.getTaskFromLayout still gives back this task
	 * for it, otherwise null.
	 */
	private FrameLayout currentLayout() {
		FrameLayout layout = (FrameLayout)this.layoutRef.get();
		ImageLoadTask bitmapDownloaderTask = TitleListManager.getTaskFromLayout(layout);
		if (this != bitmapDownloaderTask) layout = null;
		return layout;
	}
	
	/**
	 * The pageCache lock makes the check and the put one step, so across all tasks one fetch
	 * thread is started per page key.
	 */
	private void startLoadTask(int requestType, String keyword, int page) {
    	synchronized (owner.pageCache) {
    		if (!owner.pageCache.containsKey("" + page)) {
	    		ArticleFetchThread freader = new ArticleFetchThread(owner, requestType, keyword, page);
	    		owner.pageCache.put("" + page, freader);
	    		
	    		freader.start();
	    	}
    	}
    }
	
	protected ArticleSummary doInBackground(Integer... _params) {
	   
		ArticleSummary _result = null;
		
		int page = startAttempt = _params[0].intValue();
		
		// Thread CPU time, not wall time, so the 10000 ms window counts only time this thread
		// spends running.
		long before = SystemClock.currentThreadTimeMillis();
		int waitCount = 0;
		int threadIteration = 0;
		
		// Stops when the summary is found, the task is cancelled, owner.keyword no longer matches
		// this task's keyword, or two rounds of pages are used up.
		while (_result == null && this.isCancelled() == false && this.keyword.equals(owner.keyword) && threadIteration < 2) {
			if (owner.pageStore.isCached(articleId) != true) {
				if (waitCount < 1) {
					startLoadTask(this.requestType, this.keyword, page);
					waitCount++;
				}
				
				long after = SystemClock.currentThreadTimeMillis();
				// Starting at page 5, pages 5, 6 and 7 are tried, then 5 again with
				// threadIteration 1, then 6 and 7; the next wrap makes it 2 and the loop returns
				// null. Pages in the second round already sit in pageCache, so no new fetch
				// starts.
				if (after - before > 10000) {
					// move on to the next page, wrapping back after three pages
					page++;
					if ((page - startAttempt) >= 3) {
						page = startAttempt;
						threadIteration++;
					}
					before = after;
					waitCount = 0;
				}
			} else {
				_result = owner.pageStore.getTitle(articleId);
				owner.pageStore.saveTitle(_result);
			}
		}
		return _result;
     }

	/**
	 * Binds only for this task's article while the layout is still paired with this task, then
	 * drops the pending entry from owner.pageTasks and writes the summary again on an
	 * ArticleSaveThread.
	 */
	protected void onPostExecute(ArticleSummary artSummary) {
		if (artSummary != null && artSummary.getId().equals(articleId)) {
			FrameLayout layout = currentLayout();
			if (layout != null) {
				owner.imageLoader.loadImage(artSummary.getThumbUrl(), (ImageView) this.imageRef.get());
				owner.bindTitleView(layout, artSummary);
				owner.pageTasks.remove(artSummary.getId());
				ArrayList arts = new ArrayList();
				arts.add(artSummary);
				new ArticleSaveThread(owner, arts).start();
			}
		}
    }
	
}
