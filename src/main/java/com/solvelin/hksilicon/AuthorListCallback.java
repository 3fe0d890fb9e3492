/*
 * Lets the host activity know when an author subscription sync starts or ends.
 */
package com.solvelin.hksilicon;

public interface AuthorListCallback {
	public void onSyncStateChanged(boolean syncing);
}
