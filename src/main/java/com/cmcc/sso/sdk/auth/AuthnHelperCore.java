/*
 * Client-side entry. It numbers each request, tags it with the app's own package and hands it to
 * BindServiceRunnable to reach the SSO service. Once the service is bound, requestToken sends the
 * bundle over ISsoService with an SdkCallbackStub for the reply and arms a timeout that
 * SsoTimeoutTask runs. Failures go through notifyFailure, which cancels any timeout and delivers a
 * Bundle holding only resultCode and the request number. Each instance shares one timer and one
 * request counter across its requests.
 */
package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SimpleQuickHttpRequest;
import com.cmcc.sso.support.SsoLog;

import java.util.Timer;

/**
 * The SDK's entry: binds the SSO service of the given package, sends it a request bundle and
 * hands the reply, or a failure code as "resultCode", to the app's callback.
 */
public final class AuthnHelperCore {
	Context context;
	String packageName;
	ISsoService service = null;
	SsoServiceConnection serviceConnection = null;
	long requestNumber = 0;
	/**
	 * Milliseconds; requestToken arms this timeout for every call into the service.
	 */
	long timeout = 30000L;
	private ResultCallback callback;
	private Timer timer = null;

	/**
	 * Lets an in-process SimpleQuickHttpRequest deliver its result straight into handleResult.
	 */
	final SimpleQuickHttpRequest.Callback quickCallback = new SimpleQuickHttpRequest.Callback() {
		@Override
		public void callback(Bundle bundle) {
			handleResult(bundle);
		}
	};

	public AuthnHelperCore(Context context, String packageName, ResultCallback callback) {
		this.context = context;
		this.packageName = packageName;
		this.callback = callback;
	}

	/** Sends one request: commandid 2, the sign check, with the real command in nextcommandid. */
	public final void execute(Bundle bundle) {
		// The counter is incremented first, so the first request is number 1. notifyFailure
		// repeats the latest number so that the app can match a failure to its request.
		bundle.putLong("reqestNumber", ++requestNumber);
		bundle.putString("packagename", context.getPackageName());
		new BindServiceRunnable(this, bundle).run();
	}

	final void requestToken(Bundle bundle) {
		// A positive delay replaces any earlier timer, so only the newest call is timed.
		cancelTimeout(timeout);
		try {
			service.request(bundle, new SdkCallbackStub(this));
		} catch (RemoteException e) {
			notifyFailure(102001);
		}
	}

	final void handleResult(Bundle bundle) {
		callback.onResult(bundle);
	}

	final void notifyFailure(int resultCode) {
		// -1 only cancels, and no new timer is armed.
		cancelTimeout(-1L);
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", resultCode);
		bundle.putLong("reqestNumber", requestNumber);
		handleResult(bundle);
	}

	/** Stops the running timeout and, for a positive delay, arms a new one. */
	final synchronized void cancelTimeout(long delay) {
		if (timer != null)
			timer.cancel();
		timer = null;
		if (delay > 0) {
			timer = new Timer();
			timer.schedule(new SsoTimeoutTask(this), delay);
		}
	}

	/** Unbinds the service; a disconnect after this is no failure. */
	final void release() {
		if (serviceConnection != null) {
			serviceConnection.deactivate(false);
			try {
				// Unbinds through the application context; an exception here, for example for a
				// connection that is no longer registered, is only logged at debug level.
				context.getApplicationContext().unbindService(serviceConnection);
			} catch (Exception e) {
				SsoLog.debug("unbind old service failed, ignoring...");
			}
		}
		// service is cleared even when unbinding failed, so requestToken must not run again until
		// the service is bound anew.
		service = null;
	}
}
