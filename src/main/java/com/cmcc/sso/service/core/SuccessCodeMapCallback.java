/*
 * Sends the result code to the business thread, converting the success code 103000 to 102000.
 * Every other code, including 0 for a missing key, is sent unchanged.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class SuccessCodeMapCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	SuccessCodeMapCallback(BusinessThread businessThread) {
		this.thread = businessThread;
	}
	@Override
	public final void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		int code = 0;
		if (103000 == resultCode) {
			code = 102000;
		} else {
			code = resultCode;
		}
		BusinessThread.callbackResult(this.thread, code);
	}
}
