package com.cynolio.wifi;

import com.cynolio.wifi.network.HostBean;
import com.cynolio.wifi.network.MacAddress;

import java.util.List;

/**
 * Lists the computers this device knows on its network. Blocking: call it off the UI thread.
 */
public class NetworkInitializer {

	public static List<HostBean> getComputersOnNetwork() {
		return MacAddress.readArpTable();
	}
}
