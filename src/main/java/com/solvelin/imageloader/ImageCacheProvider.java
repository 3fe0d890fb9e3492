/*
 * Lets fragments fetch the activity's shared loader through one method.
 */
package com.solvelin.imageloader;

/**
 * Implemented by the activity that owns the shared {@link NetworkImageLoader}.
 */
public interface ImageCacheProvider {
	public NetworkImageLoader getImageCache();
}
