/*
 * Installs the BouncyCastle provider and makes an SSL context, built on the TrustManager nested in
 * WebOSTVServiceSocketClient, the default socket factory for HttpsURLConnection, together with a
 * hostname verifier that accepts every host.
 */
package wifi.control.security;

import com.connectsdk16.service.webos.WebOSTVServiceSocketClient;

import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLCertificateHandler {

	public void nuke() throws Exception {

		Security.addProvider(new BouncyCastleProvider());

		SSLContext sc = SSLContext.getInstance("SSL");

		TrustManager[] trustAllCerts = new TrustManager[] { new WebOSTVServiceSocketClient.TrustManager() };
		HostnameVerifier v = new LGTVHostNameVerifier();

		// Null key managers and a null SecureRandom make the context use its defaults, so no
		// client certificate is offered.
		sc.init(null, trustAllCerts, null);
		// Both defaults are static and apply to every HttpsURLConnection the process opens
		// afterwards.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(v);
	}

	private class LGTVHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Returns true whatever the hostname and session.
			return true;
		}
	}
}
