/*
 * Raw AsyncTask. doInBackground casts its params to String[] and passes them to assignBookmarks on
 * a worker thread. onPostExecute passes the null result to sendResult on the UI thread. The first
 * param is the user id.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

/**
 * Moves the local (account "0") bookmarks to the user and reloads that user's bookmarks on a
 * background thread, then sends message 20 with no result.
 */
public class AssignBookmarksTask extends AsyncTask {

	final TitleListManager owner;
	
	public AssignBookmarksTask(TitleListManager owner) {
		this.owner = owner; 
	}
	
	protected Void assignBookmarks(String... _params) {
		String userId = _params[0];
		
		// The local bookmarks are moved to the user before that user's bookmarks are reloaded.
		owner.bookmarkStore.assignAccount(userId);
		// For a real account, loadAccount also deletes any remaining unassigned active rows and
		// then rebuilds the cache; assignAccount has already moved them by this point.
		owner.bookmarkStore.loadAccount(userId);
		
		return null;
	}

	protected void sendResult(Void _result) {
    	// When no handler has been set, the work still happens but nothing is reported.
    	if (owner.handler != null) {
    		Message msg = new Message();
		   	msg.what = 20;
			owner.handler.sendMessage(msg);
    	}
    }

	@Override
	protected Object doInBackground(Object... _params) {
		return assignBookmarks((String[]) _params);
	}

	@Override
	protected void onPostExecute(Object _result) {
		sendResult((Void) _result);
	}
	
}
