package wifi.control.samsung;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import wifi.control.Host;

/**
 * The start command (README): SplashActivity under Robolectric beside the stand-in TV. It follows
 * the screens the app opens (on discovery it taps the first TV found), prints each screen and
 * what it shows, and saves a screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		Activity screen = host.start(SplashActivity.class, new Intent());
		for (int step = 0; screen != null && step < 5; step++) {
			if (screen instanceof SamsungDiscoveryActivity) {
				final RecyclerView list = (RecyclerView) screen.findViewById(R.id.remotes_recycler_view);
				Host.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 10000);
				show(screen);
				if (list.getChildCount() > 0) {
					list.getChildAt(0).findViewById(R.id.remote_list_item).performClick();
				}
			} else if (screen instanceof SamsungRemoteActivity) {
				Host.waitFor(() -> host.service.isConnected(), 10000);
				Host.waitFor(() -> false, 1500);
				show(screen);
			} else {
				show(screen);
			}
			screen = host.openStarted(screen);
		}
	}

	private static void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + Host.texts(root));
		System.out.println("SCREENSHOT " + Host.screenshot(root, screen.getClass().getSimpleName()).getAbsolutePath());
	}
}
