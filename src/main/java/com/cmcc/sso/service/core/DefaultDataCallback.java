/*
 * Passes the whole result bundle to the business thread's result handler, with no JSON array
 * attached.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class DefaultDataCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	DefaultDataCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		BusinessThread.handleResult(this.thread, bundle, null);
	}
}
