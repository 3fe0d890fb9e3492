/*
 * Runs manager.applySyncResponse on a background thread for the first string passed to execute,
 * then posts the returned status to the manager's handler as message 28, with the status in arg1.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

public class AuthorStatusTask extends AsyncTask{
	final AuthorManager manager;
	
	public AuthorStatusTask(AuthorManager manager){
		this.manager = manager;
	}

	protected Integer queryAuthorStatus(String... param){
		return manager.applySyncResponse(param[0]);
	}
	
	protected void notifyAuthorStatus(Integer result){
		if(manager.handler != null){
			Message msg = new Message();
			msg.what = 28;
			msg.arg1 = result.intValue();
			manager.handler.sendMessage(msg);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast needs execute to be called with strings; only the first one is used.
		return queryAuthorStatus((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyAuthorStatus((Integer)result);
	}
}
