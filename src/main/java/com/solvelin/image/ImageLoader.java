/*
 * Loads images into ImageViews. loadImage first handles an empty URL (placeholder only) and a
 * memory-cache hit (bitmap set at once). Otherwise it shows the placeholder, records a new
 * BitmapLoadTask as the view's latest in the static loadTasks map, and runs it on the pool. Tasks
 * reach back through imageCache and downloadBitmap, and applyBitmap stores a finished bitmap in
 * the memory cache and shows it, optionally with a fade. Removing a view's entry from loadTasks
 * means getLoadTask no longer returns an earlier task for that view.
 */
package com.solvelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.solvelin.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from URLs into ImageViews with a {@link BitmapLoadTask} per view, run on a pool of
 * setThreadCount threads, with the {@link DiskCache} in front of the download and an optional
 * memory layer in front of both. A view shows only the image of its latest request.
 */
public class ImageLoader {
	/**
	 * The latest task of each view; the views' tags are left to the callers. Tasks are held weakly,
	 * as a task reaches its view through its loader's context.
	 */
	private static final Map<ImageView, WeakReference<BitmapLoadTask>> loadTasks = Collections
			.synchronizedMap(new WeakHashMap<ImageView, WeakReference<BitmapLoadTask>>());
	private final Context context;
	private ThreadPoolExecutor pool;
	/**
	 * Null when the memory layer is disabled; every read and write of it checks for null first.
	 */
	private LruCache<String, Bitmap> memoryCache;
	private boolean fadeIn = true;
	private int placeholderResId;
	DiskCache imageCache;
	boolean released;
	/**
	 * Read only on the memory-hit path of loadImage, where backgroundColor is applied to the
	 * view's background.
	 */
	boolean hasBackground;
	int backgroundColor;

	public ImageLoader(Context context) {
		this.context = context;
		setThreadCount(1);
		setMemoryCacheEnabled(true);
	}

	/**
	 * Returns null both when the view has no entry and when its task has already been collected.
	 */
	static BitmapLoadTask getLoadTask(ImageView imageView) {
		WeakReference<BitmapLoadTask> ref = loadTasks.get(imageView);
		return ref != null ? ref.get() : null;
	}

	/**
	 * The memory-cache key is the url of the task currently registered for the view. When no task
	 * is registered, or its url is null, the bitmap is shown but not cached.
	 */
	static void applyBitmap(ImageLoader loader, ImageView imageView, Bitmap bitmap) {
		BitmapLoadTask task = getLoadTask(imageView);
		if (loader.memoryCache != null && task != null && task.url != null) {
			loader.memoryCache.put(task.url, bitmap);
		}
		// The fade runs from whatever the view shows now (the placeholder, or transparent when it
		// shows nothing) to the new bitmap over 120 ms.
		if (loader.fadeIn) {
			Drawable actualDrawable = (imageView.getDrawable() != null) ? imageView.getDrawable()
					: new ColorDrawable(Color.TRANSPARENT);
			Drawable targetDrawable = new BitmapDrawable(loader.context.getResources(), bitmap);
			TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
					actualDrawable, targetDrawable });
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(120);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public void setDiskCache(DiskCache diskCache) {
		imageCache = diskCache;
	}

	/**
	 * Shutting down the old pool lets its queued tasks finish but accepts no new ones, and new
	 * requests go to the new pool. Core and maximum sizes are both count, so the unbounded queue
	 * holds any extra requests.
	 */
	public void setThreadCount(int count) {
		if (pool != null) {
			pool.shutdown();
		}
		pool = new ThreadPoolExecutor(count, count, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// idle threads end, so a loader left behind by its activity keeps none
		pool.allowCoreThreadTimeOut(true);
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/**
	 * Disabling drops the whole memory layer. Enabling again starts an empty cache, and an
	 * existing one is kept.
	 */
	public void setMemoryCacheEnabled(boolean enabled) {
		if (!enabled) {
			memoryCache = null;
		} else if (memoryCache == null) {
			// The limit is an eighth of the VM's maximum heap, counted in bytes by sizeOf. For
			// example, a 64 MB heap gives an 8 MB cache.
			memoryCache = new LruCache<String, Bitmap>(
					(int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// The bitmap's pixel bytes. For example, 100x100 at ARGB_8888 is 400 bytes per
					// row times 100 rows, or 40000.
					return value.getRowBytes() * value.getHeight();
				}
			};
		}
	}

	/** A resource id shown while an image loads; 0 or less shows none. */
	public void setPlaceholderResId(int resId) {
		placeholderResId = resId;
	}

	public void loadImage(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			// Forgetting the view's task means an earlier task for it no longer matches
			// getLoadTask.
			loadTasks.remove(imageView);
			if (placeholderResId > 0) {
				imageView.setImageResource(placeholderResId);
			}
			return;
		}
		// A memory hit returns at once, with no task and no placeholder.
		Bitmap bitmap = memoryCache != null ? memoryCache.get(url) : null;
		if (bitmap != null) {
			loadTasks.remove(imageView);
			if (hasBackground) {
				imageView.setBackgroundColor(backgroundColor);
			}
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (placeholderResId > 0) {
			imageView.setImageResource(placeholderResId);
		}
		// The task is registered before it runs, so it is the view's latest by the time it can
		// finish.
		BitmapLoadTask task = new BitmapLoadTask(this, imageView);
		loadTasks.put(imageView, new WeakReference<BitmapLoadTask>(task));
		task.executeOnExecutor(pool, url);
	}

	/**
	 * Downloads and decodes the image at url; null on any failure.
	 */
	Bitmap downloadBitmap(String url) {
		HttpUtil.disableKeepAlive();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 s; a timeout is an IOException and gives
			// null.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Any status other than 200, redirects included, gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = new BufferedInputStream(conn.getInputStream(), 8192);
			// decodeStream returns null for data it cannot decode. The finally block closes the
			// stream and disconnects on every path.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
