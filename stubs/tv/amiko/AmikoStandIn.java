package amiko;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN: an Amiko A3 receiver for runs and tests, on 127.0.0.1 port 80 only. Its web remote
 * takes each request as a path: "GET GROUP LIST 1" answers the channel groups, "POST KEY n" presses
 * key n (Android key codes), "SHUTDOWN n" powers off (0), to standby (3) or restarts (5). It prints
 * each request and keeps the volume, mute and power state it reports.
 * Start: see the README.
 */
public class AmikoStandIn {
	public static final String HOST = "127.0.0.1";
	private static AmikoStandIn shared;

	/** Every request received, decoded ("POST KEY 19"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private int volume = 10;
	private boolean muted;
	private String power = "on";

	public static synchronized AmikoStandIn startShared() throws IOException {
		if (shared == null) {
			shared = new AmikoStandIn();
			shared.start();
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		startShared();
		System.out.println("Amiko receiver stand-in on " + HOST + ":80");
		Thread.currentThread().join();
	}

	public synchronized String state() {
		return "power " + power + ", volume " + volume + (muted ? ", muted" : "");
	}

	private void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String request = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
				String answer = answer(request);
				System.out.println("Amiko " + request + " -> " + answer.split("\n")[0] + " (" + state() + ")");
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private synchronized String answer(String request) {
		String[] words = request.split(" ");
		if (request.equals("GET GROUP LIST 1")) {
			return "200 OK\n1 Favourites\n2 News\n3 Sport";
		}
		if (words.length == 3 && words[0].equals("POST") && words[1].equals("KEY") && words[2].matches("\\d+")) {
			received.add(request);
			int key = Integer.parseInt(words[2]);
			if (key == 24 || key == 25) {
				volume = Math.max(0, Math.min(100, volume + (key == 24 ? 1 : -1)));
			} else if (key == 164) {
				muted = !muted;
			} else if (power.equals("standby")) {
				power = "on";
			}
			return "200 OK";
		}
		if (words.length == 2 && words[0].equals("SHUTDOWN") && words[1].matches("[035]")) {
			received.add(request);
			power = words[1].equals("0") ? "off" : words[1].equals("3") ? "standby" : "on";
			return "200 OK";
		}
		return "400 unknown request";
	}
}
