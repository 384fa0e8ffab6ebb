/*
 * Passes the result code on to the business thread, except that 103000 is sent as 102000. A bundle
 * without the key sends 0.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class PassThroughCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	PassThroughCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		final int resultCode = bundle.getInt("resultCode");
		int code = 103000 == resultCode ? 102000 : resultCode;
		BusinessThread.callbackResult(this.thread, code);
	}
}
