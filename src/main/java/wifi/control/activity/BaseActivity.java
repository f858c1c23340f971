/*
 * Binds the service named by getBindingServiceClass in onCreate and unbinds it in onDestroy.
 * baseService holds the bound instance from onServiceConnected until disconnection and is null at
 * all other times. Subclasses should therefore wait for onRemoteServiceConnected before using it.
 * The persistence helpers pass straight through to that service.
 */
package wifi.control.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import wifi.control.service.BaseService;

/**
 * Binds the app's service for the life of the screen and tells subclasses when it is there.
 */
public abstract class BaseActivity extends AppCompatActivity {
	public static final String ACTIVITY_START_APP_PARAM = "wifi.control.start.app";
	public static final String ACTIVITY_START_REMOTE_PARAM = "wifi.control.start.remote";
	public static final String ACTIVITY_START_CHANNEL_PARAM = "wifi.control.start.channel";

	protected BaseService baseService;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a BaseService.BaseBinder; the field is set before the subclass
			// hook runs, so the hook can use it.
			baseService = ((BaseService.BaseBinder) binder).getServiceInstance();
			onRemoteServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			baseService = null;
		}
	};

	protected abstract void onRemoteServiceConnected();

	/**
	 * The service named by the "bindServiceClass" extra; screens that know their service
	 * override this.
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends BaseService> getBindingServiceClass() {
		try {
			// A class that cannot be found surfaces as IllegalStateException, which stops onCreate
			// before any binding happens.
			return (Class<? extends BaseService>) Class.forName(getIntent().getStringExtra("bindServiceClass"));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no service to bind", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, getBindingServiceClass()), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy; unbinding does not trigger onServiceDisconnected, so
		// baseService keeps its last value.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	public void launchTouchpad() {
		Intent intent = new Intent(this, TouchpadActivity.class);
		// Passes the same service class on, under the extra that the default lookup reads.
		intent.putExtra("bindServiceClass", getBindingServiceClass().getCanonicalName());
		startActivity(intent);
	}

	/**
	 * Written synchronously to the service's disk files, where RemoteService reads them.
	 */
	public void savePersistentObject(String name, Object object) {
		// Needs the service bound, because baseService is null before onServiceConnected.
		baseService.writeObjectToDisk(name, object);
	}

	public Object loadPersistentObject(String name) {
		return baseService.readObjectFromDisk(name);
	}
}
