/*
 * Fetches the author list from a url through the manager on a background thread. Only if that
 * returns 1 does it push local changes to a commit url. The status goes to the handler as message
 * replyWhat, with the current time in obj. When replyWhat is 51, no message is sent; instead, on
 * status 1, the time is saved to preferences under UserSyncAuthors and under LastSyncTime_
 * followed by the user id.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

class SyncAuthorTask extends AsyncTask{
	final AuthorManager manager;
	private int replyWhat;
	private String syncUserId;
	
	public SyncAuthorTask(AuthorManager manager, int what){
		this.manager = manager;
		this.replyWhat = what;
	}
	
	/**
	 * Expects four strings in this order: fetch url, commit url, user id, sync time.
	 */
	protected Integer runSync(String... param){
		String url = param[0];
		String commitUrl = param[1];
		// Kept in a field because handleSyncResult needs it after the background step to build the
		// preference key.
		syncUserId = param[2];
		String syncTime = param[3];
		
		if(manager.authors.size() ==0){
			//load existing list before update
			manager.loadAuthors();
		}
		
		int status = manager.applySyncResponse(url);
		if(status == 1){
			status = manager.pushDelta(commitUrl, syncUserId, syncTime);
		}
		return status;
	}
	
	protected void handleSyncResult(Integer result){		
		Message msg = new Message();
		msg.what = replyWhat;
		msg.arg1 = result.intValue();
		msg.obj = manager.currentTimeString();
		
		if(replyWhat == 51){
			//update user sync time if success
			if(result.intValue() == 1){
				String timePrefKey = "LastSyncTime_"+syncUserId;
				String serverTime = (String)msg.obj;
				manager.prefs.edit().putString("UserSyncAuthors", serverTime).commit();
				manager.prefs.edit().putString(timePrefKey, serverTime).commit();
			}
		}else{
			manager.handler.sendMessage(msg);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runSync((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleSyncResult((Integer)result);
	}
}
