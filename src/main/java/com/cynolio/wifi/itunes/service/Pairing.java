package com.cynolio.wifi.itunes.service;

import com.cynolio.wifi.itunes.network.http.daap.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A remote waiting to be paired: it announces itself by mDNS (_touch-remote._tcp, its guid in
 * "Pair") and answers the library's pair request, sent when a person types the passcode into the
 * library, only when the request's code is the one that the guid and the passcode make.
 */
public class Pairing {
	/**
	 * Guids being announced, so a repeated connect does not open a second socket and mDNS service.
	 */
	private static final Set<String> WAITING = new HashSet<String>();
	private final String guid;
	private final String passcode;
	private final ServerSocket server;
	private final JmDNS mdns;

	/** Announces the guid for pairing, unless it waits already. */
	public static void announce(InetAddress phone, String guid, String passcode) throws IOException {
		synchronized (WAITING) {
			// The lock is held during construction, so two callers cannot both start the same
			// guid.
			if (WAITING.add(guid)) {
				new Pairing(phone, guid, passcode);
			}
		}
	}

	private Pairing(InetAddress phone, String guid, String passcode) throws IOException {
		this.guid = guid;
		this.passcode = passcode;
		// Any free port with a backlog of 5, bound to the phone's address; the mDNS record gives
		// the port.
		server = new ServerSocket(0, 5, phone);
		Thread answering = new Thread(new Runnable() {
			@Override
			public void run() {
				// Serves one request per connection until the server closes after a successful
				// pair.
				while (!server.isClosed()) {
					try (Socket client = server.accept()) {
						answer(client);
					} catch (IOException e) {
						// closed, or a broken request
					}
				}
			}
		}, "iTunesPairing");
		answering.setDaemon(true);
		answering.start();
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("DvNm", "WiFi Remote");
		txt.put("RemV", "10000");
		txt.put("DvTy", "iPod");
		txt.put("RemN", "Remote");
		txt.put("txtvers", "1");
		// Pair carries the guid that the library is to pair with.
		txt.put("Pair", guid);
		mdns = JmDNS.create(phone, "remote-" + guid);
		mdns.registerService(ServiceInfo.create("_touch-remote._tcp.local.", guid, server.getLocalPort(), 0, 0, txt));
	}

	/** MD5 of the guid and each passcode digit followed by a NUL, in upper-case hex. */
	static String pairingCode(String guid, String passcode) {
		// For passcode "12" the text is the guid, then 1, NUL, 2, NUL.
		StringBuilder text = new StringBuilder(guid);
		for (char digit : passcode.toCharArray()) {
			text.append(digit).append('\0');
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			// Padded to 32 hex digits, so leading zero bytes keep their place.
			return String.format("%032X", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void answer(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) {
			head.write(c);
			// Reads one byte at a time up to the blank line after the headers, so no byte past
			// them is consumed.
			if (head.toString("US-ASCII").endsWith("\r\n\r\n")) {
				break;
			}
		}
		String request = head.toString("US-ASCII");
		// When the pattern does not match, code is the whole request and the comparison fails.
		String code = request.replaceAll("(?s)^GET /pair\\?(?:.*&)?pairingcode=([0-9A-Fa-f]+).*", "$1");
		OutputStream out = client.getOutputStream();
		// The request's code is upper-cased before the comparison, because pairingCode is upper
		// case.
		if (!request.startsWith("GET /pair?") || !code.toUpperCase(Locale.US).equals(pairingCode(guid, passcode))) {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		// cmpg is the guid as 8 big-endian bytes, parsed unsigned because a guid can exceed
		// Long.MAX_VALUE.
		fields.write(Response.field("cmpg", ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(guid, 16)).array()));
		fields.write(Response.field("cmnm", "WiFi Remote"));
		fields.write(Response.field("cmty", "iPod"));
		byte[] body = Response.field("cmpa", fields.toByteArray());
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-dmap-tagged\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
		// paired: no longer announced
		mdns.close();
		// Closing the server ends the answering loop.
		server.close();
		// Removed only after a successful pair, so the guid can be announced again.
		synchronized (WAITING) {
			WAITING.remove(guid);
		}
	}
}
