/*
 * In-process path: each execute builds a new BusinessThread that holds only this bundle and
 * callback, then starts it. execute returns at once, and the reply arrives later on that thread.
 */
package com.cmcc.sso.service;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * Runs a request in the calling process, on a BusinessThread's simple channel.
 */
public final class SimpleQuickHttpRequest {

	public interface Callback {
		void callback(Bundle bundle);
	}

	public void execute(Context context, Bundle bundle, Callback callback) {
		BusinessThread thread = new BusinessThread(context);
		thread.addSimplePacket(bundle, callback);
		thread.start();
	}
}
