/*
 * Background task that copies the saved titles from the owner's pageStore into bookmarkStore under
 * account "0", then sends message 7 to the owner's handler if one is set.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;

import java.util.ArrayList;

public class SaveListTask extends AsyncTask<Void, Void, Void> {
	final TitleListManager owner;
	
	public SaveListTask(TitleListManager dm) {
		owner = dm;
	}

	@Override
	protected Void doInBackground(Void... unused) {
		ArrayList list = owner.pageStore.getSavedTitles();
		owner.bookmarkStore.insertArticles("0", list);
		return null;
	}
	
	protected void onPostExecute(Void result) {
		if (owner.handler != null) {
			owner.handler.sendEmptyMessage(7);
		}
	}

}
