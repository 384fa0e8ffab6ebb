/*
 * Delivers a bundle to an IPC callback when run. Any exception from the call is printed and
 * swallowed, so it never escapes run.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;

final class CallbackRunnable implements Runnable {
	private IPCCallback callback;
	private Bundle bundle;
	
	CallbackRunnable(BusinessThread thread, IPCCallback callback, Bundle bundle) {
		this.callback = callback;
		this.bundle = bundle;
	}
	
	public final void run() {
		try {
			callback.callback(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
