/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.core.TextInputStatusInfo;
import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceSubscription;

public interface TextInputControl extends CapabilityMethods {
	interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> {
	}

	ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);

	void sendText(String text);

	void sendEnter();

	void sendDelete();
}
