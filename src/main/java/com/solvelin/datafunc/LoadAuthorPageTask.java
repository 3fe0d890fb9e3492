/*
 * Raw AsyncTask. doInBackground casts its params to String[] and gets the url's xml file through
 * AuthorManager, then reads it into Topic objects; onPostExecute handles the list on the UI
 * thread. A missing or empty list sends status 15. Otherwise each topic is cached, message 22
 * carries the ids and an end-of-list flag, and a SaveTopicsThread then stores the topics.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.solvelin.feed.Topic;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads one page of topics in the background and reports to manager.handler. Every message carries
 * msgArg in arg2 so the receiver can match the reply to its request.
 */
public class LoadAuthorPageTask extends AsyncTask {
	final AuthorManager manager;
	/**
	 * The page number the task was created for, sent back in arg2 of every message.
	 */
	private int msgArg;
	
	public LoadAuthorPageTask(AuthorManager manager, int page){
		this.manager = manager;
		this.msgArg = page;
	}
	
	private void sendStatus(int which){
		Message msg = new Message();
		msg.what = which;
		msg.arg2 = msgArg;
		// Runs on the UI thread from handleResult; manager.handler must be set before the task
		// starts.
		manager.handler.sendMessage(msg);
	}

	protected ArrayList loadInBackground(String... param){
		//request author list
		String url = param[0];
		ArrayList result = null;
		// A null file means nothing was fetched, and the task then returns null.
		File xmlFile = manager.getCacheFile(manager.category, url);
		
		if(xmlFile != null){
			// The file comes from manager.getCacheFile for manager.category and this url.
			result = manager.readAuthorList(xmlFile);
		}
		return result;
	}
	
	protected void handleResult(ArrayList result){
		// A missing list and an empty list send the same status.
		if(result == null){
			sendStatus(15);
		}
		else if(result.size() == 0){
			//found nothing on the feed
			sendStatus(15);
		}else{			
			ArrayList<String> ids = new ArrayList<String>();
			for(int i = 0; i < result.size(); i++){
				Topic topic = (Topic)result.get(i);
				ids.add(topic.getId());
				// Each topic is cached before the id list is sent, so the receiver can look up
				// every id it gets.
				manager.cacheAuthor(topic);
			}
			
			Message msg = new Message();
			msg.what = 22;
			msg.arg2 = msgArg;
			Bundle b = new Bundle();
			// The ids are stored under the key StringList in feed order.
			b.putStringArrayList("StringList", ids);
			// A short page marks the end: 12 topics sets LoadLastPage true, and 20 sets it false.
			if(result.size() < 20)
				b.putBoolean("LoadLastPage", true);
			else
				b.putBoolean("LoadLastPage", false);
			msg.setData(b);
			// The ids are sent before any topic is written. The SaveTopicsThread started next
			// stores the topics while the receiver already works from the cached copies.
			manager.handler.sendMessage(msg);
			
			(new SaveTopicsThread(manager, result)).start();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadInBackground((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((ArrayList)result);
	}
}
