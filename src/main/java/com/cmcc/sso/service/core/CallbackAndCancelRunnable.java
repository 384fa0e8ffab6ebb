/*
 * Delivers a bundle to a quick-request callback, then cancels the business thread. If the callback
 * throws, the cancel is skipped and the exception is only printed.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.service.SimpleQuickHttpRequest;

final class CallbackAndCancelRunnable implements Runnable {
	private BusinessThread thread;
	private SimpleQuickHttpRequest.Callback callback;
	private Bundle bundle;
	
	CallbackAndCancelRunnable(BusinessThread thread,
			SimpleQuickHttpRequest.Callback callback, Bundle bundle) {
		this.thread = thread;
		this.callback = callback;
		this.bundle = bundle;
	}
	
	public final void run() {
		try {
			callback.callback(this.bundle);
			this.thread.cancelThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
