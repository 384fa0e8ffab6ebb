/*
 * Relays the result code to the business thread. The success code 103000 becomes 102000, and every
 * other code passes through unchanged.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class AuthResultRelayCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	AuthResultRelayCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		final int resultCode = bundle.getInt("resultCode");
		int code = 103000 == resultCode ? 102000 : resultCode;
		BusinessThread.callbackResult(this.thread, code);
	}
}
