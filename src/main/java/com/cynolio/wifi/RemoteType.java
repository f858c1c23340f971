package com.cynolio.wifi;

import android.content.Context;

import com.cynolio.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cynolio.wifi.generic.AmikoWiFiRemote;
import com.cynolio.wifi.generic.SharpTvWiFiRemote;
import com.cynolio.wifi.itunes.ITunesWiFiRemote;
import com.cynolio.wifi.lgtv.LgTvWiFiRemote;
import com.cynolio.wifi.samsung.SamsungWiFiRemote;
import com.cynolio.wifi.sonos.SonosWifiRemote;

/**
 * The kinds of device a remote can drive. Stored remote details keep the constant's name, so
 * names must not change.
 */
public enum RemoteType {
	SAMSUNG_TV(55000, "Samsung TV"),
	SAMSUNG_ENCRYPTED(8080, "Samsung TV (PIN)"),
	SAMSUNG_2016_TV(8001, "Samsung TV 2016+"),
	AMIKO(80, "Amiko"),
	/**
	 * Sharp's default port is taken from its remote class rather than given here.
	 */
	SHARP_TV(SharpTvWiFiRemote.DEFAULT_PORT, "Sharp TV"),
	LG_TV(3000, "LG TV"),
	ITUNES(3689, "iTunes"),
	/**
	 * iTunes and Apple TV share port 3689, so the type, not the port, tells them apart.
	 */
	APPLE_TV(3689, "Apple TV"),
	SONOS(1400, "Sonos");

	private final int defaultPort;
	private final String niceFormat;

	RemoteType(int defaultPort, String niceFormat) {
		this.defaultPort = defaultPort;
		this.niceFormat = niceFormat;
	}

	public int getDefaultPort() {
		return defaultPort;
	}

	public String toNiceFormat() {
		return niceFormat;
	}

	/**
	 * One Samsung remote serves all three Samsung types: it picks the variant on each connect from
	 * the nice format, which a new remote starts with.
	 */
	public WifiRemote createWifiRemote(Context ctx) {
		WifiRemote remote;
		switch (this) {
			case AMIKO:
				remote = new AmikoWiFiRemote(ctx);
				break;
			case SHARP_TV:
				remote = new SharpTvWiFiRemote(ctx);
				break;
			case LG_TV:
				remote = new LgTvWiFiRemote(ctx);
				break;
			case ITUNES:
				remote = new ITunesWiFiRemote(ctx);
				break;
			case APPLE_TV:
				remote = new AppleTvWiFiRemote(ctx);
				break;
			case SONOS:
				remote = new SonosWifiRemote(ctx);
				break;
			// Covers SAMSUNG_TV, SAMSUNG_ENCRYPTED and SAMSUNG_2016_TV, and any new constant that
			// has no case of its own.
			default:
				remote = new SamsungWiFiRemote(ctx);
		}
		// The Samsung remote picks its variant from this text, so the three Samsung nice formats
		// must stay distinct.
		remote.setRemoteTypeNiceFormat(niceFormat);
		return remote;
	}
}
