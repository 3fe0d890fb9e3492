/*
 * Resets subscription data on a background thread, then sends empty message 25 to the manager's
 * handler. First it stamps a fixed last_modifytime on the author rows. Then it links each author
 * whose subscribe flag is 1 to the anonymous account 0 in the account-author table.
 */
package com.solvelin.datafunc;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

public class ResetSubscriptionsTask extends AsyncTask{
	final AuthorManager manager;
	
	public ResetSubscriptionsTask(AuthorManager manager){
		this.manager = manager;
	}
	
	protected Void resetSubscriptions(Void... param){
		Cursor cr = manager.resolver.query(AuthorManager.AUTHOR_URI, AuthorManager.AUTHOR_COLUMNS, null, null, null);
		// The update below has no where clause, so it changes every author row; the count check
		// only skips it when the table is empty.
		if(cr.getCount() > 0){
			ContentValues value = new ContentValues();
			value.put("last_modifytime", "2013-05-02 00:00:00");
			manager.resolver.update(AuthorManager.AUTHOR_URI, value, null, null);
		}
		manager.closeCursor(cr);
		
		String where = "subscribe=1";
		cr = manager.resolver.query(AuthorManager.AUTHOR_URI, AuthorManager.AUTHOR_COLUMNS, where, null, null);
		// Each subscribed author gets one insert, and no existing account 0 rows are removed
		// first.
		while(cr.moveToNext()){
			String authorId = cr.getString(cr.getColumnIndex("author_id"));
			
			//insert as anonymous user(id=0) subscribe
			ContentValues value = new ContentValues();
			value.put("account_id", "0");
			value.put("author_id", authorId);
			manager.resolver.insert(AuthorManager.ACCOUNT_AUTHOR_URI, value);
		}
		manager.closeCursor(cr);
		return null;
	}
	
	protected void notifyReset(Void result){
		if(manager.handler != null)
			manager.handler.sendEmptyMessage(25);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return resetSubscriptions((Void[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyReset((Void)result);
	}
}
