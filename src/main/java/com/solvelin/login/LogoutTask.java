package com.solvelin.login;

import android.os.AsyncTask;
import android.os.Message;

public class LogoutTask extends AsyncTask<String,Void,String> {

	final UserSession syncManager;
	public LogoutTask(UserSession syncManager){
		super();
		this.syncManager = syncManager;
	}
	@Override
	protected String doInBackground(String... params) {
		return requestLogout(params);
	}
	protected String requestLogout(String... params) {
		String userName = params[0];
		return syncManager.httpGet(3, userName, null);
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	protected void handleResult(String result){
    	if(syncManager.handler != null){
    		Message msg = new Message();
			msg.what = 32;
    		syncManager.handler.sendMessage(msg);
    	}
		syncManager.sessionCookie = null;
	}
}
