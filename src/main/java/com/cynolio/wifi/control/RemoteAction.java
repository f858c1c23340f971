package com.cynolio.wifi.control;

/**
 * One unit of work for a remote, queued with WifiRemote.executeAction and run in order by the
 * RemoteController's worker thread.
 */
public abstract class RemoteAction {
	private volatile boolean interrupted;
	private volatile Thread runner;

	protected abstract void execute() throws Exception;

	final void run() throws Exception {
		runner = Thread.currentThread();
		try {
			execute();
		} finally {
			runner = null;
		}
	}

	/**
	 * Asks a running action to stop: it sees isInterrupted() and blocking calls are interrupted.
	 */
	public void interrupt() {
		interrupted = true;
		Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean isInterrupted() {
		return interrupted;
	}
}
