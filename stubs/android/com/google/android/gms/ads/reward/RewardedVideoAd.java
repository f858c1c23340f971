package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

/**
 * STAND-IN for the AdMob SDK (not served here): it fills no ad and sends nothing; requests are
 * only logged (tag "AdsStandIn").
 */
public interface RewardedVideoAd {
	void setRewardedVideoAdListener(RewardedVideoAdListener listener);

	void loadAd(String adUnitId, AdRequest request);

	void setImmersiveMode(boolean immersiveMode);

	boolean isLoaded();

	void show();
}
