/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.command;

/** A command that the TV refused or could not be sent. */
public class ServiceCommandError extends Exception {

	public ServiceCommandError(String message) {
		super(message);
	}

	public static ServiceCommandError notSupported() {
		return new ServiceCommandError("not supported");
	}
}
