package com.google.android.gms.ads;

/**
 * STAND-IN for the AdMob SDK (not served here): it fills no ad and sends nothing; requests are
 * only logged (tag "AdsStandIn").
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
