/*
 * Pushes local author changes through manager.pushDelta on a background thread. It then sends
 * message 27 to the manager's handler, with the status in arg1 and the current time string in obj.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

public class SyncAuthorsTask extends AsyncTask{
	final AuthorManager manager;
	public SyncAuthorsTask(AuthorManager manager){
		this.manager = manager;
	}
	
	/**
	 * Expects url, user id, sync time, which are passed to pushDelta in that same order.
	 */
	protected Integer syncAuthors(String... param){
		String url = param[0];
		String userId = param[1];
		String syncTime = param[2];
		
		return manager.pushDelta(url, userId, syncTime);
	}
	
	protected void notifySync(Integer result){
		// The time is read when the result is posted, not when the push started.
		String now = manager.currentTimeString();
		if(manager.handler != null){
			Message msg = new Message();
			msg.what = 27;
			msg.arg1 = result.intValue();
			msg.obj = now;
			manager.handler.sendMessage(msg);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return syncAuthors((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		notifySync((Integer)result);
	}
}
