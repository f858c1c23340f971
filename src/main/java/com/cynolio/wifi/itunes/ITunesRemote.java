package com.cynolio.wifi.itunes;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.itunes.network.http.daap.Response;
import com.cynolio.wifi.itunes.network.http.daap.Status;
import com.cynolio.wifi.itunes.service.ITunesService;

import java.util.List;

/**
 * What the DACP actions need of the remote they run for: the iTunes remote and the Apple TV
 * remote both offer it.
 */
public interface ITunesRemote {
	/**
	 * Set by ConnectAction once the login succeeds; every ITunesAction reaches the library and its
	 * session through it.
	 */
	ITunesService getiTunesService();

	void setiTunesService(ITunesService iTunesService);

	Status getiTunesStatus();

	WifiFolder toWiFiFolder(Response response);

	WifiFolder toWiFiFolder(String folderPath, List<Response> containerItemResponses);
}
