/*
 * A dialog button listener that only dismisses its own dialog; the stored activity is never read
 * here.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final HKSiliconActivity activity;
	
	DismissClickListener(HKSiliconActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
