/*
 * Handles an account's authentication result. Any code other than 103000 goes straight to the
 * business thread. On 103000 it records the login time and the logged-in state, then logs in with
 * the returned password and openid.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

final class AuthResultCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	private String account;
	
	private long timestamp;
	private String defaultOpenId;
	private String sourceId;
	private String loginChannel;
	private int loginType;
	private String traceId;
	
	AuthResultCallback(BusinessThread thread, String account, long timestamp, String defaultOpenId, String sourceId, String loginChannel, int loginType, String traceId) {
		this.thread = thread;
		this.account = account;
		this.timestamp = timestamp;
		this.defaultOpenId = defaultOpenId;
		this.sourceId = sourceId;
		this.loginChannel = loginChannel;
		this.loginType = loginType;
		this.traceId = traceId;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		// Failure codes change no stored state.
		if (103000 != resultCode) {
			BusinessThread.callbackResult(this.thread, resultCode);
		} else {
			com.cmcc.sso.auth.LoginStateStore.saveLoginTime(this.thread.context, this.account, this.timestamp);
			com.cmcc.sso.auth.LoginStateStore.markLoggedIn(this.thread.context, this.account);
			
			String password = bundle.getString("password");

			// The response's openid is used whenever the key is present; otherwise the openid
			// given at construction is used.
			String openId = bundle.containsKey("openid") ? bundle.getString("openid") : defaultOpenId;
			
			BusinessThread.loginAndNotify(this.thread, this.account, password, this.sourceId, this.loginChannel, this.loginType, this.traceId, openId);
		}
	}
}
