/*
 * Dialog button handler that dismisses its dialog, shows the owner's sync dialog, and then starts
 * syncing saved articles for the owner's userId.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class SyncConfirmListener implements DialogInterface.OnClickListener {
    final ArticleListFragment owner;

    SyncConfirmListener(ArticleListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.showSyncDialog();
        owner.dataManager.syncSavedArticles(owner.userId);
    }

}
