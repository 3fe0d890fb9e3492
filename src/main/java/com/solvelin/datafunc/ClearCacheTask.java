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
        // Runs countUnassigned off the UI thread.
        manager.store.countUnassigned();
        return null;
    }
	
}
