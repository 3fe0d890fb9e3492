/*
 * Uploads the user's bookmark changes since the last sync and reports the outcome to owner.handler
 * as message 19, along with owner.getServerTime(). The parameters are the server URL, the user id
 * and the last sync time as text. The result is 1 when nothing needed sending or when the server
 * replied with an integer, and 0 otherwise.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

import com.solvelin.util.HttpUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDeltaTask extends AsyncTask {

	final TitleListManager owner;
	
	public SyncDeltaTask(TitleListManager owner) {
		this.owner = owner; 
	}
	
	protected Integer syncDelta(String... _params) {
		String serverUrl = _params[0];
		String userID = _params[1];
		String lastsync = _params[2];
		
		Integer returnVal = 0;
			
		//parsing between local date and server date string
		long lastSyncMS = 0;
		// If lastsync does not parse in this format and zone, lastSyncMS stays 0 and the query is
		// made with 0.
		owner.displayDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        try {  
     	   Date date =  owner.displayDateFormat.parse(lastsync);  
     	   lastSyncMS = date.getTime();  
        } catch (ParseException pe) {  
     	   pe.printStackTrace();  
        }
        ArrayList bookmarkDelta;
        //get articles with last modified after that time
       	bookmarkDelta = owner.bookmarkStore.getArticlesSince(lastSyncMS, userID);
        
       	if (bookmarkDelta.size() > 0) {
       		//parse and format the bookmark delta 
			JSONArray deltaArray = new JSONArray();
			for (int ii = 0; ii < bookmarkDelta.size(); ii++) {
				ArticleRecord articleRecord = (ArticleRecord)bookmarkDelta.get(ii);
				JSONObject deltaObject = new JSONObject();
				// A failed put still adds the partly filled object to the array.
				try {
					deltaObject.put("UserID", articleRecord.userId);
					deltaObject.put("ArticleID", articleRecord.articleId);
					deltaObject.put("LastModified", articleRecord.lastModified);
					deltaObject.put("Deleted", articleRecord.deleted);
				} catch (JSONException je) {
					je.printStackTrace();
				}
				deltaArray.put(deltaObject);
			}
	    	
			String postString = "delta=" + deltaArray.toString();
			// Only spaces and double quotes are percent-encoded, so "a b" goes out as %22a%20b%22
			// and every other character is sent as it is.
			postString = postString.replace(" ", "%20");
			postString = postString.replace("\"", "%22");
			
			String postResult = HttpUtil.postString(serverUrl, postString);
			if (postResult != null) {
				try {
					// Any integer reply counts as success; its value is not used.
					Integer.parseInt(postResult);
					returnVal = 1;
				} catch(NumberFormatException nfe) {
					
				}
			}
       	} else {
       		returnVal = 1;
       	}
       	
		return returnVal;
    }

	protected void sendSyncResult(Integer _result) {
		// The server time is fetched on the UI thread even when no handler is set.
		String serverTime = owner.getServerTime();
    	if (owner.handler != null) {
    		Message msg = new Message();
		   	msg.what = 19;
			msg.arg1 = _result;
			msg.obj = serverTime;
			owner.handler.sendMessage(msg);
    	}
    }

	@Override
	protected Object doInBackground(Object... _params) {
		return syncDelta((String[]) _params);
	}

	@Override
	protected void onPostExecute(Object _result) {
		sendSyncResult((Integer) _result);
	}
	
}
