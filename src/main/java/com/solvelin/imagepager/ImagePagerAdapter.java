package com.solvelin.imagepager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * Supplies one ImageFragment per entry of the activity's imageUrls. Whenever the pager settles on
 * a page, it passes that fragment's ZoomImageView to the ImageViewPager and records the fragment
 * as the activity's currentFragment, which the download button uses.
 */
class ImagePagerAdapter extends FragmentStatePagerAdapter {
    final ImagePagerActivity activity;
    
    public ImagePagerAdapter(ImagePagerActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override  
    public Fragment getItem(int pos) {	     
	     return ImageFragment.newInstance((String)activity.imageUrls.get(pos));    
	}

    @Override  
    public int getCount() {  
        return activity.imageUrls.size();  
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        
        // The check guards the cast; the zoom view is handed over on every call, but the fragment
        // only when it changed.
        if(object instanceof ImageFragment){
            ZoomImageView zoomView = ((ImageFragment)object).getZoomImageView(); 
            activity.viewPager.setZoomImageView(zoomView);
            if(!object.equals(activity.currentFragment)){
                activity.currentFragment = (ImageFragment)object;
            }
        }
        
    }
}
