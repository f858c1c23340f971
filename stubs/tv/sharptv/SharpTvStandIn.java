/*
 * Each start() binds its own SSDP listener, description server on 10080 and, only when the maker
 * names Sharp, the command server on 10002, all answered from daemon threads. Every connection
 * gets its own thread, but answer() and state() are synchronized, so all connections share and
 * change one set of TV state in turn.
 */
package sharptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN: a Sharp TV for runs and tests, on a loopback address only. It answers the UPnP
 * root-device search (the SSDP group, joined on the loopback interface) with a description naming
 * its maker (HTTP 10080), and takes the TV's 8-character commands ending in a carriage return on
 * TCP 10002, answering "OK" or "ERR" (or the value asked for with "?"). It prints each command and
 * keeps the power, volume, mute, channel and input state it reports. Started with another name and
 * maker it stands in for any other UPnP device on the network.
 * Start: see the README.
 */
public class SharpTvStandIn {
	public static final String HOST = "127.0.0.1";
	private static SharpTvStandIn shared;
	private static SharpTvStandIn otherDevice;

	private final String host;
	private final String friendlyName;
	private final String manufacturer;
	/** Every command received, without its padding ("VOLM25"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private boolean power = true;
	private int volume = 20;
	private boolean muted;
	private int channel = 1;
	private int input;

	public SharpTvStandIn(String host, String friendlyName, String manufacturer) {
		this.host = host;
		this.friendlyName = friendlyName;
		this.manufacturer = manufacturer;
	}

	public static synchronized SharpTvStandIn startShared() throws IOException {
		if (shared == null) {
			shared = new SharpTvStandIn(HOST, "LC-50 Stand-in", "Sharp Corporation");
			shared.start();
		}
		return shared;
	}

	/** A UPnP device by another maker, on 127.0.0.2: discovery must not report it. */
	public static synchronized void startOtherDevice() throws IOException {
		if (otherDevice == null) {
			otherDevice = new SharpTvStandIn("127.0.0.2", "Living Room Speaker", "Acme Audio");
			otherDevice.start();
		}
	}

	public static void main(String[] args) throws Exception {
		startShared();
		System.out.println("Sharp TV stand-in on " + HOST + " (SSDP, description 10080, commands 10002)");
		Thread.currentThread().join();
	}

	public synchronized String state() {
		return "power " + (power ? "on" : "off") + ", volume " + volume + (muted ? ", muted" : "") + ", channel "
				+ channel + ", input " + (input == 0 ? "TV" : "AV" + input);
	}

	public void start() throws IOException {
		startSsdp();
		startDescription();
		if (manufacturer.toLowerCase().contains("sharp")) {
			startCommands();
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void startSsdp() throws IOException {
		final MulticastSocket ssdp = new MulticastSocket(null);
		ssdp.setReuseAddress(true);
		ssdp.bind(new InetSocketAddress(1900));
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(InetAddress.getByName(HOST)));
		daemon(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (true) {
					try {
						DatagramPacket search = new DatagramPacket(buffer, buffer.length);
						ssdp.receive(search);
						String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
						// Replies to ssdp:all with the root-device line alone, and at once. UPnP
						// devices answer ssdp:all with one reply for each device and service,
						// after a random wait of up to the search's MX seconds.
						if (text.startsWith("M-SEARCH") && (text.contains("ssdp:all") || text.contains("upnp:rootdevice"))) {
							byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: upnp:rootdevice\r\nUSN: uuid:standin-"
									+ host + "::upnp:rootdevice\r\nLOCATION: http://" + host + ":10080/description.xml\r\n\r\n")
									.getBytes(StandardCharsets.US_ASCII);
							ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
							System.out.println(friendlyName + " answered a search from " + search.getSocketAddress());
						}
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void startDescription() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, 10080), 0);
		server.createContext("/description.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
						+ "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>"
						+ "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
						+ "<modelName>Stand-in</modelName><UDN>uuid:standin-" + host + "</UDN></device></root>")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private void startCommands() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, 10002));
		daemon(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = server.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '\r') {
					command.write(c);
					continue;
				}
				String text = command.toString("US-ASCII");
				command.reset();
				String answer = answer(text);
				System.out.println("Sharp TV command \"" + text + "\" -> " + answer + " (" + state() + ")");
				out.write((answer + "\r").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the remote closed the connection
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** A command is four letters and up to four parameter characters, padded to eight. */
	private synchronized String answer(String text) {
		if (text.length() != 8 || !text.substring(0, 4).matches("[A-Z]{4}")) {
			return "ERR";
		}
		String code = text.substring(0, 4);
		String parameter = text.substring(4).trim();
		received.add(code + parameter);
		if (parameter.equals("?")) {
			return code.equals("POWR") ? (power ? "1" : "0") : code.equals("VOLM") ? String.valueOf(volume)
					: code.equals("MUTE") ? (muted ? "1" : "2") : "ERR";
		}
		if (!parameter.matches("\\d+")) {
			return "ERR";
		}
		int value = Integer.parseInt(parameter);
		if (code.equals("POWR")) {
			power = value == 1;
		} else if (code.equals("VOLM") && value <= 100) {
			volume = value;
		} else if (code.equals("MUTE")) {
			muted = value == 0 ? !muted : value == 1;
		} else if (code.equals("CHUP")) {
			channel++;
		} else if (code.equals("CHDW")) {
			channel = Math.max(1, channel - 1);
		} else if (code.equals("ITGD")) {
			input = (input + 1) % 9;
		} else if (code.equals("ITVD")) {
			input = 0;
		} else if (code.equals("IAVD")) {
			input = value;
		} else if (code.equals("RCKY") && (value == 32 || value == 33)) {
			volume = Math.max(0, Math.min(100, volume + (value == 33 ? 1 : -1)));
		} else if (code.equals("VOLM")) {
			return "ERR";
		}
		return "OK";
	}
}
