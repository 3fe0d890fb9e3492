package com.solvelin.imagepager;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.solvelin.hksilicon.R;

/**
 * Scans the app's picture directory once the connection opens, then disconnects when the scan
 * completes.
 */
class MediaScannerListener implements MediaScannerConnection.MediaScannerConnectionClient {
    final ImagePagerActivity activity;
    
    MediaScannerListener(ImagePagerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onMediaScannerConnected() {
        StringBuilder builder = new StringBuilder();
        builder.append(Environment.getExternalStorageDirectory().getPath())
            .append("/")
            .append(activity.getString(R.string.app_name))
            .append("/pic");
        // Scans the directory path, not the single saved file.
        activity.mediaScanner.scanFile(builder.toString(), "image/*");
    }
    
    @Override
    public void onScanCompleted(String path, Uri uri) {
        activity.mediaScanner.disconnect();
    }
}
