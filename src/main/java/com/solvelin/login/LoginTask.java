/*
 * Runs a login request off the main thread and reports the outcome to the session's handler as a
 * Message. doInBackground passes the service URL and password hash to session.httpGet.
 * onPostExecute then picks the message code from the reply. On success it also reads user details
 * and the server time from the session cookie to compute a device-to-server time offset.
 */
package com.solvelin.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public class LoginTask extends AsyncTask<String,Void,String> {

	final UserSession session;
	private String userName;
	private String userId;
	private String lastSyncSubscriptionTime;
	private String lastSyncBookmarkTime;
	private String password;
	/**
	 * Device time minus server time in milliseconds; stays 0 when there is no session cookie.
	 */
	private long timeOffset;
	public LoginTask(UserSession session, String userName){
		this.session = session;
		this.userName = userName;
	}
	@Override
	protected String doInBackground(String... params) {
		return requestLogin(params);
	}
	/**
	 * params[0] is the service URL and params[1] the password hash; fewer than two params throws.
	 */
	protected String requestLogin(String... params) {
		String serviceUrl = params[0];
		String passwordHash = params[1];
		return session.httpGet(1, serviceUrl, passwordHash);
	}
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
	protected void handleResult(String result){
    	// Nothing is sent without a handler. Codes are 33 for no reply, 30 for a reply of "1" and
    	// 31 for any other reply.
    	if(session.handler != null){
    		Message msg = new Message();
    		if(result == null){
    			msg.what = 33;
    			Bundle data = new Bundle();
    			data.putString("UserName", userName);
    			msg.setData(data);
    		}else if(result.equals("1")){
    			msg.what = 30;
    			Bundle data = new Bundle();
    			if(session.sessionCookie != null){ 				
    				try {
						String userSesInfo = URLDecoder.decode(session.sessionCookie,"utf-8");
    					// Each pattern captures the first quoted value after its key, e.g.
    					// "username":"u1" gives u1; if the key is absent nothing matches and the
    					// whole decoded text is kept.
    					userName = userSesInfo.replaceAll(".*\"username\".[^\"]*\"(.[^\"]*)\".*", "$1");
    					userId = userSesInfo.replaceAll(".*\"userid\".[^\"]*\"(.[^\"]*)\".*", "$1");
    					lastSyncSubscriptionTime = userSesInfo.replaceAll(".*\"lastmodified_subscription\".[^\"]*\"(.[^\"]*)\".*", "$1");
    					lastSyncBookmarkTime = userSesInfo.replaceAll(".*\"lastmodified_bookmark\".[^\"]*\"(.[^\"]*)\".*", "$1");
    					String serverDatetime = userSesInfo.replaceAll(".*\"servertime\".[^\"]*\"(.[^\"]*)\".*", "$1");
    					
    			    	// Formatting the device clock and parsing it back puts both stamps through
    			    	// the same format, so device 12:00:05 and server 12:00:00 give an offset
    			    	// of 5000. This also changes the time zone of the shared
    			    	// session.dateFormat.
    			    	Calendar calendar = Calendar.getInstance();
    					// set date format to GMT+8
    					session.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    					String dateStr = session.dateFormat.format(calendar.getTime());
    					
    					long deviceTime = 0;
    					long serverTime = 0;
    					try {
    						deviceTime = session.dateFormat.parse(dateStr).getTime();
    						serverTime = session.dateFormat.parse(serverDatetime).getTime();
    					} catch (ParseException e) {
    						e.printStackTrace();
    					}
    					timeOffset = deviceTime - serverTime;				
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				}
    			}
    			data.putLong("TimeOffset", timeOffset);
    			data.putString("UserName", userName);
    			data.putString("UserID", userId);
    			data.putString("LastSyncSubscriptionTime", lastSyncSubscriptionTime);
    			data.putString("LastSyncBookmarkTime", lastSyncBookmarkTime);
    			password = session.passwordHash;
    			data.putString("Password",  password);
    			msg.setData(data);
    		}else{
    			msg.what = 31;
    			Bundle data = new Bundle();
    			data.putString("UserName", userName);
    			msg.setData(data);
    		}
    		session.handler.sendMessage(msg);
    	}
	}
}
