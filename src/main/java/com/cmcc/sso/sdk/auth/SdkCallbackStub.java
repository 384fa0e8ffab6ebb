/*
 * Takes results from the SSO service over IPC and passes them to the core only when the request
 * number matches the core's current request. A match cancels the timeout before the result is
 * handled.
 */
package com.cmcc.sso.sdk.auth;

import android.os.Bundle;

import com.cmcc.sso.support.SsoLog;
import com.cmcc.sso.service.IPCCallback;

final class SdkCallbackStub extends IPCCallback.Stub {
	private AuthnHelperCore core;
	
	SdkCallbackStub(AuthnHelperCore core) {
		this.core = core;
	}

	public final synchronized void callback(Bundle bundle) {
		long requestNumber = bundle.getLong("reqestNumber");
		if (requestNumber != this.core.requestNumber) {
			SsoLog.warn("SDK CALLBACK: invalid request number[" + requestNumber + "], ignored ");
			return;
		}
		
		this.core.cancelTimeout(-1L);
		this.core.handleResult(bundle);
	}
}
