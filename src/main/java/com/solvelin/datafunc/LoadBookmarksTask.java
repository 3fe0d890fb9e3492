/*
 * For a real account, counts the unassigned active bookmarks before loadAccount deletes them and
 * reloads the cache. It then sends message 8 with that count in arg2, which is 0 for account "0".
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

public class LoadBookmarksTask extends AsyncTask<String, Void, Integer> {

	final TitleListManager owner;

	public LoadBookmarksTask(TitleListManager dm) {
		owner = dm;
	}

	@Override
	protected Integer doInBackground(String... accountIds) {
		String accountId = accountIds[0];
		int count = 0;
		// The count has to come first, because loadAccount for a non-"0" id removes the very rows
		// being counted.
		if (!accountId.equals("0")) {
			count = owner.bookmarkStore.countUnassigned();
		}
		owner.bookmarkStore.loadAccount(accountId);
		return count;
	}

	protected void onPostExecute(Integer result) {
		Message msg = new Message();
		msg.what = 8;
		msg.arg2 = result;
		owner.handler.sendMessage(msg);
	}

}
