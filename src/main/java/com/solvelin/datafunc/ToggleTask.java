package com.solvelin.datafunc;

import android.os.AsyncTask;

class ToggleTask extends AsyncTask<Boolean, Void, Integer> {
	final TitleListManager owner;
	
	ToggleTask(TitleListManager dm) {
		owner = dm;
	}

	@Override
	protected Integer doInBackground(Boolean... values) {
		owner.pageStore.reload(values[0]);
		int value = owner.pageStore.cacheSize();
		return value;
	}
	
	protected void onPostExecute(Integer result) {
		if (owner.handler != null) {
			owner.handler.sendEmptyMessage(2);
		}
	}

}
