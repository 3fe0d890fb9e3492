/*
 * Volley callback that puts a finished image into one ImageView. It fades the image in only for
 * network results and falls back to placeholder or error resources, where an id of 0 means none.
 */
package com.solvelin.imageloader;

import android.content.res.Resources;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

class ImageViewListener implements ImageLoader.ImageListener {
	private final boolean fadeIn;
	private final ImageView imageView;
	private final int placeholderResId;
	private final Resources resources;
	private final int errorResId;

	ImageViewListener(ImageView imageView, Resources res, boolean fadeIn,
			int placeholderResId, int errorResId) {
		this.imageView = imageView;
		this.resources = res;
		this.fadeIn = fadeIn;
		this.placeholderResId = placeholderResId;
		this.errorResId = errorResId;
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer imageRequest, boolean immediate) {
		// Clears the tag that loadImage set, so a later loadImage for this view finds no pending
		// container and requests again.
		imageView.setTag(null);
		if (imageRequest.getBitmap() != null) {
			// immediate is true when Volley answers inside get from its memory cache, so cached
			// images appear without the fade.
			boolean fadeEnabled = fadeIn && !immediate;
			NetworkImageLoader.applyBitmap(imageView, imageRequest.getBitmap(), resources, fadeEnabled);
		} else {
			// A null bitmap here is the immediate reply on a cache miss; the placeholder stays
			// until the network result arrives.
			if (placeholderResId != 0)
				imageView.setImageResource(placeholderResId);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (errorResId != 0)
			imageView.setImageResource(errorResId);
	}
}
