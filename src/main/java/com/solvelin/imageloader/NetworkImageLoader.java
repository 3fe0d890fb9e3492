/*
 * Volley ImageLoader wired to a disk-backed RequestQueue and the in-memory ImageCache, both reused
 * from CacheFragments of the activity when those fragments already hold them. loadImage tags each
 * ImageView with its ImageContainer so that it can skip a repeated URL and cancel a stale request.
 * ImageViewListener calls back into applyBitmap to show results, with an optional fade.
 */
package com.solvelin.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

public class NetworkImageLoader extends ImageLoader {
	private static final ColorDrawable transparentDrawable;
	private int errorResId;
	private boolean fadeIn;
	private int height;
	private int placeholderResId;
	private Resources resources;
	private int width;

	static {
		transparentDrawable = new ColorDrawable(
				android.R.color.transparent);
	}

	public NetworkImageLoader(final FragmentActivity activity,
			final String cacheName, final int memCacheSize,
			final int placeholderImageResId, final int errorImageResId,
			final int diskCacheSize) {
		// The queue's fragment tag is "ImageLoaderEx_" plus cacheName, while the memory cache uses
		// cacheName alone, so the two held objects never share a fragment.
		super(getRequestQueue(activity, cacheName, diskCacheSize), com.solvelin.imageloader.ImageCache.obtain(activity.getSupportFragmentManager(),
				cacheName, memCacheSize));
		resources = activity.getResources();
		placeholderResId = placeholderImageResId;
		errorResId = errorImageResId;
	}

	private static RequestQueue createRequestQueue(Context context,
			String cacheName, final int cacheSize) {
		// From API 11 the HttpURLConnection stack is used; older devices get an Apache client
		// stack whose user agent comes from ImageUtils.getUserAgent.
		final BasicNetwork network = new BasicNetwork(ImageUtils.hasHoneycomb() ? new HurlStack()
				: new HttpClientStack(AndroidHttpClient.newInstance(ImageUtils.getUserAgent(context))));
		// cacheSize is the disk cache limit in bytes, and the cache lives in a directory named
		// after cacheName.
		final DiskBasedCache diskCache = new DiskBasedCache(NetworkImageLoader.getDiskCacheFile(context, cacheName), cacheSize);
		final RequestQueue requestQueue = new RequestQueue(diskCache, network);
		// start launches the queue's cache and network dispatcher threads; without it, queued
		// requests would never run.
		requestQueue.start();
		return requestQueue;
	}

	public static RequestQueue getRequestQueue(
			FragmentActivity fragmentActivity, String cacheName,
			int diskCacheSize) {
		CacheFragment holder = null;
		RequestQueue requestQueue = null;
		if (fragmentActivity.getSupportFragmentManager() != null) {
			holder = getOrCreateFragment(
					fragmentActivity.getSupportFragmentManager(), "ImageLoaderEx_" + cacheName);
		}
		requestQueue = (RequestQueue) holder.getHeldCache();
		// A queue the fragment already holds is reused, so no second set of dispatcher threads is
		// started.
		if (requestQueue == null) {
			requestQueue = createRequestQueue(fragmentActivity, cacheName, diskCacheSize);
			if (holder != null)
				holder.setHeldCache(requestQueue);
		}
		return requestQueue;
	}

	private static CacheFragment getOrCreateFragment(
			FragmentManager fragmentManager, String tag) {
		CacheFragment holder = (CacheFragment) fragmentManager
				.findFragmentByTag(tag);
		if (holder == null) {
			holder = new CacheFragment();
			fragmentManager.beginTransaction().add(holder, tag).commitAllowingStateLoss();
		}
		return holder;
	}

	public static File getDiskCacheFile(Context ctx, String cacheName) {
		String cachePath = null;
		// The external cache directory is chosen when storage is mounted or not removable;
		// otherwise the app's internal cache directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			File externalCacheDir = ctx.getExternalCacheDir();//own folder under sdcard/android/data.
			cachePath = externalCacheDir.getPath();
		}
		else
			cachePath = ctx.getCacheDir().getPath();

		// For example, a cache path "<cache>" and the name "images" give "<cache>/images".
		String path = new StringBuilder(cachePath).append(File.separator)
				.append(cacheName).toString();
		return new File(path);
	}

    static void applyBitmap(ImageView imageView, Bitmap bitmap,
                            Resources resources, boolean fadeEnabled) {
        // The fade crosses from the current drawable, or the transparent one if the view has none,
        // to the new bitmap over 120 ms.
        if (fadeEnabled) {
            Drawable actualDrawable = (imageView.getDrawable() != null) ? imageView.getDrawable() : transparentDrawable;
            Drawable targetDrawable = new BitmapDrawable(resources, bitmap);
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{actualDrawable, targetDrawable});
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(120);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

	private static ImageListener createListener(
			Resources resources, ImageView imageView,
			int placeholderResId, int errorResId, boolean fadeEnabled) {
		return new ImageViewListener(imageView, resources, fadeEnabled,
				placeholderResId, errorResId);
	}

	/**
	 * Uses the loader's stored placeholder and error ids, and its width and height fields as the
	 * maximum decode size.
	 */
	public ImageContainer load(String requestUrl,
			ImageView imageView) {
		return loadImage(requestUrl, imageView, placeholderResId, errorResId,
				width, height);
	}

	public ImageContainer loadImage(final String requestUrl, final ImageView imageView,
			int placeholderImageResId, int errorImageResId, int maxWidth, int maxHeight) {
		ImageContainer request = null;
		// The tag holds the ImageContainer of the view's current request; a tag of any other type
		// counts as no request.
		if (imageView.getTag() != null
				&& (imageView.getTag() instanceof ImageContainer))
			request = (ImageContainer) imageView.getTag();
		final String url = request != null ? request.getRequestUrl() : null;
		// Example: a view tagged with a request for A and asked for B cancels A, starts B and tags
		// B; asked for A again while A is tagged, nothing changes and the same container is
		// returned.
		if (requestUrl == null || !requestUrl.equals(url)) {
			if (request != null) {
				request.cancelRequest();
				imageView.setTag(null);
			}
			if (requestUrl != null) {
				final ImageListener listener = createListener(resources, imageView, 
						placeholderImageResId, errorImageResId, fadeIn);
				// get can call the listener's onResponse before it returns, and that clears the
				// tag, so the tag is set only after get.
				request = get(requestUrl, listener, maxWidth, maxHeight);
				imageView.setTag(request);
			} else {
				// remove default image
				if (placeholderImageResId != 0)
					imageView.setImageResource(placeholderImageResId);
				imageView.setTag(null);
			}
		}
		return request;
	}
}
