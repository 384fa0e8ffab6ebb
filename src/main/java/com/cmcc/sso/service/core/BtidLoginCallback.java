/*
 * Continues a login after the proxy returns a btid and ksnaf. On failure, or with no request
 * bundle, it clears the cache and takes the GBA failure path or the general one. Otherwise it
 * fetches a token with those values, the request's source, SIP flag, account and channel, and the
 * thread's appid and traceid.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.ProxyResultListener;
import com.cmcc.sso.auth.LoginStateStore;
import com.cmcc.sso.auth.TokenFetcher;

final class BtidLoginCallback implements ProxyResultListener {
	private BusinessThread thread;
	private Bundle bundle;

	public BtidLoginCallback(BusinessThread thread, Bundle bundle) {
		this.thread = thread;
		this.bundle = bundle;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		// A null result, or one without the success key, counts as failure.
		boolean success = bundle != null && bundle.containsKey("success") ? bundle.getBoolean("success") : false;

		if (this.bundle == null || !success) {
			LoginStateStore.clearCache();
			if (thread.data.getString("logintype").equals("gba")) {
				thread.handleGbaFailure(null);
			} else {
				thread.handleLoginFailure();
			}
			return;
		}

		// btid and ksnaf stay null when the result lacks them, and the token fetch still goes
		// ahead.
		String btid = null;
		String ksnaf = null;
		if (bundle != null && bundle.containsKey("btid"))
			btid = bundle.getString("btid");
		if (bundle != null && bundle.containsKey("ksnaf"))
			ksnaf = bundle.getString("ksnaf");

		// fetch a token with the obtained btid and ksnaf
		String sourceid, issipapp, account, loginchannel, appid, traceid;
		sourceid = this.bundle.getString("sourceId");
		issipapp = this.bundle.getString("isSipApp");
		account = this.bundle.getString("username");
		loginchannel = this.bundle.getString("loginChannel");
		appid = this.thread.data.getString("appid");
		traceid = this.thread.data.getString("traceid");

		new TokenFetcher(this.thread.context, btid, ksnaf, appid, issipapp,
				traceid).fetch(new BtidTokenCallback(this.thread, sourceid, issipapp,
						account, loginchannel));
	}
}
