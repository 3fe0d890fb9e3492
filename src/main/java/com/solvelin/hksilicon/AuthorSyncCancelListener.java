/*
 * Handles the cancel button of the author-sync dialog by dismissing the dialog, whichever button
 * value it is given.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

/**
 * Cancel only closes the dialog. Nothing is uploaded, and UserSyncAuthors stays "0".
 */
class AuthorSyncCancelListener implements DialogInterface.OnClickListener {
	final AuthorListFragment fragment;
	
	AuthorSyncCancelListener(AuthorListFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
