package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

public class SaveTokenTask extends AsyncTask<String, Void, Integer> {

	final TitleListManager owner;

	public SaveTokenTask(TitleListManager dm) {
		owner = dm;
	}

	@Override
	protected Integer doInBackground(String... tokens) {
		String token = tokens[0];
		int count = 0;
		if (!token.equals("0")) {
			count = owner.bookmarkStore.countUnassigned();
		}
		owner.bookmarkStore.loadAccount(token);
		return count;
	}

	protected void onPostExecute(Integer result) {
		Message msg = new Message();
		msg.what = 8;
		msg.arg2 = result;
		owner.handler.sendMessage(msg);
	}

}
