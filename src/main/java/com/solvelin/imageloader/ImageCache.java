/*
 * Memory bitmap cache that serves both Volley's ImageLoader, through getBitmap and putBitmap, and
 * direct callers of lookup and store. obtain reuses whatever cache a CacheFragment already holds
 * under the given name; otherwise it builds a new one backed by BitmapLruCache and hands it to
 * that holder. All map access is synchronized on the LRU cache, because loads may call in from
 * background threads.
 */
package com.solvelin.imageloader;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Storage for {@link Bitmap} instances, backed by an LRU cache.
 */
public class ImageCache implements ImageLoader.ImageCache {
	private LruCache lruCache;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap bitmap) {
		// Before API 12 getByteCount is missing, so the size is row stride times height; for
		// example, 400 bytes per row times 100 rows gives 40000.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	public static ImageCache obtain(final FragmentManager fm,
			final String cacheName, final int cacheSize) {
		CacheFragment holder = null;
		ImageCache imageCache = null;
		// With no FragmentManager, each call returns a fresh cache that no one else shares.
		if (fm != null) {
			holder = getOrCreateHolder(fm, cacheName);
			imageCache = (ImageCache) holder.getHeldCache();
		}
		if (imageCache == null) {
			imageCache = new ImageCache(cacheSize);
			if (holder != null)
				holder.setHeldCache(imageCache);
		}
		return imageCache;
	}

	private static CacheFragment getOrCreateHolder(
			FragmentManager fragmentManager, String tag) {
		CacheFragment holder = (CacheFragment) fragmentManager
				.findFragmentByTag(tag);
		if (holder == null) {
			holder = new CacheFragment();
			// commitAllowingStateLoss lets this run even after the activity has saved its state,
			// where commit would throw.
			fragmentManager.beginTransaction().add(holder, tag)
					.commitAllowingStateLoss();
		}
		return holder;
	}

	/**
	 * Initialize the cache
	 *
	 * @param maxSizeInKilobytes
	 *            The maximum size of the cache in kilobytes
	 */
	private void initCache(int maxSizeInKilobytes) {
		lruCache = new BitmapLruCache(this, maxSizeInKilobytes);
	}

	/**
	 * Constructor
	 *
	 * @param maxSizeInKilobytes
	 *            The maximum size of the cache in kilobytes
	 */
	private ImageCache(int maxSizeInKilobytes) {
		initCache(maxSizeInKilobytes);
	}

	@Override
	public Bitmap getBitmap(String key) {
		return lookup(key);
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		store(key, bitmap);
	}

	/**
	 * Looks for a cached object using the given key.
	 *
	 * @param url
	 *            The key used to find the Bitmap
	 * @return The cached bitmap or null if one was not found
	 */
	public Bitmap lookup(String url) {
		if (url != null) {
			synchronized (lruCache) {
				final Bitmap bitmap = (Bitmap) lruCache.get(url);
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		return null;
	}

	/**
	 * Stores a bitmap in the cache.
	 *
	 * @param url
	 *            The key used to find the Bitmap
	 * @param bitmap
	 *            The bitmap that should be cached
	 */
	public void store(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			synchronized (lruCache) {
				// The first bitmap stored under a key is kept; later stores for the same key do
				// nothing.
				if (lruCache.get(url) == null) {
					lruCache.put(url, bitmap);
				}
			}
		}
	}
}
