/*
 * Bound Android service that the app's screens share: onCreate opens the "WifiRemotes"
 * preferences, initializes the image loader and AppIcons, and switches Debug on when the device ID
 * is in a fixed list. Clients bind, get this instance back through BaseBinder, then use its
 * preference and file helpers or hand it commands through executeServiceCommand. The preference
 * helpers depend on onCreate having already set the preferences field. A static helper collects
 * build details and the logcat buffer into one string.
 */
package wifi.control.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cynolio.wifi.util.Debug;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import wifi.control.ui.AppIcons;

public class BaseService extends Service {

	/**
	 * Static, so one generator is shared by every instance and subclass.
	 */
	protected static Random rand = new Random();
	/**
	 * This class only stores and returns this value and askForRating through their accessors.
	 */
	protected int runsCount;
	protected boolean askForRating = false;
	protected SharedPreferences preferences;
	/**
	 * Matched exactly against getRawUdid in onCreate.
	 */
	String[] DEBUG_UDIDS = { "f04da9168ce0f4b3", "4f7ff264b32a108a", "bf865b81a46d150a",
			"dd300b341c8784e0", "f1066a866dfa73e9", "3dabfd7cac5096b2", "ccf3a4f793eec959",
			"384c94b5124844cc", "e6628c1ab53f123", "bbf35487a1838832", "6a877ef2692a210e",
			"6bd40c7336c2867e", "339dcecf96f82c0f", "ff8f1dc56c3cfc0c", "cc6ffb1bc8d13e9a" };

	public int getRunsCount() {
		return runsCount;
	}

	public void setRunsCount(int runsCount) {
		this.runsCount = runsCount;
	}

	/**
	 * @return the askForRating
	 */
	public boolean isAskForRating() {
		return askForRating;
	}

	/**
	 * @param askForRating
	 *            the askForRating to set
	 */
	public void setAskForRating(boolean askForRating) {
		this.askForRating = askForRating;
	}

	/**
	 * One binder per service instance, returned by every onBind, so all bound clients reach the
	 * same service.
	 */
	protected final IBinder mBinder = new BaseBinder();

	public class BaseBinder extends Binder {

		public BaseService getServiceInstance() {
			// Returns the enclosing service itself, so a client holding this binder can call its
			// methods directly.
			return getInstance();
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * @return the BaseService object of the current Service.
	 */
	public BaseService getInstance() {
		return this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any retrieve or put helper, which would otherwise dereference a null
		// preferences field.
		preferences = getSharedPreferences("WifiRemotes", MODE_PRIVATE);
		// every screen binds this service, and the notification starts it: the app starts here
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		AppIcons.init(this);
		// A null ID matches no entry, so Debug stays off.
		if (Arrays.asList(DEBUG_UDIDS).contains(getRawUdid())) {
			Debug.on();
		}

	}

	public String retrieveStringFromPreff(String key) {
		// An absent key yields "", so callers cannot tell it from a stored empty string.
		return preferences.getString(key, "");
	}

	public String retrieveStringFromPreff(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public int retrieveIntFromPreff(String key) {
		// An absent key yields 0.
		return preferences.getInt(key, 0);
	}

	@NonNull
	public Set<String> retrieveStringSetFromPreff(String key) {
		// A fresh empty set as default keeps the result non-null when the key is absent, matching
		// @NonNull.
		Set<String> defaultValue = new HashSet<>();
		return preferences.getStringSet(key, defaultValue);
	}

	public void putStringToPreff(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// apply writes to disk asynchronously and returns at once; later reads see the new value
		// immediately.
		editor.apply();
	}

	public void putStringSetToPreff(String key, Set<String> values) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putStringSet(key, values);
		editor.apply();
	}

	public void putIntToPreff(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public void writeObjectToDisk(String fileName, Object object) {
		// The file sits in the app-private "data" directory and is overwritten on each write.
		File file = new File(getDir("data", MODE_PRIVATE), fileName);
		// The object must be Serializable; otherwise the IOException is caught and only its stack
		// trace printed.
		try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file))) {
			outputStream.writeObject(object);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Object readObjectFromDisk(String fileName) {
		Object object = null;
		File file = new File(getDir("data", MODE_PRIVATE), fileName);
		try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file))) {
			// A missing file, a failed read or an unknown class all return null, the same result
			// as a stored null.
			object = inputStream.readObject();
		} catch (IOException | ClassNotFoundException ignored) {

		}

		return object;
	}

	/**
	 * Pass a command to the service.
	 * 
	 * @param serviceCommandExecutor
	 *            the object encapsulating the command
	 */
	public void executeServiceCommand(ServiceCommandExecutor serviceCommandExecutor) {
		// Runs synchronously on the caller's thread, giving the command this service.
		serviceCommandExecutor.onCommand(this);
	}

	public String getRawUdid() {
		return Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getLog() {
		Process process;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			StringBuilder log = new StringBuilder();
			log.append("OS VERSION: ").append(System.getProperty("os.version")).append("\n");
			log.append("\nVERSION.RELEASE: ").append(Build.VERSION.RELEASE).append("");
			log.append("\nVERSION.INCREMENTAL: ").append(Build.VERSION.INCREMENTAL).append("");
			log.append("\nVERSION.SDK: ").append(Build.VERSION.CODENAME).append("");
			log.append("\nBOARD: ").append(Build.BOARD).append("");
			log.append("\nBRAND: ").append(Build.BRAND).append("");
			log.append("\nDEVICE: ").append(Build.DEVICE).append("");
			log.append("\nFINGERPRINT: ").append(Build.FINGERPRINT).append("");
			log.append("\nHOST: ").append(Build.HOST).append("");
			log.append("\nID: ").append(Build.ID).append("\n\n");

			String line;
			// The loop ends once logcat has dumped its buffer and closed its output, since -d
			// makes it exit.
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append("\n");
			}
			bufferedReader.close();
			process.destroy();
			return log.toString();
		} catch (IOException e) {
			// Any read failure discards the partly built log, so callers must handle null.
			return null;
		}
	}
}
