/*
 * Loads one bitmap for one ImageView off the UI thread. doInBackground tries the owner's memory
 * cache, then downloads, then stores the result, and onPostExecute puts it on the view. The view
 * is held weakly and rechecked through getTargetView before each step, so the work stops once the
 * view is bound to a different task.
 */
package com.solvelin.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The actual AsyncTask that will asynchronously download the image.
 */
class BitmapLoadTask extends
		AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> viewRef;
	String url;
	final ImageLoader owner;

	public BitmapLoadTask(ImageLoader imageLoader,
			ImageView imageView) {
		owner = imageLoader;
		viewRef = new WeakReference<ImageView>(imageView);
	}

	/**
	 * Returns the view only while ImageLoader.getLoadTask still reports this task for it; a
	 * collected view or a newer task gives null.
	 */
	private ImageView getTargetView() {
		ImageView imageView = viewRef.get();
		if (this == ImageLoader.getLoadTask(imageView)) {
			return imageView;
		}
		return null;
	}

	protected Bitmap decodeBitmap(String... params) {
		url = params[0];
		Bitmap bitmap = null;
		// The key is the URL's hash code as text, so a hash of -42 gives "-42"; the same key is
		// used for lookup and for store.
		final String key = String.valueOf(url.hashCode());
		if (owner.imageCache != null && !isCancelled()
				&& getTargetView() != null && !owner.released) {
			bitmap = owner.imageCache.lookup(key);
		}

		// if the bitmap was not found in the cache then download it
		if (bitmap == null && !isCancelled() && getTargetView() != null
				&& !owner.released) {
			bitmap = owner.downloadBitmap(url);
		}
		// add bitmap to the cache, if we have one
		if (bitmap != null && owner.imageCache != null) {
			owner.imageCache.putBitmap(key, bitmap);
		}
		return bitmap;
	}

	protected void showBitmap(Bitmap bitmap) {
		if (isCancelled() || owner.released) {
			bitmap = null;
		}
		final ImageView imageView = getTargetView();
		if (imageView != null && bitmap != null) {
			if (owner.hasBackground) {
				imageView.setBackgroundColor(owner.backgroundColor);
			}
			ImageLoader.applyBitmap(owner, imageView, bitmap);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return decodeBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);
	}
	}
