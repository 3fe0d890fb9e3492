package com.solvelin.datafunc;

import android.os.AsyncTask;

/**
 * Runs bookmarkStore.loadAccount for the account id in params[0] off the UI thread.
 */
public class LoadAccountTask extends AsyncTask<String, Void, Void>{
	
	final ArticleManager manager;
    
    public LoadAccountTask(final ArticleManager manager)
    {
    	this.manager = manager;
    }
	
	@Override
	protected Void doInBackground(String... params) {
		String accountId = params[0];
		
		manager.bookmarkStore.loadAccount(accountId);
        
		return null;
	}

}
