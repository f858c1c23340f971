/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.service.capability.listeners.ResponseListener;

public interface MediaControl extends CapabilityMethods {
	void play(ResponseListener<Object> listener);

	void pause(ResponseListener<Object> listener);

	void stop(ResponseListener<Object> listener);

	void rewind(ResponseListener<Object> listener);

	void fastForward(ResponseListener<Object> listener);

	void seek(long position, ResponseListener<Object> listener);
}
