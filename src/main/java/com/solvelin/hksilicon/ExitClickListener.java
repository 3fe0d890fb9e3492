/*
 * Handles the exit button of a dialog by calling the activity's logoutAndExit, whatever button
 * value it is given.
 */
package com.solvelin.hksilicon;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final HKSiliconActivity activity;
	
	ExitClickListener(HKSiliconActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.logoutAndExit();
	}
	
}
