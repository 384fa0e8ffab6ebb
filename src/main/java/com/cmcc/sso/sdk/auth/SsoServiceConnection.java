/*
 * Serves one service binding for a single request. On connect it wraps the binder and asks the
 * core for a token with the stored bundle. On a disconnect it reports 102001, unless deactivate
 * ran first.
 */
package com.cmcc.sso.sdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.support.SsoLog;
import com.cmcc.sso.service.ISsoService;

final class SsoServiceConnection implements ServiceConnection {
	private Bundle bundle;
	private AuthnHelperCore core;
	private boolean active;

	SsoServiceConnection(AuthnHelperCore core, Bundle bundle) {
		this.core = core;
		this.active = true;
		this.bundle = bundle;
	}

	// the argument is ignored; the connection is always marked inactive
	final void deactivate(boolean deactivate) {
		this.active = false;
	}

	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		this.core.service = ISsoService.Stub.asInterface(iBinder);

		// A binder that yields no interface reports 102302, and no token is requested.
		if (this.core.service == null) {
			SsoLog.info("com.cmcc.sso.service.SsoService get token, mIService = null.");
			this.core.notifyFailure(102302);
		} else {
			this.core.requestToken(bundle);
		}
	}

	public final void onServiceDisconnected(ComponentName componentName) {
		if (this.active)
			this.core.notifyFailure(102001);
	}
}
