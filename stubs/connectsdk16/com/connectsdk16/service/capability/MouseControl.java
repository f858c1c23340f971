/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

public interface MouseControl extends CapabilityMethods {
	void connectMouse();

	void disconnectMouse();

	void click();

	void move(double dx, double dy);
}
