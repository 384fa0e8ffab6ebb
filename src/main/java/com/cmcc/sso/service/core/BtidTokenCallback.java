/*
 * Handles the reply to a password login. The steps must run in order: the KS is saved through
 * KeyHandlerNative before getToken derives a token from it, and the passid is recorded for the
 * account so that reports and later lookups find it. Only a successful token lets the reply go on.
 */
package com.cmcc.sso.service.core;

import android.os.Build;
import android.os.Bundle;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.LoginStateStore;

/**
 * Saves the KS that a login answers, under the passid, then answers with the token that the key
 * store derives from it. Other codes go on to LoginResultCallback as they are.
 */
final class BtidTokenCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	private String sourceId;
	private String account;

	BtidTokenCallback(BusinessThread thread, String sourceId, String isSipApp, String account,
			String loginChannel) {
		this.thread = thread;
		this.sourceId = sourceId;
		this.account = account;
	}

	@Override
	public final void onResult(Bundle bundle) {
		if (103000 == bundle.getInt("resultCode")) {
			String passId = bundle.getString("passid");
			// expires must be a number string, because Long.parseLong throws on a missing or
			// malformed value.
			KeyHandlerNative.saveKsInfo(this.thread.context, passId, this.thread.data.getString("appid"),
					this.sourceId, Long.parseLong(bundle.getString("expires")), bundle.getString("ks"),
					System.currentTimeMillis(), "Android " + Build.VERSION.RELEASE, "");
			LoginStateStore.savePassId(this.thread.context, this.account, passId);
			String token = KeyHandlerNative.getToken(this.thread.context, this.account, this.sourceId,
					System.currentTimeMillis(), this.thread.data.getString("traceid"));
			// A null token ends the request with 102203 through handleLoginFailure, and
			// LoginResultCallback is not called.
			if (token == null) {
				this.thread.handleLoginFailure();
				return;
			}
			// The token goes into the request data, not into the reply bundle, so it travels with
			// the data that callbackResult sends back.
			this.thread.data.putString("token", token);
		}
		new LoginResultCallback(this.thread).onResult(bundle);
	}
}
