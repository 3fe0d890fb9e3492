package com.solvelin.imagepager;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans the image just saved once the connection opens, then disconnects when the scan
 * completes.
 */
class MediaScannerListener implements MediaScannerConnection.MediaScannerConnectionClient {
    final ImagePagerActivity activity;
    
    MediaScannerListener(ImagePagerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onMediaScannerConnected() {
        activity.mediaScanner.scanFile(activity.savedImagePath, "image/*");
    }
    
    @Override
    public void onScanCompleted(String path, Uri uri) {
        activity.mediaScanner.disconnect();
    }
}
