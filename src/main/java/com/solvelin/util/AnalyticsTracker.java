/*
 * Wraps one Google Analytics tracker made from a configuration resource and sends screen, event
 * and campaign hits through it; every method does nothing when the tracker could not be created.
 */
package com.solvelin.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

	
	private Tracker tracker;
	public AnalyticsTracker(Context context, int configResId){
		tracker = GoogleAnalytics.getInstance(context).newTracker(configResId);
		if(tracker == null){
			Log.e("GATracker","can't not create tracker");
		}
	}
    public void trackScreen(String name){
    	if(tracker != null){
    		// The screen name is set on the tracker itself, so it also applies to later hits.
    		tracker.setScreenName(name);
    		tracker.send(new HitBuilders.AppViewBuilder().build());
    	}
    }
    public void trackEvent(String category,String action,String label,long value){
    	if(tracker != null){
    		tracker.send(new HitBuilders.EventBuilder()
    		.setCategory(category)
    		.setAction(action)
    		.setLabel(label)
    		.setValue(value)
    		.build());   
    	}
    }	
    public void trackCampaign(String url){
    	if(tracker != null){
    		// Campaign parameters are read from the URL's query and attached to an app-view hit.
    		tracker.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(url).build());
    	}
    }
}
