/*
 * Reports the validation-code result. On 103000 it stores the returned validcode in the thread's
 * shared data before reporting 102000; any other code is forwarded with nothing stored.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class ValidCodeCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	ValidCodeCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	final public void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		if (103000 == resultCode) {
			this.thread.data.putString("validcode",
					bundle.getString("validcode"));
			resultCode = 102000;
		}
		BusinessThread.callbackResult(this.thread, resultCode);
	}
}
