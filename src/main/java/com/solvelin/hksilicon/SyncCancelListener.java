/*
 * Dialog button handler that only dismisses the dialog it was clicked in and starts nothing else.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class SyncCancelListener implements DialogInterface.OnClickListener {
    final ArticleListFragment owner;

    SyncCancelListener(ArticleListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
