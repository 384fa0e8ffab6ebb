/*
 * Reports the token result code to the business thread. 103000 is rewritten to 102000 before the
 * callback, and other codes pass through.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class TokenResultCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	TokenResultCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		if (103000 == resultCode) {
			resultCode = 102000;
		}
		BusinessThread.callbackResult(this.thread, resultCode);
	}
}
