/*
 * Posted work that makes the menu reapply its current mode and, when refresh is true, also
 * refreshes the content fragment's list.
 */
package com.solvelin.hksilicon;

class RefreshRunnable implements Runnable {
	final HKSiliconActivity activity;
	private final boolean refresh;
	
	RefreshRunnable(HKSiliconActivity activity, boolean refresh) {
		this.activity = activity;
		
		this.refresh = refresh;
	}
	
	@Override
	public void run() {
		activity.menuFragment.updateListVisibility();
		
		if(refresh) {
			activity.contentFragment.refreshList();
		}
	}
}
