/*
 * Forwards the result code to the business thread, turning 103000 into 102000. Any other code
 * passes unchanged, and a missing key is read as 0.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class CodeMapForwardCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;

	CodeMapForwardCallback(BusinessThread thread) {
		this.thread = thread;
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
