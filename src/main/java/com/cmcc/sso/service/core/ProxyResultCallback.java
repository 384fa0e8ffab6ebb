/*
 * Copies the result code into the thread's shared data and sends that whole bundle back. On 102000
 * it adds the security-code flag and URL; otherwise it adds an error message looked up for the
 * code.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.proxy.ErrorMessages;

final class ProxyResultCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	ProxyResultCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		final int resultCode = bundle.getInt("resultCode");
		thread.data.putInt("resultCode", resultCode);
		// Success here is tested against 102000, not 103000.
		if (resultCode == 102000) {
			thread.data.putString("ifsetsecuritycode",
					bundle.getString("ifsetsecuritycode"));
			thread.data.putString("secdescurl", bundle.getString("secdescurl"));
		} else {
			thread.data.putString("resultString",
					ErrorMessages.getMessage(resultCode));
		}
		BusinessThread.callbackBundle(this.thread, thread.data);
	}
}
