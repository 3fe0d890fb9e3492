package com.solvelin.datafunc;

import android.os.AsyncTask;
import android.os.Message;

/**
 * Marks the bookmark deleted and then removes it on a background thread, then sends message 20
 * with no result.
 */
public class RemoveArticleTask extends AsyncTask {

	final ArticleManager2 owner;
	
	public RemoveArticleTask(ArticleManager2 owner) {
		this.owner = owner; 
	}
	
	protected Void removeArticle(String... _params) {
		String articleId = _params[0];
		
		// The deleted mark is written before the bookmark is removed.
		owner.bookmarkStore.markDeleted(articleId);
		owner.bookmarkStore.removeBookmark(articleId);
		
		return null;
	}

	protected void sendRemoveResult(Void _result) {
    	if (owner.handler != null) {
    		Message msg = new Message();
		   	msg.what = 20;
			owner.handler.sendMessage(msg);
    	}
    }

	@Override
	protected Object doInBackground(Object... _params) {
		return removeArticle((String[]) _params);
	}

	@Override
	protected void onPostExecute(Object _result) {
		sendRemoveResult((Void) _result);
	}
	
}
