package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * STAND-IN for the AdMob SDK (not served here): it fills no ad and sends nothing; requests are
 * only logged (tag "AdsStandIn").
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdsStandIn", "banner requested");
	}
}
