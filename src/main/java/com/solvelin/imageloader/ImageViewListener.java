package com.solvelin.imageloader;

import android.content.res.Resources;
import android.widget.ImageView;

import com.a.a.a.s;
import com.a.a.a.t;
import com.a.a.aa;

class ImageViewListener implements t {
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
	public void a(s imageRequest, boolean immediate) {
		imageView.setTag(null);
		if (imageRequest.b() != null) {
			boolean fadeEnabled = fadeIn && !immediate;
			NetworkImageLoader.applyBitmap(imageView, imageRequest.b(), resources, fadeEnabled);
		} else {
			if (placeholderResId != 0)
				imageView.setImageResource(placeholderResId);
		}
	}

	@Override
	public void a(aa error) {
		if (errorResId != 0)
			imageView.setImageResource(errorResId);
	}
}
