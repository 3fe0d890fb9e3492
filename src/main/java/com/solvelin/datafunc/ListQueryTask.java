/*
 * Runs an id query against host.pageStore off the UI thread and posts the resulting id list to
 * host.handler as what 44, under the key StringList. doInBackground passes the type and query
 * strings to fetchArticles, and onPostExecute sends the result.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

public class ListQueryTask extends AsyncTask {

	final TitleListManager host;

	public ListQueryTask(TitleListManager host) {
		this.host = host;
	}

	protected ArrayList fetchArticles(String... params) {
		// params[0] must be a decimal integer, or Integer.parseInt throws NumberFormatException on
		// the worker thread.
		int type = Integer.parseInt(params[0]);
		String query = params[1];
		return host.pageStore.queryIds(type, query);
	}

	/**
	 * Unlike the list tasks, this message has no load type and no page number.
	 */
	protected void deliverList(ArrayList ids) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("StringList", ids);
		message.setData(bundle);
		message.what = 44;
		host.handler.sendMessage(message);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchArticles((String[]) params);
	}

    @Override
    protected void onPostExecute(Object result) {
        deliverList((ArrayList) result);
    }
}
