/*
 * Looks up a host's hardware address by reading every entry of the Linux ARP table.
 * getHardwareAddress scans the list that readArpTable builds and throws IOException when the IP is
 * absent. An unreadable table yields an empty list, so every lookup then fails.
 */
package com.cynolio.wifi.network;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hardware addresses of hosts on the local network, read from the kernel's ARP table.
 */
public class MacAddress {
	private static final String ARP_TABLE = "/proc/net/arp";
	private static final String NO_MAC = "00:00:00:00:00:00";

	/**
	 * Returns the first entry whose IP string matches exactly.
	 */
	public static String getHardwareAddress(String ip) throws IOException {
		for (HostBean host : readArpTable()) {
			if (host.ipAddress.equals(ip)) {
				return host.hardwareAddress;
			}
		}
		throw new IOException("no hardware address known for " + ip);
	}

	public static List<HostBean> readArpTable() {
		List<HostBean> hosts = new ArrayList<HostBean>();
		try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
			// The first line is the column header, not a host.
			reader.readLine();
			String line;
			while ((line = reader.readLine()) != null) {
				// Columns are split on runs of whitespace: column 0 is the IP and column 3 the
				// hardware address.
				String[] columns = line.trim().split("\\s+");
				// Short lines and entries holding the NO_MAC placeholder are skipped.
				if (columns.length >= 4 && !NO_MAC.equals(columns[3])) {
					HostBean host = new HostBean();
					host.ipAddress = columns[0];
					host.hardwareAddress = columns[3];
					hosts.add(host);
				}
			}
		} catch (IOException e) {
			// no table readable: no hosts known
		}
		return hosts;
	}
}
