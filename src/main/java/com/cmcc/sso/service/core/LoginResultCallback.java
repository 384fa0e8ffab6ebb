/*
 * Reports the login result code to the business thread. Success code 103000 is replaced by 102000,
 * and other codes pass as received.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class LoginResultCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	LoginResultCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int code = bundle.getInt("resultCode");
		
		if (103000 == code) {
			code = 102000;
		}
		
		BusinessThread.callbackResult(this.thread, code);
	}
}
