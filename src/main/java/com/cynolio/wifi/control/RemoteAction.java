package com.cynolio.wifi.control;

import android.os.Handler;

import com.cynolio.wifi.WifiRemote;

/**
 * One unit of work for a remote, queued with WifiRemote.executeAction and run in order by the
 * RemoteController's worker thread.
 */
public abstract class RemoteAction {
	private volatile boolean interrupted;
	private volatile Thread runner;
	private WifiRemote remote;
	private Handler mainThreadHandler;

	protected abstract void execute() throws Exception;

	/**
	 * Runs the action for the remote whose queue it came from; results go to the main thread
	 * through the handler.
	 */
	final void run(WifiRemote remote, Handler mainThreadHandler) throws Exception {
		this.remote = remote;
		this.mainThreadHandler = mainThreadHandler;
		// Set before execute, so an interrupt() that arrives during the run reaches this thread.
		runner = Thread.currentThread();
		try {
			execute();
		} finally {
			// under the lock that interrupt() holds, so its interrupt cannot reach a later action
			synchronized (this) {
				runner = null;
				Thread.interrupted();
			}
		}
	}

	/**
	 * Asks a running action to stop: it sees isInterrupted() and blocking calls are interrupted.
	 */
	public synchronized void interrupt() {
		// Also set for an action that is still queued, so it sees isInterrupted() as soon as it
		// runs. The flag is never reset.
		interrupted = true;
		Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}

	protected WifiRemote getRemote() {
		return remote;
	}

	protected Handler getMainThreadHandler() {
		return mainThreadHandler;
	}

	public boolean isInterrupted() {
		return interrupted;
	}
}
