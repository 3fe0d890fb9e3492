/*
 * Confirms uploading local subscriptions: closes the prompt, shows sync progress and submits with
 * mode 3. The handler answers a done message carrying arg1 3 by fetching changes since the last
 * sync.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class SyncPositiveListener implements DialogInterface.OnClickListener {
	final AuthorListFragment fragment;
	
	SyncPositiveListener(AuthorListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		fragment.showSyncDialog();
		fragment.authorDataManager.submitSubscription(fragment.userId, 3);
	}
	
}
