/*
 * Once the service is bound, starts one discovery for each remote type the subclass names. Each
 * device found goes into a list shared with the adapter. When the last scan stops, the spinner is
 * hidden, and the subclass's manual setup popup opens if nothing was found. A picked device
 * replaces any equal stored entry, becomes the service's current remote and is connected. The
 * screen then opens the remote screen named in the intent or returns RESULT_OK. Scanners are
 * stopped when the screen is destroyed.
 */
package wifi.control.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import wifi.control.R;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.service.RemoteService;
import wifi.control.ui.lists.WifiRemotesAdapter;
import wifi.control.ui.popups.DetailsEditPopup;

/**
 * Scans the network for every type the app drives and lists what it finds; a pick is stored,
 * made current and connected. With nothing found, the app's manual setup popup opens.
 */
public abstract class DiscoveryActivity extends BaseActivity implements WifiRemotesAdapter.WifiRemoteSelectListener {

	/**
	 * Any prefix of a dotted IPv4 address, as typed: the pattern the details popup filters with.
	 */
	public static final Pattern PARTIAL_IP_ADDRESS = DetailsEditPopup.PARTIAL_IP_ADDRESS;

	/**
	 * The adapter holds this same list, so adding to it and calling notifyDataSetChanged updates
	 * the screen.
	 */
	private final List<WifiRemoteDetails> foundRemotes = new ArrayList<>();
	private final List<WifiRemote> scanners = new ArrayList<>();
	private WifiRemotesAdapter remotesAdapter;
	private View loading;
	/**
	 * Counts scans started and not yet stopped; reaching zero ends the loading state.
	 */
	private int runningScans;

	protected abstract RemoteType[] getRemoteTypesToDiscover();

	protected abstract WifiRemoteDetails getManualRemoteDetails();

	protected abstract void showManualSetupPopup();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		RecyclerView remotesList = (RecyclerView) findViewById(R.id.remotes_recycler_view);
		remotesList.setLayoutManager(new LinearLayoutManager(this));
		remotesAdapter = new WifiRemotesAdapter(foundRemotes, this);
		remotesList.setAdapter(remotesAdapter);
		loading = findViewById(R.id.loading);
	}

	@Override
	protected void onRemoteServiceConnected() {
		loading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_rotate));
		for (final RemoteType type : getRemoteTypesToDiscover()) {
			WifiRemote scanner = type.createWifiRemote(this);
			scanners.add(scanner);
			// Counted before discoverDevices so that this scan's stop callback is matched.
			runningScans++;
			scanner.discoverDevices(this, new OnWifiDiscoveryListener() {
				@Override
				public void onWifiRemoteDiscovered(String ipAddress, String port, String macAddress, String name, RemoteType remoteType, String extraData) {
					WifiRemoteDetails details = new WifiRemoteDetails();
					details.setId(remoteType.name() + "@" + (macAddress.isEmpty() ? ipAddress : macAddress));
					details.setName(name);
					details.setIp(ipAddress);
					details.setPort(port);
					details.setMacAddress(macAddress);
					details.setType(remoteType);
					details.setExtraData(extraData);
					// Duplicates are judged by WifiRemoteDetails.equals.
					if (!foundRemotes.contains(details)) {
						foundRemotes.add(details);
						remotesAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onWifiScanInterrupted(int error) {
				}

				@Override
				public void onWifiScanStarted() {
				}

				@Override
				public void onWifiScanStopped() {
					if (--runningScans == 0) {
						loading.clearAnimation();
						loading.setVisibility(View.INVISIBLE);
						// The popup is skipped while finishing, when the screen can no longer show
						// it.
						if (foundRemotes.isEmpty() && !isFinishing()) {
							showManualSetupPopup();
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		for (WifiRemote scanner : scanners) {
			// Stops every scanner this screen started, before the base class unbinds the service.
			scanner.stopDeviceDiscovery();
		}
		super.onDestroy();
	}

	/**
	 * Stores the TV among the known ones, makes it current and connects; then opens the remote
	 * screen named by "remoteActivityClass", or returns to the screen that asked.
	 */
	@Override
	public void onRemoteSelected(WifiRemoteDetails details) {
		// Assumes the bound service is a RemoteService; baseService is null before binding.
		RemoteService service = (RemoteService) baseService;
		Set<WifiRemoteDetails> remotes = service.retrieveAllRemotesFromPreff();
		// A set's add keeps an existing equal element, so removing it first lets the new details
		// replace the stored ones.
		remotes.remove(details);
		remotes.add(details);
		service.putAllRemotesToPreff(remotes);
		// The current remote is disconnected before the picked one is connected by its id.
		service.disconnectCurrentRemote();
		service.connectRemote(details.getId());

		String remoteActivityClass = getIntent().getStringExtra("remoteActivityClass");
		if (remoteActivityClass != null) {
			startActivity(new Intent().setClassName(this, remoteActivityClass));
		} else {
			setResult(RESULT_OK);
		}
		// Finishes in both cases, so this list screen does not stay behind.
		finish();
	}
}
