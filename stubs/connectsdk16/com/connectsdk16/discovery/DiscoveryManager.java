/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.discovery;

import com.connectsdk16.device.ConnectableDevice;
import com.connectsdk16.service.NetcastTVService;
import com.connectsdk16.service.WebOSTVService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds LG TVs by an SSDP search and reads each one's description (its name, model and UUID).
 */
public class DiscoveryManager {
	/**
	 * Where the search is sent (host:port): by default the SSDP group, as on a phone's network.
	 * Runs and tests point it at the stand-in TV on this machine.
	 */
	public static final String SSDP_ADDRESS_PROPERTY = "com.connectsdk16.ssdp.address";
	private static final String WEBOS_SEARCH_TARGET = "urn:lge-com:service:webos-second-screen:1";
	/** A Netcast TV answers as a media renderer. */
	private static final String NETCAST_SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";

	public interface DiscoveryListener {
		void onDeviceAdded(ConnectableDevice device);
	}

	/**
	 * Searches for the given time and reports each TV once; returns early when the calling thread
	 * is interrupted.
	 */
	public static void search(long millis, DiscoveryListener listener) throws IOException {
		String[] address = System.getProperty(SSDP_ADDRESS_PROPERTY, "239.255.255.250:1900").split(":");
		Set<String> seen = new HashSet<String>();
		long end = System.currentTimeMillis() + millis;
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String target : new String[] { WEBOS_SEARCH_TARGET, NETCAST_SEARCH_TARGET }) {
				byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
						+ target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(address[0], Integer.parseInt(address[1]))));
			}
			byte[] buffer = new byte[2048];
			while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
				socket.setSoTimeout((int) Math.max(1, Math.min(250, end - System.currentTimeMillis())));
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String message = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
				String location = header(message, "LOCATION");
				if (location != null && seen.add(location)) {
					ConnectableDevice device = describe(location, NETCAST_SEARCH_TARGET.equals(header(message, "ST")));
					if (device != null) {
						listener.onDeviceAdded(device);
					}
				}
			}
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1).trim() : "";
	}

	/**
	 * The TV at the description's address, with its webOS service or, for a media renderer made by
	 * LG, its Netcast service; null if it cannot be read or is no LG TV.
	 */
	private static ConnectableDevice describe(String location, boolean mediaRenderer) {
		try {
			URL url = new URL(location);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = url.openStream()) {
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					body.write(chunk, 0, n);
				}
			}
			String xml = body.toString("UTF-8");
			ConnectableDevice device = new ConnectableDevice(element(xml, "UDN").replace("uuid:", ""), url.getHost(),
					element(xml, "friendlyName"), element(xml, "modelName"));
			if (!mediaRenderer) {
				device.addService(new WebOSTVService(url.getHost(), WebOSTVService.PORT, null));
			} else if (element(xml, "manufacturer").startsWith("LG")) {
				device.addService(new NetcastTVService(url.getHost(), NetcastTVService.PORT, null));
			} else {
				return null;
			}
			return device;
		} catch (IOException e) {
			return null;
		}
	}
}
