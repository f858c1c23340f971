package com.cynolio.wifi.util;

import com.cynolio.wifi.sonos.xml.SonosSaxParser;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * The one UPnP control point that the remotes share, with its XML parser set.
 */
public class UpnpControlPoint {
	/**
	 * The address of the interface that the control point binds to and searches on; unset, it
	 * uses every interface, as a phone on its network needs. Runs and tests set it to 127.0.0.1.
	 */
	public static final String INTERFACE_PROPERTY = "com.cynolio.wifi.upnp.interface";
	private static ControlPoint controlPoint;

	public static synchronized ControlPoint getControlPoint() {
		if (controlPoint == null) {
			// Set before the first ControlPoint is built, so the library parses through
			// SonosSaxParser.
			UPnP.setXMLParser(new SonosSaxParser());
			controlPoint = newControlPoint();
		}
		return controlPoint;
	}

	/** A control point of its own (the Sonos remote's), on the interface that the setting names. */
	public static ControlPoint newControlPoint() {
		final String bindAddress = System.getProperty(INTERFACE_PROPERTY);
		if (bindAddress == null) {
			// Without the property, the library's own binding and search are used.
			return new ControlPoint();
		}
		// A static library setting, so it holds beyond this one control point.
		HostInterface.setInterface(bindAddress);
		return new ControlPoint() {
			/**
			 * The library sends its search from a socket that is not bound to the interface, so
			 * it would leave on the default route: this one searches on the interface set and
			 * hands each answer to the control point.
			 */
			@Override
			public void search(String target, int mx) {
				searchOn(this, bindAddress, target, mx);
			}
		};
	}

	private static void searchOn(final ControlPoint cp, final String bindAddress, String target, final int mx) {
		try {
			// Port 0 lets the system pick a free port; SSDP answers come back to the sender's
			// port.
			final MulticastSocket socket = new MulticastSocket(new InetSocketAddress(bindAddress, 0));
			// Multicast leaves on the interface that owns the address, not on the default route.
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(bindAddress)));
			SSDPSearchRequest request = new SSDPSearchRequest(target, mx);
			request.setLocalAddress(bindAddress);
			byte[] message = request.toString().getBytes();
			socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(SSDP.ADDRESS), SSDP.PORT));
			// The timeout applies to each receive: with mx 3, the search ends after 4 s with no
			// answer.
			socket.setSoTimeout((mx + 1) * 1000);
			// Answers are read on a thread of their own, so search returns right after sending.
			new Thread("UpnpSearch") {
				@Override
				public void run() {
					try {
						while (true) {
							// A new buffer for every answer, so a packet already handed on is
							// never overwritten.
							SSDPPacket packet = new SSDPPacket(new byte[SSDP.RECV_MESSAGE_BUFSIZE], SSDP.RECV_MESSAGE_BUFSIZE);
							packet.setLocalAddress(bindAddress);
							socket.receive(packet.getDatagramPacket());
							packet.setTimeStamp(System.currentTimeMillis());
							cp.searchResponseReceived(packet);
						}
					} catch (SocketTimeoutException e) {
						// the search time is over
					} catch (IOException e) {
						Debug.e("UpnpControlPoint", "search failed: " + e);
					} finally {
						// Closed on every exit, including the timeout.
						socket.close();
					}
				}
			}.start();
		} catch (IOException e) {
			// A failed send is only logged; that search then finds nothing.
			Debug.e("UpnpControlPoint", "search failed: " + e);
		}
	}
}
