/*
 * Fills manager.store's cache on a worker thread. onPostExecute is not overridden, so nothing is
 * sent when it finishes.
 */
package com.solvelin.datafunc;

import android.os.AsyncTask;

class LoadCacheTask extends AsyncTask<Void, Void, Void>
{

	final ArticleManager manager;
    
	LoadCacheTask(final ArticleManager manager)
    {
		this.manager = manager;
     }
	
	@Override
	protected Void doInBackground(Void... params)
    {
        // Runs loadCache off the UI thread.
        manager.store.loadCache();
        return null;
    }
	
}
