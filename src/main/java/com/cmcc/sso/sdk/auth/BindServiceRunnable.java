package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmcc.sso.support.SsoLog;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

final class BindServiceRunnable implements Runnable {
	private Bundle bundle;
	private AuthnHelperCore core;
	
	BindServiceRunnable(AuthnHelperCore core, Bundle bundle) {
		this.core = core;
		this.bundle = bundle;
	}

	public final void run() {
		// Release the old connection first; it is marked inactive before the unbind, so that does
		// not set off the 102001 failure report in its onServiceDisconnected.
		this.core.release();
		this.core.serviceConnection = new SsoServiceConnection(this.core, bundle);
		
		Intent intent = new Intent();
		intent.setClassName(this.core.packageName, "com.cmcc.sso.service.SsoService");
		// If the bind fails, commands 5 and 6 fall back to a direct HTTP request. Any other
		// command, or a missing bundle, reports 102001.
		if (!this.core.context.getApplicationContext().bindService(intent, this.core.serviceConnection, Context.BIND_AUTO_CREATE)) {
			SsoLog.error("bind current app service[" + this.core.packageName + "] failed.");
			
			try {
				int nextCommandId = bundle.getInt("nextcommandid");
				if (nextCommandId == 5 || nextCommandId == 6) {
					SsoLog.debug("trying to use simple quick http request.");
					new SimpleQuickHttpRequest().execute(core.context, bundle, core.quickCallback);
					return;
				}
			} catch (Exception e) {
				SsoLog.warn("no next command");
			}
			
			core.notifyFailure(102001);
			return;
		} else {
			SsoLog.debug("bind service[" + this.core.packageName + "] SUCCESS.");
		}
		
	}
}
