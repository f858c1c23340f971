/*
 * Chooses the first screen once the Samsung service is bound: the remote screen when a current
 * remote or any saved remote exists, and discovery otherwise. The GDPR notice check runs after
 * whichever screen is started.
 */
package wifi.control.samsung;

import android.content.Intent;
import android.util.Log;

import com.cynolio.wifi.util.Gdpr;

import java.util.Set;

import wifi.control.activity.BaseActivity;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.samsung.service.SamsungRemoteService;
import wifi.control.service.BaseService;
import wifi.control.service.RemoteService;

public class SplashActivity extends BaseActivity {
  @Override
  protected void onRemoteServiceConnected() {
    Log.e("SplashActivity", "onRemoteServiceConnected: " + baseService);
    final Set<WifiRemoteDetails> fromPrefs = ((RemoteService) baseService).retrieveAllRemotesFromPreff();
    boolean runDiscovery = false;
    // A saved current remote goes straight to the remote screen.
    if (((RemoteService) baseService).retrieveCurrentRemoteFromPreff() != null) {
      startActivity(new Intent(this, SamsungRemoteActivity.class));
      finish();
    } else {
      if (fromPrefs.size() > 0) {
        ((RemoteService) baseService).putCurrentRemoteDetailsToPreff(fromPrefs.iterator().next());
        startActivity(new Intent(this, SamsungRemoteActivity.class));
        finish();
      } else {
        runDiscovery = true;
      }
    }

    if (runDiscovery) {
      Intent intent = new Intent(this, SamsungDiscoveryActivity.class);
      // Discovery receives the remote screen and service class names as extras.
      intent.putExtra("remoteActivityClass",
          SamsungRemoteActivity.class.getCanonicalName());
      intent.putExtra("bindServiceClass", SamsungRemoteService.class.getCanonicalName());
      startActivity(intent);
      finish();
    }

    Gdpr.showIfNeeded(this);
  }

  @Override
  protected Class<? extends BaseService> getBindingServiceClass() {
    return SamsungRemoteService.class;
  }
}
