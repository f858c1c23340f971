package com.cynolio.wifi;

import com.cynolio.wifi.network.HostBean;
import com.cynolio.wifi.network.MacAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the computers this device knows on its network. Blocking: call it off the UI thread.
 */
public class NetworkInitializer {
	/**
	 * Comma-separated addresses listed instead of the ARP table's hosts; unset on a phone. Runs and
	 * tests set it to 127.0.0.1, so no host of a real network is probed.
	 */
	public static final String HOSTS_PROPERTY = "com.cynolio.wifi.network.hosts";

	public static List<HostBean> getComputersOnNetwork() {
		String hosts = System.getProperty(HOSTS_PROPERTY);
		if (hosts == null) {
			// Without the property, the hosts come from the ARP table.
			return MacAddress.readArpTable();
		}
		List<HostBean> listed = new ArrayList<HostBean>();
		// Entries are trimmed; an empty property gives one host with an empty address.
		for (String ip : hosts.split(",")) {
			HostBean host = new HostBean();
			host.ipAddress = ip.trim();
			// A host whose hardware address cannot be read is still listed, with an empty hardware
			// address.
			try {
				host.hardwareAddress = MacAddress.getHardwareAddress(host.ipAddress);
			} catch (Exception e) {
				host.hardwareAddress = "";
			}
			listed.add(host);
		}
		return listed;
	}
}
