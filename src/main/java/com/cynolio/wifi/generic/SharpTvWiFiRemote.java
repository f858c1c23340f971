/*
 * Drives a networked TV with raw text commands. Both constructors hand a built-in JSON profile of
 * named command strings to the superclass, and preProcessRawCommand shortens a command after the
 * superclass has processed it. Discovery goes through a UPnP control point obtained from
 * UpnpControlPoint. discoverDevices registers a listener that keeps devices whose friendly name or
 * manufacturer contains sharp, turns each into a host, port 10002 and a hardware address, and
 * reports it to the caller's OnWifiDiscoveryListener. Devices the control point already lists are
 * replayed through that listener before the control point is started on a separate thread, and
 * stopDeviceDiscovery later detaches the listener stored by the latest call.
 */
package com.cynolio.wifi.generic;

import android.content.Context;
import android.util.Log;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.network.MacAddress;
import com.cynolio.wifi.util.UpnpControlPoint;
import com.cynolio.wifi.util.UpnpDummyDisposer;

import java.net.URL;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

/**
 * Each instance keeps its own reference to the control point and to the listener of its latest
 * discovery, while the whole command set comes from the static data profile.
 */
public class SharpTvWiFiRemote extends GenericWifiRemote {

	/**
	 * This port is reported for every discovered device and matches the port field of the data
	 * profile; the port in the device's own location URL is never used.
	 */
	public final static int DEFAULT_PORT = 10002;
	
	/**
	 * Set once in each constructor from UpnpControlPoint.getControlPoint(). Discovery configures
	 * it, listens on it and starts it, and nothing in this class stops it.
	 */
	private final ControlPoint cp;
	/** The listener of the running discovery, removed from cp when it stops. */
	private DeviceChangeListener deviceChangeListener;

	/**
	 * Builds the remote from the static profile alone. Unlike the Context constructor, it never
	 * calls setCtx.
	 */
	public SharpTvWiFiRemote() {
		// data is a static field, so it is already initialised when it is passed here, even though
		// it is declared at the end of the class.
		super(data);
		cp = UpnpControlPoint.getControlPoint();
	}

	/**
	 * Does the same as the no-argument constructor, then stores the given Context through setCtx
	 * once the superclass and cp are set up.
	 */
	public SharpTvWiFiRemote(Context ctx) {
		super(data);
		cp = UpnpControlPoint.getControlPoint();
		setCtx(ctx);
	}

	/**
	 * Starts from the superclass result. If that text has fewer than two carriage-return-separated
	 * parts and more than 9 characters, each pass drops one space before each carriage return
	 * until the length is 9 or less. Example: 'VOLM100   ' plus a carriage return is 11
	 * characters; the first pass gives 10, the second gives 9, and the loop ends. That is the size
	 * of an 8-character code such as 'POWR0   ' plus a carriage return.
	 */
	@Override
	public String preProcessRawCommand(String rawCmd) {
		// The superclass runs first, so the split and the trimming below work on its output rather
		// than on the profile text.
		rawCmd = super.preProcessRawCommand(rawCmd);

		// split drops trailing empty strings, so a single command ending in a carriage return
		// gives one part and still enters the loop. The array is computed once here and the loop
		// never recomputes it.
		String[] splittedCommands = rawCmd.split("\r");
		// Counts passes so the loop is bounded when no space is left before a carriage return but
		// the text is still longer than 9 characters.
		int count = 0;
		// Only rawCmd's length changes between passes, so the loop stops when the length reaches 9
		// or less, or at the count break.
		while (splittedCommands.length < 2 && rawCmd.length() > 9) {
			count++;
			// Logs the text on every pass with each carriage return shown as R, so the trimming
			// stays readable in the log.
			Log.d("shortening", rawCmd.replace('\r', 'R'));
			// replace removes the space directly before every carriage return in one pass; text
			// with no space before a carriage return comes back unchanged.
			rawCmd = rawCmd.replace(" \r", "\r");
			// After 101 passes without reaching 9 characters, the loop gives up and the text is
			// returned as it stands.
			if (count > 100) {
				break;
			}
		}

		// Text with two or more parts, or with 9 characters or fewer, is returned exactly as the
		// superclass produced it.
		return rawCmd;
	}

	/**
	 * Returns without waiting for the network. Devices cp already lists are reported
	 * synchronously; newly found devices are reported later from the control point's callbacks.
	 * Each call overwrites the deviceChangeListener field, so stopDeviceDiscovery removes only the
	 * listener from the latest call. The context argument is not used.
	 */
	@Override
	public void discoverDevices(Context context,
			final OnWifiDiscoveryListener discoveryListener) {
		// Set before cp.start() runs on the thread below, so the mode is already in place when the
		// control point starts.
		cp.setNMPRMode(true);
		// UPnP.setEnable is called on the class itself, so limiting addresses to IPv4 applies to
		// the library as a whole in this process, not only to cp.
		UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

		// Kept in the field so that stopDeviceDiscovery can remove this exact instance from cp.
		deviceChangeListener = new DeviceChangeListener() {

			// Removals are ignored, so the caller is never told that a device has gone away.
			@Override
			public void deviceRemoved(Device dev) {

			}

			@Override
			public void deviceAdded(Device dev) {
				// If the friendly name or the manufacturer is null, the concatenation turns it
				// into the text null, so the match below still runs. Example: friendly name
				// 'Living Room TV' and manufacturer 'SHARP' give 'living room tvsharp' once
				// lowercased, which contains sharp.
				String manufacturer = dev.getFriendlyName()
						+ dev.getManufacture();
				manufacturer = manufacturer.toLowerCase().trim();

				// This is a substring test on the joined, lowercased text, so sharp anywhere in
				// either field qualifies. All other devices are dropped without notice.
				if (manufacturer.contains("sharp")) {
					// The location is the device's description URL. Only its host is reported, and
					// DEFAULT_PORT takes the place of its port.
					String location = dev.getLocation();
					String ipAddress;
					try {
						// getHost returns the host without scheme, port or path. A location with
						// no scheme makes the URL constructor throw, which leads to the manual
						// cut.
						URL url = new URL(location);
						ipAddress = url.getHost();
					} catch (Exception e1) {
						// Not a parsable URL: cut the path and port off by hand
						ipAddress = location.substring(0,
								location.lastIndexOf("/"));
						ipAddress = ipAddress
								.substring(0, location.lastIndexOf(":"));
					}

					// Stays empty if the lookup throws, so the device is still reported, just
					// without a hardware address.
					String macAddress = "";
					try {
						// Looks up the address for the host string found above. Any exception is
						// caught here, so deviceAdded still goes on.
						macAddress = MacAddress.getHardwareAddress(ipAddress);
					} catch (Exception e) {
						// The stack trace is only printed, and the caller is not told the lookup
						// failed.
						e.printStackTrace();
					}
					// Reports the host, port 10002 as text, the hardware address, the friendly
					// name, the SHARP_TV type and an empty final argument.
					discoveryListener.onWifiRemoteDiscovered(ipAddress,
							DEFAULT_PORT + "", macAddress,
							dev.getFriendlyName(), RemoteType.SHARP_TV, "");
				}

			}
		};

		// Registered before the existing list is replayed and before cp is started, so devices
		// found after start reach this listener.
		cp.addDeviceChangeListener(deviceChangeListener);

		// The list is checked for null here, then fetched a second time for the loop.
		if (cp.getDeviceList() != null) {
			DeviceList deviceList = cp.getDeviceList();

			// Each device cp already knows goes through the same filter on the calling thread, so
			// any matches are reported before discoverDevices returns.
			for (int i = 0; i < deviceList.size(); i++) {
				deviceChangeListener.deviceAdded(deviceList.getDevice(i));
			}
		}

		// cp.start() runs on a new thread so that discoverDevices does not wait for it. The thread
		// ends once start and setDeviceDisposer return.
		new Thread() {
			@Override
			public void run() {
				try {
					// Any exception from start, or from installing the disposer, is swallowed. A
					// failed start therefore gives the caller neither a callback nor an error.
					cp.start();
					// The UpnpDummyDisposer built around cp is installed only after start returns,
					// so if start throws it is never installed.
					cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
				} catch (Exception e) {
				}

			}

		}.start();

	}

	/**
	 * The control point keeps running; only this discovery's listener is removed.
	 */
	@Override
	public void stopDeviceDiscovery() {
		// Removes only the listener stored by the most recent discoverDevices call. Listeners from
		// earlier calls, already overwritten in the field, stay registered, and devices already
		// reported stay with the caller.
		cp.removeDeviceChangeListener(deviceChangeListener);
	}

	/**
	 * JSON profile handed to the superclass: device name, brand, model, the tcp protocol, no
	 * permanent connection, port 10002 and a commands array. Each command has a name, a data
	 * string, raw method and format, and an id. Every data string but VOLUME's is a code padded
	 * with spaces to 8 characters and ended by the <cr> marker, as in 'CLCK120 <cr>'. VOLUME is a
	 * slider from 0 to 100 whose <value> placeholder is followed by three spaces. Once a two- or
	 * three-digit value is put in, the text is longer than 8 characters before <cr>, and
	 * preProcessRawCommand trims it if it arrives ending in a carriage return.
	 */
	private static final String data = "{\n" + "    \"name\": \"Sharp Smart TV\",\n"
			+ "    \"brand\": \"Sharp\",\n" + "    \"model\": \"Smart TV\",\n"
			+ "    \"protocol\": \"tcp\",\n"
			+ "    \"permanent_connection\": false,\n" + "    \"port\": 10002,\n"
			+ "    \"id\": \"10002\",\n" + "    \"commands\": [\n" + "        {\n"
			+ "            \"name\": \"POWER OFF\",\n"
			+ "            \"data\": \"POWR0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"24ddd14b7a\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POWER ON\",\n"
			+ "            \"data\": \"POWR1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"ffa286ecef\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT\",\n"
			+ "            \"data\": \"ITGD0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"791103bbce\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT TV\",\n"
			+ "            \"data\": \"ITVD0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"c45301a54d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT HDMI 1\",\n"
			+ "            \"data\": \"IAVD1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"b93a14f717\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT HDMI 2\",\n"
			+ "            \"data\": \"IAVD2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"711f9bb8ea\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT HDMI 3\",\n"
			+ "            \"data\": \"IAVD3   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e607677d01\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT HDMI 4\",\n"
			+ "            \"data\": \"IAVD4   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"52d5188a62\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT COMPONENT\",\n"
			+ "            \"data\": \"IAVD5   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"4cbf4725cb\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT VIDEO 1\",\n"
			+ "            \"data\": \"IAVD6   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"ac35fcac16\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT VIDEO 2\",\n"
			+ "            \"data\": \"IAVD7   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"f7c7258e1b\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"INPUT PC\",\n"
			+ "            \"data\": \"IAVD8   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"f383ce0c8d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV TOGGLE\",\n"
			+ "            \"data\": \"AVMD0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"a1de040431\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV STANDARD\",\n"
			+ "            \"data\": \"AVMD1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"8386f36fb2\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV MOVIE\",\n"
			+ "            \"data\": \"AVMD2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"6a803ca822\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV GAME\",\n"
			+ "            \"data\": \"AVMD3   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"d8fcd8395b\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV USER\",\n"
			+ "            \"data\": \"AVMD4   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"8269cb6d1a\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV DYNAMIC (FIXED)\",\n"
			+ "            \"data\": \"AVMD5   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"5cb2db4e2b\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV DYNAMIC\",\n"
			+ "            \"data\": \"AVMD6   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"67dbe0c0d9\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV PC\",\n"
			+ "            \"data\": \"AVMD7   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e1235825d8\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV X.V.Color\",\n"
			+ "            \"data\": \"AVMD8   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"730b27d8cc\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV VINTAGE\",\n"
			+ "            \"data\": \"AVMD13  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"038bc3df72\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV STANDARD 3D\",\n"
			+ "            \"data\": \"AVMD14  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"a79c52d65a\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV MOVIE 3D\",\n"
			+ "            \"data\": \"AVMD15  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e4a800ab34\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV GAME 3D\",\n"
			+ "            \"data\": \"AVMD16  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"53f3c9314e\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AV AUTO\",\n"
			+ "            \"data\": \"AVMD100 <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"9ac29413e2\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"VOLUME\",\n"
			+ "            \"data\": \"VOLM<value>   <cr>\",\n"
			+ "            \"type\": \"slider\",\n" + "            \"min_value\": 0,\n"
			+ "            \"max_value\": 100,\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"f341x96c27\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"MUTE TOGGLE\",\n"
			+ "            \"data\": \"MUTE0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"c05fe5b159\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"MUTE ON\",\n"
			+ "            \"data\": \"MUTE1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"6e617c5b83\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"MUTE OFF\",\n"
			+ "            \"data\": \"MUTE2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"32d774deb7\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"CHANNEL UP\",\n"
			+ "            \"data\": \"CHUP1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"d15fcec866\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"CHANNEL DOWN\",\n"
			+ "            \"data\": \"CHDW1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"8f753ab3e4\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 0\",\n"
			+ "            \"data\": \"CLCK0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e694fbafca\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 40\",\n"
			+ "            \"data\": \"CLCK40  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"2accb73b5a\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 80\",\n"
			+ "            \"data\": \"CLCK80  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"55e2f14999\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 120\",\n"
			+ "            \"data\": \"CLCK120 <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"791775c8d1\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 150\",\n"
			+ "            \"data\": \"CLCK150 <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"2c88d325d2\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS CLOCK 180\",\n"
			+ "            \"data\": \"CLCK180 <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"103cb621eb\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS PHASE 0\",\n"
			+ "            \"data\": \"PHSE0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"48db523a96\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS PHASE 20\",\n"
			+ "            \"data\": \"PHSE20  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"10181ee659\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POS PHASE 40\",\n"
			+ "            \"data\": \"PHSE40  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"99d0b257e0\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT TOGGLE\",\n"
			+ "            \"data\": \"WIDE0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"69be7e7dfc\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT SIDEBAR\",\n"
			+ "            \"data\": \"WIDE1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"0dee1ff069\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT STRETCH[AV]\",\n"
			+ "            \"data\": \"WIDE2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"5b79ac4ee3\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT ZOOM[AV]\",\n"
			+ "            \"data\": \"WIDE3   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"fd598d301c\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT STRETCH[USB]\",\n"
			+ "            \"data\": \"WIDE4   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"6d8e4be820\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT NORMAL\",\n"
			+ "            \"data\": \"WIDE5   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"299125c7d5\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT ZOOM[PC]\",\n"
			+ "            \"data\": \"WIDE6   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"3c9f48722e\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT STRETCH[PC]\",\n"
			+ "            \"data\": \"WIDE7   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"dbb0c15131\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT DOT-BY-DOT\",\n"
			+ "            \"data\": \"WIDE8   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"c9ba79bae5\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT FULLSCREEN\",\n"
			+ "            \"data\": \"WIDE9   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"30a55b4d19\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT AUTO\",\n"
			+ "            \"data\": \"WIDE10  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"64419fbf84\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ASPECT ORIGINAL\",\n"
			+ "            \"data\": \"WIDE11  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"21be9a84e2\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND TOGGLE\",\n"
			+ "            \"data\": \"ACSU0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"84910685be\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND NORMAL\",\n"
			+ "            \"data\": \"ACSU1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"9ec94d9949\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND OFF\",\n"
			+ "            \"data\": \"ACSU2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"73be82c1c1\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND 3D HALL\",\n"
			+ "            \"data\": \"ACSU4   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"f1d20c0a44\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND 3D MOVIE\",\n"
			+ "            \"data\": \"ACSU5   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"46eb019b25\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND 3D STANDARD\",\n"
			+ "            \"data\": \"ACSU6   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"0b3ca8dc51\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SURROUND 3D STADIUM\",\n"
			+ "            \"data\": \"ACSU7   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"caa17b925c\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"AUDIO TOGGLE\",\n"
			+ "            \"data\": \"ACHA0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"1375a054e8\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SLEEP OFF\",\n"
			+ "            \"data\": \"OFTM0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"c55f9e8913\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SLEEP 30 MIN\",\n"
			+ "            \"data\": \"OFTM1   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"a5bba4e375\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SLEEP 60 MIN\",\n"
			+ "            \"data\": \"OFTM2   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"14b5fdbe27\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SLEEP 90 MIN\",\n"
			+ "            \"data\": \"OFTM3   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"826a00f5de\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SLEEP 120 MIN\",\n"
			+ "            \"data\": \"OFTM4   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"7fe1515ee4\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"-/--\",\n"
			+ "            \"data\": \"RCKY10  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e970820d1e\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"DOT\",\n"
			+ "            \"data\": \"RCKY10  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"e970820d1e\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"POWER TOGGLE\",\n"
			+ "            \"data\": \"RCKY12  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"38a3e1d651\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"REWIND\",\n"
			+ "            \"data\": \"RCKY15  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"1814821f85\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"PLAY\",\n"
			+ "            \"data\": \"RCKY16  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"5c8789b3f8\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"FAST FWD\",\n"
			+ "            \"data\": \"RCKY17  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"5c21f73fe7\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"PAUSE\",\n"
			+ "            \"data\": \"RCKY18  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"96a66fa53f\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"STOP\",\n"
			+ "            \"data\": \"RCKY20  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"6c4ae1d9fb\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"RECORD\",\n"
			+ "            \"data\": \"RCKY22  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"eb46afaa2b\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"OPTION\",\n"
			+ "            \"data\": \"RCKY23  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"a315d9d67a\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"VOLUME DOWN\",\n"
			+ "            \"data\": \"RCKY32  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"413dac70de\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"VOLUME UP\",\n"
			+ "            \"data\": \"RCKY33  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"1b67092cac\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"MENU\",\n"
			+ "            \"data\": \"RCKY38  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"f27c3de70d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"SMART CENTRAL\",\n"
			+ "            \"data\": \"RCKY39  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"9472a4971d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"OK\",\n"
			+ "            \"data\": \"RCKY40  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"cbdb45d2fb\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ARROW UP\",\n"
			+ "            \"data\": \"RCKY41  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"5672d567a9\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ARROW DOWN\",\n"
			+ "            \"data\": \"RCKY42  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"a4e52defb3\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ARROW LEFT\",\n"
			+ "            \"data\": \"RCKY43  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"4e7eb711ae\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"ARROW RIGHT\",\n"
			+ "            \"data\": \"RCKY44  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"fd6dffd070\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"RETURN\",\n"
			+ "            \"data\": \"RCKY45  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"1a0dc8e6bb\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"EXIT\",\n"
			+ "            \"data\": \"RCKY46  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"1a28159a8d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"FAVORITE CH\",\n"
			+ "            \"data\": \"RCKY47  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"32941e042d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"CC\",\n"
			+ "            \"data\": \"CLCP0   <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"32941c342d\"\n" + "        },\n" + "        {\n"
			+ "            \"name\": \"NETFLIX\",\n"
			+ "            \"data\": \"RCKY59  <cr>\",\n"
			+ "            \"method\": \"raw\",\n" + "            \"format\": \"raw\",\n"
			+ "            \"id\": \"2d448b1678\"\n" + "        }\n" + "    ]\n" + "}";
}
