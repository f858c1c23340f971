package com.cynolio.wifi.network;

/**
 * A host seen on the local network.
 */
public class HostBean {
	/**
	 * Both are filled from one ARP table row, as the text appears there.
	 */
	public String ipAddress;
	public String hardwareAddress;
}
