/*
 * Raw AsyncTask. doInBackground casts its params to Void[] for reloadAuthors, and onPostExecute
 * calls notifyReloaded on the UI thread.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;

public class ReloadAuthorsTask extends AsyncTask{
	final AuthorManager manager;

	public ReloadAuthorsTask(AuthorManager manager){
		this.manager = manager;
	}
	
	/**
	 * Only reloads the author list on a worker thread. Message 21 is sent after the reload
	 * returns.
	 */
	protected Void reloadAuthors(Void... param){
		manager.loadAuthors();
		return null;
	}
	
	protected void notifyReloaded(Void result){
		// Sent whatever loadAuthors did, and without a null check on manager.handler.
		manager.handler.sendEmptyMessage(21);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return reloadAuthors((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyReloaded((Void)result);
	}
}
