/*
 * Saves a bitmap as a file, never overwriting: an existing file is reported, and a failed write
 * leaves no file behind.
 */
package com.solvelin.imagepager;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap to dir/fileName.
 */
class BitmapSaver {
    /**
     * @return 0 failed, 1 saved, 2 the file already exists
     */
    static int save(Bitmap bitmap, String fileName, String dir) {
        // The mkdirs result is not checked. If the folder is still missing, FileOutputStream
        // throws an IOException below, and 0 is returned.
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        // An existing file is left untouched, and nothing is written.
        if (file.exists()) {
            return 2;
        }
        // The extension is matched ignoring case, so "Photo.JPG" is saved as JPEG. Every other
        // name, including one without an extension, is saved as PNG.
        String lower = fileName.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            // Quality 100 is the highest for JPEG and is ignored by PNG.
            saved = bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                // A failed close may have lost buffered bytes, so the file is treated as not
                // saved.
                saved = false;
            }
        }
        if (!saved) {
            // leaves no partial file that a retry would take for an existing one
            file.delete();
            return 0;
        }
        return 1;
    }
}
