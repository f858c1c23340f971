package wifi.control;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import lgtv.LgTvStandIn;
import samsungtv.SamsungTvStandIn;
import com.connectsdk16.discovery.DiscoveryManager;
import com.cynolio.wifi.lgtv.LgTvWiFiRemoteTest;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.samsung.SamsungWiFiRemote;
import wifi.control.example.ExampleRemoteActivity;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.samsung.R;
import wifi.control.samsung.SamsungRemoteActivity;
import wifi.control.samsung.SplashActivity;
import wifi.control.samsung.service.SamsungRemoteService;
import wifi.control.activity.RemoteActivity;
import wifi.control.service.RemoteService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, shared by the start command and the tests (as a
 * rule): the app's one service, bound by every screen, and the opening of each started intent.
 * The stand-in TV runs beside it, and discovery and the ads status are pointed at this machine.
 */
public class Host extends ExternalResource {
	public Application app;
	public SamsungRemoteService service;
	public SamsungTvStandIn tv;
	public LgTvStandIn lgTv;
	private ServiceController<? extends SamsungRemoteService> serviceController;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final Class<? extends SamsungRemoteService> serviceClass;

	public Host() {
		this(SamsungRemoteService.class);
	}

	/** A host whose one service is of this class (the example host's, for instance). */
	public Host(Class<? extends SamsungRemoteService> serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		System.setProperty(SamsungWiFiRemote.SSDP_ADDRESS_PROPERTY, "127.0.0.1:1900");
		// Ads status is pointed at a local address.
		System.setProperty("wifi.control.ads.status.url", "http://127.0.0.1:9/ads/status");
		tv = SamsungTvStandIn.startShared();
		tv.received.clear();
		serviceController = Robolectric.buildService(serviceClass).create();
		service = serviceController.get();
		// Every screen's bindService gets this one service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(null));
	}

	public <T extends Activity> T start(Class<T> screen, Intent intent) {
		// Runs create, start and resume; idling then lets posted work finish.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Closes every screen, last first, and then the service, as the system would.
	 */
	@Override
	protected void after() {
		// Reversed in place so the last screen opened closes first.
		Collections.reverse(screens);
		for (ActivityController<?> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// finished and destroyed by the app itself
			}
		}
		// The service goes after the screens so they are gone before it is destroyed.
		serviceController.destroy();
		idle();
	}

	/**
	 * Opens the screen that the activity started last, or returns null when it started none. A
	 * permission request is granted, as a person would; an intent for another app is printed.
	 */
	@SuppressWarnings("unchecked")
	public Activity openStarted(Activity from) throws ClassNotFoundException {
		// Consumes the entry; a later call gets the next started intent.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		if (started == null) {
			return null;
		}
		Intent next = started.intent;
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
			String[] permissions = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(app).grantPermissions(permissions);
			// A zeroed array means every permission is PERMISSION_GRANTED.
			from.onRequestPermissionsResult(started.requestCode, permissions, new int[permissions.length]);
			return null;
		}
		// An intent with no component is for another app.
		if (next.getComponent() == null) {
			System.out.println("OPENS ANOTHER APP: " + next);
			return null;
		}
		return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	public WifiRemoteDetails details(String id, RemoteType type) {
		WifiRemoteDetails details = new WifiRemoteDetails();
		details.setId(id);
		details.setName("TV " + id);
		details.setIp(SamsungTvStandIn.HOST);
		details.setPort(String.valueOf(type.getDefaultPort()));
		details.setMacAddress(SamsungTvStandIn.MAC);
		details.setType(type);
		return details;
	}

	/** The app from its start: SplashActivity, then the screen it opens. */
	public Activity startApp() throws ClassNotFoundException {
		return openStarted(start(SplashActivity.class, new Intent()));
	}

	/** Stores one TV of the type, makes it current and opens the app on it. */
	public SamsungRemoteActivity remoteScreen(RemoteType type) throws ClassNotFoundException {
		WifiRemoteDetails details = details("tv", type);
		service.putAllRemotesToPreff(new HashSet<WifiRemoteDetails>(Collections.singleton(details)));
		service.putCurrentRemoteDetailsToPreff(details);
		SamsungRemoteActivity screen = (SamsungRemoteActivity) startApp();
		// The encrypted type waits for a PIN, so it is not expected to pair on its own.
		if (type != RemoteType.SAMSUNG_ENCRYPTED) {
			assertTrue(waitFor(this::paired, 10000));
		}
		return screen;
	}

	/**
	 * The example host's part: the LG stand-in TV, paired once through the library as the app
	 * would have paired it, saved as the current TV, and the example screen opened on it.
	 */
	public ExampleRemoteActivity exampleScreen(Intent intent) throws Exception {
		System.setProperty(DiscoveryManager.SSDP_ADDRESS_PROPERTY, LgTvStandIn.HOST + ":" + LgTvStandIn.SSDP_PORT);
		lgTv = LgTvStandIn.startShared();
		WifiRemote remote = LgTvWiFiRemoteTest.remote(LgTvWiFiRemoteTest.discover().get(1));
		// The first connect only makes the TV show a PIN, and its result is ignored.
		connect(remote, LgTvStandIn.HOST, RemoteType.LG_TV.getDefaultPort());
		remote.setPassword(lgTv.shownPin());
		assertEquals(null, connect(remote, LgTvStandIn.HOST, RemoteType.LG_TV.getDefaultPort()));
		remote.disconnect();
		WifiRemoteDetails details = details("lg", RemoteType.LG_TV);
		details.setName(LgTvStandIn.NAME);
		details.setMacAddress("");
		details.setExtraData(remote.getExtraData());
		service.putAllRemotesToPreff(new HashSet<WifiRemoteDetails>(Collections.singleton(details)));
		service.putCurrentRemoteDetailsToPreff(details);
		ExampleRemoteActivity screen = start(ExampleRemoteActivity.class, intent);
		assertTrue(waitFor(this::paired, 10000));
		// Cleared so tests see only the commands they send.
		lgTv.received.clear();
		return screen;
	}

	public boolean paired() {
		return service.getState() == RemoteService.State.PAIRED;
	}

	public static View showTab(RemoteActivity screen, int tab) {
		((ViewPager) screen.findViewById(R.id.content_main_pager)).setCurrentItem(tab);
		idle();
		return screen.getCurrentTabView();
	}

	/** Asserts what the stand-in TV received since the last call. */
	public void tvGets(String... keys) {
		assertReceived(tv.received, keys);
	}

	/** Asserts what a stand-in logged since the last call (waiting a little for it), and clears it. */
	public static void assertReceived(List<String> log, String... entries) {
		List<String> expected = Arrays.asList(entries);
		// Waits for at least as many entries, then requires an exact match, so extra or missing
		// entries fail.
		waitFor(() -> log.size() >= expected.size(), 5000);
		assertEquals(expected, new ArrayList<String>(log));
		log.clear();
	}

	/**
	 * Discovers with a new remote of the type until its scan stops: for each device found,
	 * "ip:port mac name type" and then its extra data.
	 */
	public static List<String> discoverAll(RemoteType type) {
		final List<String> found = Collections.synchronizedList(new ArrayList<String>());
		final boolean[] stopped = { false };
		WifiRemote remote = type.createWifiRemote(RuntimeEnvironment.getApplication());
		remote.discoverDevices(RuntimeEnvironment.getApplication(), new OnWifiDiscoveryListener() {
			@Override
			public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType remoteType, String extra) {
				// Fails on a non-numeric port.
				found.add(ip + ":" + Integer.parseInt(port) + " " + mac + " " + name + " " + remoteType);
				// Extra data is added even when empty, so entries always come in pairs.
				found.add(extra);
			}

			@Override
			public void onWifiScanInterrupted(int error) {
			}

			@Override
			public void onWifiScanStarted() {
			}

			@Override
			public void onWifiScanStopped() {
				stopped[0] = true;
			}
		});
		assertTrue(waitFor(() -> stopped[0], 15000));
		return found;
	}

	/** Waits for the discovery screen to list the stand-in for all three types, and taps one. */
	public static void tapDiscovered(Activity discovery, String nameEnd) {
		RecyclerView list = (RecyclerView) discovery.findViewById(R.id.remotes_recycler_view);
		// One row per Samsung type; every row whose text ends with nameEnd is tapped.
		assertTrue(waitFor(() -> list.getChildCount() == 3, 10000));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i).findViewById(R.id.remote_list_item);
			if (row.getText().toString().endsWith(nameEnd)) {
				row.performClick();
			}
		}
	}

	public PopupWindow latestPopup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Discovers with a new remote of the type and returns "name ip:port" for each device found. */
	public static List<String> discover(RemoteType type, int expected) {
		final List<String> found = Collections.synchronizedList(new ArrayList<String>());
		type.createWifiRemote(RuntimeEnvironment.getApplication()).discoverDevices(RuntimeEnvironment.getApplication(),
				new OnWifiDiscoveryListener() {
					@Override
					public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType remoteType, String extra) {
						found.add(name + " " + ip + ":" + port + " " + remoteType);
					}

					@Override
					public void onWifiScanInterrupted(int error) {
					}

					@Override
					public void onWifiScanStarted() {
					}

					@Override
					public void onWifiScanStopped() {
					}
				});
		// After reaching the count it idles 1.5 s more, so late or duplicate finds land in the
		// result too.
		Host.waitFor(() -> found.size() >= expected, 10000);
		Host.waitFor(() -> false, 1500);
		return found;
	}

	/** A remote of the type connected to ip:port; the failure reason, or null once connected. */
	public static Integer connect(WifiRemote remote, String ip, int port) {
		remote.setIpAddress(ip);
		remote.setPort(port);
		// Arrays let the callbacks write back. The failure stays null on success.
		final Integer[] result = { null };
		final boolean[] done = { false };
		remote.connect(new OnWifiConnectCallback() {
			@Override
			public void onDeviceConnected() {
				done[0] = true;
			}

			@Override
			public void onConnectFailed(int reason) {
				result[0] = reason;
				done[0] = true;
			}
		});
		// A connect that never calls back within 10 s fails the test.
		assertTrue(Host.waitFor(() -> done[0], 10000));
		return result[0];
	}

	/**
	 * Idles the main looper (where sockets and threads post their results) until the condition
	 * holds or the time is up.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// Idles before each check so posted results land. A waitFor on false just idles for the
		// given time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not met.
				return false;
			}
		}
		// One last idle and check after the deadline.
		idle();
		return condition.getAsBoolean();
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	public static File screenshot(View root, String name) throws IOException {
		// At least 1×1, since createBitmap rejects a zero width or height, as an unlaid-out view
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
