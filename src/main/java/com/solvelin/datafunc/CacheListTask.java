/*
 * Reads one page of article summaries from an XML file that the host finds by keyword and cache
 * key, then reports back through host.handler. doInBackground passes the String params to
 * loadCached on the worker thread. onPostExecute hands the list to deliverList on the UI thread,
 * which passes the ids to host.pageStore, sends a list message or a status, and starts an
 * ArticleSaveThread. A cancelled run goes to onCancelled instead and sends status 6.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import com.solvelin.feed.ArticleSummary;

/**
 * Loads a page of summaries from a cached XML file off the UI thread. Replies to host.handler the
 * way NetListTask does, with the page in arg2.
 */
class CacheListTask extends AsyncTask {
	/**
	 * Set from params[0] in loadCached. deliverList uses it to drop this task from host.pageTasks,
	 * and status 15 carries it in obj.
	 */
	String cacheKey;
	final TitleListManager host;
	int loadType = 0;
	int page;

	public CacheListTask(TitleListManager host, int loadType, int page) {
		this.host = host;
		this.loadType = loadType;
		this.page = page;
	}

	private void sendStatus(int what) {
		Message message = new Message();
		message.what = what;
		message.arg2 = page;
		if (what == 15)
			message.obj = this.cacheKey;
		host.handler.sendMessage(message);
	}

	protected ArrayList loadCached(String... params) {
		ArrayList articles = null;
		this.cacheKey = params[0];
		File file = host.getXmlFile(host.keyword,
				params[0]);
		if (file != null) {
			articles = host.loadArticles(file);
		}
		return articles;
	}

	protected void deliverList(ArrayList<ArticleSummary> articles) {
		boolean isLastPage = false;
		host.pageTasks.remove(this.cacheKey);
		if (articles == null) {
			// A missing list gives 16 when host.listType is 2 and 15 otherwise. An empty list
			// always gives 15.
			if (host.listType == 2) {
				sendStatus(16);
			} else {
				sendStatus(15);
			}
		} else if (articles.size() <= 0) {
			sendStatus(15);
		} else {
			ArrayList<String> ids = new ArrayList<>();
			for (int i = 0; i < articles.size(); i++) {
				ArticleSummary summary = articles.get(i);
				String articleId = summary.getId();
				host.pageStore.cacheTitle(articleId, summary);
				ids.add(articleId);
			}
			// Load type 2 still fills pageStore and starts the save thread, but sends no list message.
			if (loadType != 2) {
				Message message = new Message();
				message.what = 4;
				message.arg1 = loadType;
				message.arg2 = page;
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("StringList", ids);
				if (host.listType == 2) {
					// For listType 2, a page of three or fewer is the last one: 3 items gives true
					// and 4 gives false.
					if (articles.size() <= 3) {
						isLastPage = true;
					}
				} else if (articles.size() < TitleListManager.instance
						.getCurrentPage()) {
					isLastPage = true;
				}
				bundle.putBoolean("LoadLastPage", isLastPage);
				message.setData(bundle);
				host.handler.sendMessage(message);
			}
			new ArticleSaveThread(host, articles).start();
		}
	}

    @Override
	protected Object doInBackground(Object... params) {
		return loadCached((String[]) params);
    }

	@Override
	protected void onCancelled() {
		super.onCancelled();
		sendStatus(6);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverList((ArrayList<ArticleSummary>)result);
	}
}
