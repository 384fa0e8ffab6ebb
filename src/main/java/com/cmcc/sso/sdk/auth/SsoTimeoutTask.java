/*
 * Timer task that runs when the SSO service call overruns: it releases the binding, cancels the
 * timer and reports 102302.
 */
package com.cmcc.sso.sdk.auth;

import com.cmcc.sso.support.SsoLog;

import java.util.TimerTask;

final class SsoTimeoutTask extends TimerTask {
	private AuthnHelperCore core;
	
	SsoTimeoutTask(AuthnHelperCore core) {
		this.core = core;
	}
	
	public final void run() {
		SsoLog.error("call sso service overdued!");
		this.core.release();
		this.core.cancelTimeout(-1L);
		this.core.notifyFailure(102302);
	}
}
