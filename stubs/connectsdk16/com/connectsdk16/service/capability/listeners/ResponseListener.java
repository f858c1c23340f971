/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability.listeners;

import com.connectsdk16.service.command.ServiceCommandError;

/** The answer to one command, on the main thread. */
public interface ResponseListener<T> {
	void onSuccess(T object);

	void onError(ServiceCommandError error);
}
