/*
 * Downloads a JSON list of bookmark records and merges it into owner.bookmarkStore on a background
 * thread, then sends the result code to owner.handler as message 9 from the UI thread. A record
 * for an unknown id is stored only if it is not marked deleted. A record for a known id replaces
 * the local one only when its last-modified time is later.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

import com.solvelin.feed.ArticleSummary;
import com.solvelin.util.HttpUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseArticlesTask extends AsyncTask {

	final TitleListManager owner;
	
	public ParseArticlesTask(TitleListManager owner) {
		this.owner = owner; 
	}
	
	protected Integer parseArticles(String... _params) {
		// The first parameter is the URL; a null reply leaves the result at 0.
		String jsonString = HttpUtil.fetchString(_params[0]);
    	ArrayList titleData = new ArrayList();
    	int parsed = 0;
		
		if ( jsonString != null) {
			// Unescapes JSON-escaped slashes before the reply is compared with the plain codes
			// below.
			jsonString = jsonString.replace("\\/", "/");
			// Result codes: 2 for a "-1" reply, 1 for "0" (nothing to merge) or a parsed list, 0
			// for no reply or one that does not parse.
			if (jsonString.equals("-1")) {
				parsed = 2;
			} else if (jsonString.equals("0")){
				parsed = 1;
			} else {
				try {
					JSONArray json = new JSONArray(jsonString);
					// getString throws on any missing key, which sends the whole reply to the
					// catch, so the merge is skipped even for entries already read.
					for (int ii = 0; ii < json.length(); ii++) {
						JSONObject entry = (JSONObject) json.get(ii);
						String uID = entry.getString("UserID");
						String arID = entry.getString("ArticleID");
						String lMod = entry.getString("LastModified");
						String deL = entry.getString("Deleted");
						String tName = entry.getString("name");
						String tUrl = entry.getString("url");
						String pDate = entry.getString("pub_date");
						String tUrlThumb = entry.getString("thumb_url");
        				String awName = entry.getString("author_name");
        				String awId = entry.getString("author_id");
        				String cName = entry.getString("cat_name");
        				String cId = entry.getString("cat_id");
        				titleData.add(new TitleRecord(uID, arID, lMod, deL, tName, tUrl, pDate, tUrlThumb, awName, awId, cName, cId));
        			}
					parsed = 1;
				}catch (JSONException je) {
					je.printStackTrace();
					parsed = 0;
				}
			}
		}
		if (parsed == 1) {	//the json can be parsed into a readable list
			for (int ii = 0; ii < titleData.size(); ii++) {
				TitleRecord articleRecord = (TitleRecord)titleData.get(ii);
				// Deleted 1 gives saved 0 and any other number gives saved 1; this flag is what
				// gets stored.
				int saved = 1;
				if (Integer.parseInt(articleRecord.deleted) == 1) {
					saved = 0;
				}
				if (owner.bookmarkStore.isCached(articleRecord.articleId)) {
					//if yes: check who is newer; if server, update local
					ArticleSummary localTitle = owner.bookmarkStore.getArticle(articleRecord.articleId);
					long articleLastModServer = 0;
					long articleLastModLocal = 0;
					// The zone is set on a formatter shared through the owner, which SyncDeltaTask
					// also sets, so both times are read as GMT+8.
					owner.displayDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			        try {  
			     	   Date date =  owner.displayDateFormat.parse(localTitle.getLastModified());  
			     	   articleLastModLocal = date.getTime();  
			     	   Date date2 =  owner.displayDateFormat.parse(articleRecord.lastModified);  
			     	   articleLastModServer = date2.getTime();  
			        } catch (ParseException pe) {  
			     	   pe.printStackTrace();  
			        }
			        // Both times start at 0, so a parse failure on either side never counts the
			        // server as newer and the local record stays.
			        if (articleLastModLocal < articleLastModServer) {
						owner.bookmarkStore.saveArticle(saved, articleRecord);
					}
				} else {
					//if no: this title is new from server, store it unless deleted
					if (saved == 1) {	
						owner.bookmarkStore.saveArticle(saved, articleRecord);
					}
				}
			}
		}
		return parsed;
    }

	/**
	 * Nothing is sent when owner.handler is null; otherwise arg1 carries 0, 1 or 2.
	 */
	protected void sendParseResult(Integer _result) {
    	if (owner.handler != null) {
    		Message msg = new Message();
		   	msg.what = 9;
			msg.arg1 = _result;
			owner.handler.sendMessage(msg);
    	}
    }

	@Override
	protected Object doInBackground(Object... _params) {
		return parseArticles((String[]) _params);
	}

	@Override
	protected void onPostExecute(Object _result) {
		sendParseResult((Integer) _result);
	}
	
}
