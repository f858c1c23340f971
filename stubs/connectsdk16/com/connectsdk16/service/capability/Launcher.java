/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.core.AppInfo;
import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceSubscription;
import com.connectsdk16.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher extends CapabilityMethods {
	interface AppLaunchListener extends ResponseListener<LaunchSession> {
	}

	interface AppInfoListener extends ResponseListener<AppInfo> {
	}

	interface AppListListener extends ResponseListener<List<AppInfo>> {
	}

	interface AppStateListener extends ResponseListener<AppState> {
	}

	class AppState {
		public boolean running;
		public boolean visible;

		public AppState(boolean running, boolean visible) {
			this.running = running;
			this.visible = visible;
		}

		@Override
		public String toString() {
			return "AppState{running=" + running + ", visible=" + visible + "}";
		}
	}

	void launchApp(String appId, AppLaunchListener listener);

	void getAppList(AppListListener listener);

	/** The content id is optional (null starts the app as it is). */
	void launchHulu(String contentId, AppLaunchListener listener);

	void launchYouTube(String contentId, AppLaunchListener listener);

	void launchNetflix(String contentId, AppLaunchListener listener);

	ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener);

	void getAppState(LaunchSession launchSession, AppStateListener listener);
}
