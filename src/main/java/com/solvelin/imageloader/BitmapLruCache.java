/*
 * Memory LRU store that sizes each entry as the bitmap's byte count in whole kilobytes, so the
 * limit given to the constructor is compared against kilobyte totals.
 */
package com.solvelin.imageloader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * This class is the Bitmap store which is backed by a {@link LruCache}.
 */
class BitmapLruCache extends LruCache {
	final ImageCache imageCache;

	BitmapLruCache(ImageCache imageCache, int maxByteCount) {
		super(maxByteCount);
		this.imageCache = imageCache;
	}

	protected int sizeOfBitmap(String key, Bitmap value) {
		// A 100x100 bitmap of 40000 bytes counts as 39; anything under 1024 bytes would count 0,
		// so it counts as 1 instead.
		int bitmapSize = ImageCache.getBitmapSize(value) / 1024;
		return bitmapSize == 0 ? 1 : bitmapSize;
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		return sizeOfBitmap((String) key, (Bitmap) value);
	}
}
