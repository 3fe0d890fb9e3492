package com.solvelin.hksilicon;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
	final HKSiliconActivity activity;
	
	ReloadClickListener(HKSiliconActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.logoutAndExit();
	}
	
}
