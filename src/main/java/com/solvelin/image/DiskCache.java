/*
 * Implements Volley's image cache over files. getBitmap and lookup decode the file named by the
 * key. putBitmap either refreshes an existing file's modification time or writes the bitmap to a
 * temporary file in the folder, renames it to the key, and then calls trim. trim sums the folder's
 * file sizes and deletes files oldest first until the total fits cacheSize. A static lock, shared
 * by every instance, serializes trims.
 */
package com.solvelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A bitmap file cache: one file per key, flat in the external cache folder named after its
 * {@link CacheConfig}, kept within cacheSize bytes by dropping the oldest files. Called from the
 * loader's worker threads; several instances may share one folder, so each file is written under
 * a temporary name and renamed into place.
 */
public class DiskCache implements com.android.volley.toolbox.ImageLoader.ImageCache {
	private static final String TEMP_SUFFIX = ".tmp";
	/**
	 * Static, so trims of all instances wait on one lock, since instances may share a folder.
	 */
	private static final Object trimLock = new Object();
	private final File cacheDir;
	private final int cacheSize;

	/**
	 * The folder is not created here; putBitmap creates it on first write.
	 */
	public DiskCache(Context context, CacheConfig config) {
		File root = context.getExternalCacheDir();
		if (root == null) {
			// no external storage mounted
			root = context.getCacheDir();
		}
		cacheDir = new File(root, config.name);
		cacheSize = config.cacheSize;
	}

	@Override
	public Bitmap getBitmap(String key) {
		return lookup(key);
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		// The key is used directly as the file name, so it must be a valid single file name.
		File file = new File(cacheDir, key);
		// The touch matters because trim deletes by modification time, oldest first.
		if (file.exists()) {
			// already stored; mark it as recently used
			file.setLastModified(System.currentTimeMillis());
			return;
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File temp = null;
		OutputStream out = null;
		boolean written = false;
		try {
			// createTempFile picks a unique name, so two writers of the same key never share a
			// temporary file. The name ends in TEMP_SUFFIX so trim skips it.
			temp = File.createTempFile("img" + key + "_", TEMP_SUFFIX, cacheDir);
			out = new BufferedOutputStream(new FileOutputStream(temp), 8192);
			// Bitmaps with alpha are stored as PNG, which keeps transparency. Others are stored as
			// JPEG at quality 90.
			written = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				written = false;
			}
		}
		if (temp != null) {
			// If the compress or close failed, or another writer already renamed its file to this
			// key, the temporary file is deleted rather than left in the folder.
			if (!written || !temp.renameTo(file)) {
				temp.delete();
			}
		}
		trim();
	}

	/**
	 * Returns the bitmap stored under key, or null when there is none.
	 */
	public Bitmap lookup(String key) {
		File file = new File(cacheDir, key);
		if (!file.exists()) {
			return null;
		}
		// decodeFile returns null for a file that cannot be decoded, so callers get null for
		// either a missing or a broken entry.
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Deletes the oldest files until the folder holds at most cacheSize bytes. */
	private void trim() {
		synchronized (trimLock) {
			// listFiles returns null when the folder does not exist yet.
			File[] files = cacheDir.listFiles();
			if (files == null) {
				return;
			}
			long total = 0;
			for (File f : files) {
				total += f.length();
			}
			if (total <= cacheSize) {
				return;
			}
			// Modification times are read once before sorting, so the comparator sees fixed values
			// even if files are touched during the trim.
			final long[] modified = new long[files.length];
			Integer[] order = new Integer[files.length];
			for (int i = 0; i < files.length; i++) {
				modified[i] = files[i].lastModified();
				order[i] = i;
			}
			Arrays.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return modified[a] < modified[b] ? -1 : (modified[a] == modified[b] ? 0 : 1);
				}
			});
			// For example, with cacheSize 100 and files of 60 (oldest), 50 and 30 bytes, the total
			// is 140. Deleting the 60-byte file brings it to 80, and the loop stops. A file that
			// fails to delete leaves the total unchanged, and the next oldest is tried.
			for (int i = 0; i < order.length && total > cacheSize; i++) {
				File f = files[order[i]];
				if (f.getName().endsWith(TEMP_SUFFIX)) {
					// another instance is still writing it
					continue;
				}
				long length = f.length();
				// The length is read before deleting, because a deleted file reports length 0.
				if (f.delete()) {
					total -= length;
				}
			}
		}
	}
}
