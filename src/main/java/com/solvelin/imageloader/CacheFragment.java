/*
 * Keeps one object across activity re-creation: the fragment is retained, and callers store and
 * fetch the object through the getter and setter, casting it themselves.
 */
package com.solvelin.imageloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A view-less fragment that is retained across configuration changes, so the one object it holds
 * (a memory cache or a request queue) outlives the activity that created it.
 */
public class CacheFragment extends Fragment {
	private Object heldCache;

	public CacheFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this instance, and heldCache with it, across configuration changes. It
		// does not survive the process ending, since heldCache is never saved in the Bundle.
		setRetainInstance(true);
	}

	public Object getHeldCache() {
		return heldCache;
	}

	public void setHeldCache(Object heldCache) {
		this.heldCache = heldCache;
	}
}
