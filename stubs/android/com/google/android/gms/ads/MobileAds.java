/*
 * Imitates AdMob's MobileAds: initialize only logs, and the rewarded ad never loads and reports no
 * fill to its listener at once, unlike AdMob, which requests ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * STAND-IN for the AdMob SDK (not served here): it fills no ad and sends nothing; requests are
 * only logged (tag "AdsStandIn").
 */
public class MobileAds {

	public static void initialize(Context context, String applicationId) {
		Log.i("AdsStandIn", "initialize " + applicationId);
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd() {
			private RewardedVideoAdListener listener;

			@Override
			public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
				this.listener = listener;
			}

			@Override
			public void loadAd(String adUnitId, AdRequest request) {
				Log.i("AdsStandIn", "rewarded ad requested for " + adUnitId);
				if (listener != null) {
					listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}

			@Override
			public void setImmersiveMode(boolean immersiveMode) {
			}

			@Override
			public boolean isLoaded() {
				return false;
			}

			@Override
			public void show() {
			}
		};
	}
}
