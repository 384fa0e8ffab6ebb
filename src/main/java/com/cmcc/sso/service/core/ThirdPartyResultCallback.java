/*
 * Sends the result code to the business thread, mapping the success code 103000 to 102000. Every
 * other code, including 0 for a missing key, is passed through.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class ThirdPartyResultCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	ThirdPartyResultCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		final int resultCode = bundle.getInt("resultCode");
		int code = 0;
		if (103000 == resultCode) {
			code = 102000;
		} else {
			code = resultCode;
		}
		BusinessThread.callbackResult(this.thread, code);
	}
}
