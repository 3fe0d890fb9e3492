package com.solvelin.datafunc;

import android.os.AsyncTask;

public class CancelTasksTask extends AsyncTask{
	final AuthorManager manager;

	public CancelTasksTask(AuthorManager manager){
		this.manager = manager;
	}
	
	/**
	 * Only reloads the author list on a worker thread. Message 21 is sent after the reload
	 * returns.
	 */
	protected Void clearTasks(Void... param){
		manager.loadAuthors();
		return null;
	}
	
	protected void notifyCleared(Void result){
		manager.handler.sendEmptyMessage(21);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return clearTasks((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyCleared((Void)result);
	}
}
