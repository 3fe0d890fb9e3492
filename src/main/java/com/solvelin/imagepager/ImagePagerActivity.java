/*
 * Hosts a full-screen pager over a list of image URLs taken from the intent extras "array" and
 * "pos". It hands the one NetworkImageLoader it creates to every ImageFragment through
 * ImageCacheProvider. ImagePagerAdapter keeps currentFragment and the pager's zoom view pointing
 * at the visible page. The download button saves that page's bitmap with SaveImageTask, which
 * stores the path in savedImagePath and connects mediaScanner; MediaScannerListener then scans
 * that path and disconnects. The package-private fields are the state those helper classes read
 * and write.
 */
package com.solvelin.imagepager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.solvelin.hksilicon.R;
import com.solvelin.imageloader.ImageCacheProvider;
import com.solvelin.imageloader.NetworkImageLoader;

import java.util.ArrayList;

public class ImagePagerActivity extends FragmentActivity implements View.OnClickListener, ImageCacheProvider{  
    ImageViewPager viewPager;  
    MediaScannerConnection mediaScanner;
    // the file SaveImageTask saved last, which MediaScannerListener scans
    String savedImagePath;
    ArrayList imageUrls;  
    ImageFragment currentFragment;
    private int currentPosition;  
    private ImageButton backButton, downloadButton;  
    private ImagePagerAdapter pagerAdapter;
    private NetworkImageLoader imageLoader; 

    private void saveCurrentImage() {           
        if(currentFragment != null){        	            
            Bitmap bitmap = currentFragment.getBitmap();
            if(bitmap == null) return;
            // The greedy pattern keeps only the text after the last slash, so "a/b/photo.jpg"
            // becomes "photo.jpg"; a URL with no slash is used unchanged.
            String fileName = currentFragment.getImageUrl().replaceAll(".*/([^/]+)", "$1");        	            
            StringBuilder builder = new StringBuilder();
            // The folder is a directory named after the app under external storage, with a pic
            // subfolder.
            builder.append(Environment.getExternalStorageDirectory().getPath())
                .append("/").append(getString(R.string.app_name))
                .append("/pic");
            String dir = builder.toString();			
			SaveImageTask task = new SaveImageTask(this, bitmap);
			// pass a String[] so doInBackground receives the array it casts to
			task.execute(new String[]{fileName, dir});
        }	 	
    }
    
	@Override  
	public NetworkImageLoader getImageCache() {
		// Created lazily on the first request, so every fragment that attaches shares this single
		// loader and its cache.
		if (imageLoader == null) {
			imageLoader = new NetworkImageLoader(
					this,"article_image_cache",5120, R.drawable.transparent_photo,
						0,
						20971520);
		}
		return imageLoader;
	}       

    @Override  
    public void onClick(View v) {  
        switch(v.getId()){
        case R.id.ImagePagerBackBtn:
            finish();
            break;
        case R.id.ImagePagerDownloadBtn:
            // Saving waits until the visible fragment has reported its image loaded.
            if(currentFragment != null && currentFragment.isLoaded()){
                saveCurrentImage();
            }
            break;
        }
    }  

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_imagepager);           
        // The connection is only created here; SaveImageTask connects it after a successful save.
        mediaScanner = new MediaScannerConnection(getApplicationContext(), new MediaScannerListener(this));
        
        if(savedInstanceState != null) {  
            imageUrls = savedInstanceState.getStringArrayList("url_list");  
            currentPosition = savedInstanceState.getInt("pos");            
        }else{
            imageUrls = new ArrayList(); 
            currentPosition = 0; 
        }
                
        Intent intent = getIntent();
        // When an intent is present, its extras replace any saved list and position.
        if(intent != null){        	
            currentPosition = intent.getIntExtra("pos", 0);
            imageUrls = intent.getStringArrayListExtra("array");
        }
        
        if(pagerAdapter == null) pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager());

        backButton = (ImageButton) findViewById(R.id.ImagePagerBackBtn);
        downloadButton = (ImageButton) findViewById(R.id.ImagePagerDownloadBtn);
        backButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);           
        viewPager = (ImageViewPager) findViewById(R.id.ImagePager);
        // Keeps two pages alive on each side of the current one, so neighbouring images are
        // already loading.
        viewPager.setOffscreenPageLimit(2);  
        viewPager.setPageMargin(120);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaScanner != null) {
            // Clearing the field makes SaveImageTask skip connecting when a save finishes after
            // destruction.
            if(mediaScanner.isConnected()) mediaScanner.disconnect();
            mediaScanner = null;
        }
    }    
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        outState.putInt("pos", currentPosition);  
        outState.putStringArrayList("url_list", imageUrls);       
    }  
}
