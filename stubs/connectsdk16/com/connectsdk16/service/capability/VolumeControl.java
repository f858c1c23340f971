/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceSubscription;

public interface VolumeControl extends CapabilityMethods {
	interface MuteListener extends ResponseListener<Boolean> {
	}

	/** The volume from 0 to 1. */
	interface VolumeListener extends ResponseListener<Float> {
	}

	void getMute(MuteListener listener);

	void getVolume(VolumeListener listener);

	ServiceSubscription<MuteListener> subscribeMute(MuteListener listener);

	ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);

	void setVolume(float volume, ResponseListener<Object> listener);

	void setMute(boolean mute, ResponseListener<Object> listener);

	void volumeUp(ResponseListener<Object> listener);

	void volumeDown(ResponseListener<Object> listener);
}
