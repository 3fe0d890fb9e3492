package com.solvelin.datafunc;

import android.os.AsyncTask;

class ClearCacheTask extends AsyncTask<Void, Void, Void>
{

	final ArticleManager manager;
    
	ClearCacheTask(final ArticleManager articlemanager)
    {
		manager = articlemanager;
     }
	
	@Override
	protected Void doInBackground(Void... params)
    {
        // Runs loadCache off the UI thread.
        manager.store.loadCache();
        return null;
    }
	
}
