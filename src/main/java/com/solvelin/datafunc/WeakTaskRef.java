/*
 * Holds an ImageLoadTask weakly; get returns null once the task has been collected.
 */
package com.solvelin.datafunc;

import java.lang.ref.WeakReference;

class WeakTaskRef {
	private final WeakReference ref;

	public WeakTaskRef(ImageLoadTask task) {
		ref = new WeakReference(task);
	}
	
	public ImageLoadTask get() {
		return (ImageLoadTask) ref.get();
	}

}
