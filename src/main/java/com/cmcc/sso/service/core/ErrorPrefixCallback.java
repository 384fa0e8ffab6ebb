/*
 * Reports an account's result. A null bundle reports 102000. Codes starting with 102 are forwarded
 * as they are. Any other code reports 102000, and unless that code was 103000, the account's login
 * state is cleared first.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class ErrorPrefixCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	private String account;
	ErrorPrefixCallback(BusinessThread thread, String account) {
		this.thread = thread;
		this.account = account;
	}

	@Override
	public final void onResult(Bundle bundle) {
		if (bundle != null) {
			int resultCode = bundle.getInt("resultCode");
			if (("" + resultCode).startsWith("102")) {
				BusinessThread.callbackResult(this.thread, resultCode);
				return;
			}

			if (resultCode != 103000) {
				com.cmcc.sso.auth.LoginStateStore.clearLoginState(this.thread.context, this.account);
			}
		}
		BusinessThread.callbackResult(this.thread, 102000);
	}

}
