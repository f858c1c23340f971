/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.core.ExternalInputInfo;
import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.sessions.LaunchSession;

import java.util.List;

public interface ExternalInputControl extends CapabilityMethods {
	interface ExternalInputListListener extends ResponseListener<List<ExternalInputInfo>> {
	}

	void getExternalInputList(ExternalInputListListener listener);

	void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener);

	void launchInputPicker(Launcher.AppLaunchListener listener);

	void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener);
}
