/*
 * Bound Android service that exposes ISsoService. Every binder call starts a new BusinessThread
 * holding that one bundle and its IPCCallback and returns without waiting. The reply travels back
 * later through the callback, from that worker thread.
 */
package com.cmcc.sso.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * The SSO service: each request bundle runs on a BusinessThread of its own, whose reply goes back
 * through the caller's IPCCallback.
 */
public class SsoService extends Service {
	private final ISsoService.Stub binder = new ISsoService.Stub() {
		@Override
		public void request(Bundle bundle, IPCCallback callback) {
			BusinessThread thread = new BusinessThread(getApplicationContext());
			thread.addPacket(bundle, callback);
			thread.start();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
