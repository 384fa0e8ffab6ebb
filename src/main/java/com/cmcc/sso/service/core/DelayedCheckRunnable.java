/*
 * Calls the business thread's upload retry when run, on whatever thread or schedule executes it.
 */
package com.cmcc.sso.service.core;

final class DelayedCheckRunnable implements Runnable {
	private BusinessThread thread;
	
	DelayedCheckRunnable(BusinessThread thread) {
		this.thread = thread;
	}
	
	public final void run() {
		BusinessThread.retryUpload(this.thread);
	}
}
