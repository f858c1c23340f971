package com.cynolio.wifi.control;

import android.os.Handler;

import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.util.Debug;

/**
 * Runs a remote's queued actions one after another on a worker thread. Results reach the UI
 * through the main-thread handler.
 */
public class RemoteController {
	private final WifiRemote remote;
	private Handler mainThreadHandler;
	private volatile boolean running;
	private volatile RemoteAction currentAction;

	public RemoteController(WifiRemote remote, Handler mainThreadHandler) {
		this.remote = remote;
		this.mainThreadHandler = mainThreadHandler;
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		// One worker per start(); the running flag keeps a second start() from making another.
		new Thread("RemoteController") {
			@Override
			public void run() {
				while (true) {
					// getNextAction ignores interrupts; the actions queued before stop() still
					// run, then its marker ends the loop
					RemoteAction action = remote.getNextAction();
					// The Stop marker is never run and never becomes currentAction.
					if (action instanceof Stop) {
						break;
					}
					currentAction = action;
					try {
						// The handler is read for each action, so setMainThreadHandler applies to
						// actions that start later.
						action.run(remote, mainThreadHandler);
					} catch (Exception e) {
						// A failing action is logged and the loop goes on with the next one.
						Debug.e("RemoteController", action.getClass().getSimpleName() + " failed: " + e);
					} finally {
						currentAction = null;
					}
				}
			}
		}.start();
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		// running turns false at once, while the worker ends only when it takes the Stop marker.
		running = false;
		// RemoteAction.class matches any action, so whatever is running is interrupted.
		interruptAction(RemoteAction.class);
		remote.executeAction(new Stop());
	}

	/** The end of the queue that stop() marks. */
	private static class Stop extends RemoteAction {
		@Override
		protected void execute() {
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Interrupts the running action if it is of the given class.
	 */
	public void interruptAction(Class<? extends RemoteAction> actionClass) {
		RemoteAction action = currentAction;
		if (action != null && actionClass.isInstance(action)) {
			action.interrupt();
		}
	}

	public Handler getMainThreadHandler() {
		return mainThreadHandler;
	}

	public void setMainThreadHandler(Handler mainThreadHandler) {
		this.mainThreadHandler = mainThreadHandler;
	}
}
