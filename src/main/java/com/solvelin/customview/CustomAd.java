/*
 * Adapts the mediation custom-event banner interface to a PublisherAdView: requestBannerAd builds
 * and loads the view, a CustomAdListener forwards the view's events to the mediation listener, and
 * destroy releases it. The view is kept in adView so the listener can hand it over once loading
 * succeeds.
 */
package com.solvelin.customview;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class CustomAd implements CustomEventBanner {
	PublisherAdView adView;
	/**
	 * Maps a PublisherAdRequest error code to a short text for logging; any other code leaves the
	 * reason empty.
	 */
	final String getErrorReason(int errorCode) {
		String errorReason = "";
		switch(errorCode) { 
		case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR: 
			errorReason = "Internal error"; 
			break; 
		case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST: 
			errorReason = "Invalid request"; 
			break; 
		case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR: 
			errorReason = "Network Error"; 
			break; 
		case PublisherAdRequest.ERROR_CODE_NO_FILL: 
			errorReason = "No fill"; 
			break;
		
		} 
		return errorReason;
	} 	
	@Override
	public void destroy() {
		// adView stays null until requestBannerAd runs, so destroy may be called first.
		if(adView != null){
			adView.destroy();
		}
	}

	@Override
	public void requestBannerAd(CustomEventBannerListener listener,
			Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra) {
		
		adView = new PublisherAdView(activity);
		adView.setAdUnitId(serverParameter);
		// Always requests a smart banner, so the adSize passed in is not used.
		adView.setAdSizes(com.google.android.gms.ads.AdSize.SMART_BANNER);
		adView.setAdListener(new CustomAdListener(this,listener));
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

}
