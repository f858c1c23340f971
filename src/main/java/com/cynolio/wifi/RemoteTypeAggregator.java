package com.cynolio.wifi;

/**
 * Groups the remote types by brand, so an app can discover every type of its brand.
 */
public class RemoteTypeAggregator {

	public enum Brand {
		SAMSUNG(RemoteType.SAMSUNG_TV, RemoteType.SAMSUNG_ENCRYPTED, RemoteType.SAMSUNG_2016_TV),
		AMIKO(RemoteType.AMIKO),
		SHARP(RemoteType.SHARP_TV),
		LG(RemoteType.LG_TV),
		APPLE(RemoteType.ITUNES, RemoteType.APPLE_TV),
		SONOS(RemoteType.SONOS);

		private final RemoteType[] types;

		Brand(RemoteType... types) {
			this.types = types;
		}

		public RemoteType[] getAggregatedTypes() {
			// Returns a copy, so callers cannot change the brand's own array.
			return types.clone();
		}
	}
}
