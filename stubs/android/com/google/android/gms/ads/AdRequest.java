package com.google.android.gms.ads;

/**
 * STAND-IN for the AdMob SDK (not served here): it fills no ad and sends nothing; requests are
 * only logged (tag "AdsStandIn").
 */
public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
