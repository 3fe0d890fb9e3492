/*
 * Relays PublisherAdView events to the mediation banner listener, mapping each ad callback onto
 * the matching mediation call and reading the loaded view and error texts from the CustomAd it was
 * made for.
 */
package com.solvelin.customview;

import android.util.Log;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.AdListener;

class CustomAdListener extends AdListener {
	final CustomAd customAd;
	private final CustomEventBannerListener listener;
	CustomAdListener(CustomAd customAd, CustomEventBannerListener listener){
		this.customAd = customAd;
		this.listener = listener;
	}
	@Override 
	public void onAdClosed() {
		super.onAdClosed();
		listener.onDismissScreen();
	} 	
	
	@Override 
	public void onAdFailedToLoad(int errorCode) { 
		super.onAdFailedToLoad(errorCode);
		listener.onFailedToReceiveAd();
		Log.e("CustomAd", "onAdFailedToLoad:" + customAd.getErrorReason(errorCode)); 
	} 	
	
	@Override 
	public void onAdLeftApplication() {
		super.onAdLeftApplication(); 
		listener.onLeaveApplication();
	} 
	
	@Override 
	public void onAdLoaded() { 
		super.onAdLoaded(); 
		// Hands over the view that requestBannerAd created and loaded.
		listener.onReceivedAd(customAd.adView);
	} 	
	@Override 
	public void onAdOpened() {
	    super.onAdOpened();
	    // An opened ad is reported first as a click and then as a presented screen.
	    listener.onClick();
	    listener.onPresentScreen();
	}
}
