// Stand-in for the legacy AdMob mediation listener the app's custom banner reports to.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	void onDismissScreen();

	void onFailedToReceiveAd();

	void onLeaveApplication();

	void onReceivedAd(View view);

	void onClick();

	void onPresentScreen();
}
