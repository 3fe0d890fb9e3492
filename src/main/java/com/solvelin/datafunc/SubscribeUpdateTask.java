/*
 * Changes author subscribe flags or modify times on a background thread, using the mode given as
 * the second argument. It then sends message 26 to the manager's handler, with the mode in arg1
 * and a count in arg2. Mode 1 clears every subscription. Mode 2 clears them, then marks as
 * subscribed the authors linked to the given account. Mode 3 stamps the current time on subscribed
 * authors. Any other mode changes nothing and reports 0.
 */
package com.solvelin.datafunc;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;

public class SubscribeUpdateTask extends AsyncTask{
	final AuthorManager manager;
	/**
	 * Set on the worker thread in runSubscriptionTask and read later in notifySubscription, which
	 * is how the mode reaches the message.
	 */
	private int mode;
	
	public SubscribeUpdateTask(AuthorManager manager){
		this.manager = manager;
	}
	
	private int subscribeAccount(String accountId){
		int recordCount=0;

		//remove previous anonymous account binding relation
		if(!accountId.equals("0")) {
			String where = "account_id=0";
			Cursor cr = manager.resolver.query(AuthorManager.ACCOUNT_AUTHOR_URI, AuthorManager.ACCOUNT_AUTHOR_COLUMNS, where, null, null);
			recordCount = cr.getCount();
			manager.closeCursor(cr);
			manager.resolver.delete(AuthorManager.ACCOUNT_AUTHOR_URI, where, null);
		}

		ContentValues value = new ContentValues();
		value.put("subscribe", 1);
		// The subquery reads account_author, so only authors linked to this account id get
		// subscribe set to 1.
		String where = "author_id in (select author_id from account_author where account_id=?)";
		String[] param = new String[]{accountId};
		manager.resolver.update(AuthorManager.AUTHOR_URI, value, where, param);
		
		return recordCount;
	}
	
	private void unsubscribeAll(){
		ContentValues value = new ContentValues();
		value.put("subscribe", 0);
		manager.resolver.update(AuthorManager.AUTHOR_URI, value, null, null);
	}
	
	private void updateModifyTime(){
		String now = manager.currentTimeString();
		ContentValues value = new ContentValues();
		value.put("last_modifytime", now);
		String where = "subscribe=?";
		String[] param = new String[]{"1"};
		manager.resolver.update(AuthorManager.AUTHOR_URI, value, where, param);
	}
	
	protected Integer runSubscriptionTask(String... param){
		int removedCount = 0;
		String accountId = param[0];
		// A second argument that is not an integer makes parseInt throw before any change is made.
		mode = Integer.parseInt(param[1]);
		
		switch(mode){
		case 1:
			unsubscribeAll();
			break;
		case 2:
			unsubscribeAll();
			removedCount = subscribeAccount(accountId);
			break;
		case 3:
			updateModifyTime();
			break;
		}
		
		return removedCount;
	}
	
	protected void notifySubscription(Integer result){
		if(manager.handler != null){
			Message msg = new Message();
			msg.what = 26;
			msg.arg1 = mode;
			msg.arg2 = result.intValue();
			manager.handler.sendMessage(msg);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runSubscriptionTask((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifySubscription((Integer)result);
	}
}
