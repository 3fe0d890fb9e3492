/*
 * Sends a logout request in the background, then posts code 32 to the session handler and drops
 * the session cookie.
 */
package com.solvelin.login;

import android.os.AsyncTask;
import android.os.Message;

public class LogoutTask extends AsyncTask<String,Void,String> {

	final UserSession session;
	public LogoutTask(UserSession session){
		this.session = session;
	}
	@Override
	protected String doInBackground(String... params) {
		return requestLogout(params);
	}
	protected String requestLogout(String... params) {
		String serviceUrl = params[0];
		return session.httpGet(3, serviceUrl, null);
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	protected void handleResult(String result){
    	if(session.handler != null){
    		Message msg = new Message();
			msg.what = 32;
    		session.handler.sendMessage(msg);
    	}
		// The cookie is cleared whatever the reply, even when there is no handler.
		session.sessionCookie = null;
	}
}
