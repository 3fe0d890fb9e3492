/*
 * Shows one image of the pager. The URL arrives in the arguments bundle under "url" and is kept
 * across recreation through the saved state. Once the view exists, the host activity's
 * NetworkImageLoader loads that URL into the ZoomImageView, so onAttach must have fetched the
 * loader before onViewCreated runs. The view reports back through ZoomStateListener, and
 * onImageLoaded hides the spinner and sets the flag that ImagePagerActivity checks before it saves
 * the bitmap.
 */
package com.solvelin.imagepager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.solvelin.hksilicon.R;
import com.solvelin.imageloader.ImageCacheProvider;
import com.solvelin.imageloader.NetworkImageLoader;

public class ImageFragment extends Fragment implements ZoomStateListener {
    
    private String imageUrl;
    private ZoomImageView zoomImageView; 
    private ProgressBar progressBar;
    private boolean loaded;
    private ImageLoader.ImageContainer bitmapRequest;
    private NetworkImageLoader imageLoader;
    
    
    /**
     * Stores the URL in the arguments bundle, which the framework restores when it recreates the
     * fragment, so no constructor parameters are needed.
     */
    public static ImageFragment newInstance(String url) {
        final ImageFragment fragment = new ImageFragment();
    
        final Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }
    
    public ZoomImageView getZoomImageView(){
        return zoomImageView;
    }
    
    @Override  
    public void setArguments(Bundle args) {  
        super.setArguments(args);  
        // Overridden so that imageUrl is filled as soon as arguments are set, before onCreate
        // runs.
        imageUrl = args.getString("url");      
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);  
        // onViewCreated calls imageLoader.load, so the host activity has to implement
        // ImageCacheProvider.
        if (activity instanceof ImageCacheProvider){
			this.imageLoader = ((ImageCacheProvider) activity).getImageCache();
		}
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        if(savedInstanceState != null) {  
            imageUrl = savedInstanceState.getString("url");                
        }   
    } 
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        View view = inflater.inflate(R.layout.fragment_image_layout, null);
        progressBar=(ProgressBar)view.findViewById(R.id.ImageProgressBar);
        zoomImageView = (ZoomImageView)view.findViewById(R.id.zoomImageView);
        // Registers this fragment so the view's setImageBitmap or setImageDrawable calls
        // onImageLoaded once a sized image arrives.
        zoomImageView.setOnZoomImageStateChangeListener(this);   
        return view;  
    }
    
    @Override  
    public void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        outState.putString("url", imageUrl);  
    }  
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); 
        progressBar.setVisibility(View.VISIBLE);
        // The returned container is kept so that getBitmap can read the loaded bitmap later.
        bitmapRequest = imageLoader.load(imageUrl, zoomImageView);
    }
    
    public boolean isLoaded(){
        return loaded;
    }
     
    public Bitmap getBitmap(){
        // Null until onViewCreated has started a load.
        return bitmapRequest == null ? null : bitmapRequest.getBitmap();
    }
    
    public String getImageUrl(){
    	    return imageUrl;
    }

	@Override
	public void onImageLoaded(boolean loaded) {
		// Reached from ZoomImageView when an image with positive width is set.
		progressBar.setVisibility(View.INVISIBLE);
		this.loaded = true;
	}

	@Override
	public void onTagChanged(String tag) {	

	}

	@Override
	public void onZoomStateChanged(boolean zoomIn) {
	}   
}
