/*
 * Reloads pageStore with the given refresh flag on a worker thread. When the reload ends, it sends
 * empty message 2 to the owner's handler if one is set.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;

class ReloadTitlesTask extends AsyncTask<Boolean, Void, Integer> {
	final TitleListManager owner;
	
	ReloadTitlesTask(TitleListManager dm) {
		owner = dm;
	}

	@Override
	protected Integer doInBackground(Boolean... values) {
		owner.pageStore.reload(values[0]);
		// Runs on the worker thread right after reload, so it reflects the reloaded cache.
		return owner.pageStore.cacheSize();
	}
	
	protected void onPostExecute(Integer result) {
		if (owner.handler != null) {
			owner.handler.sendEmptyMessage(2);
		}
	}

}
