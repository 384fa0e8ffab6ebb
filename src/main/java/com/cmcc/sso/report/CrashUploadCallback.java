/*
 * Receives the result of a crash upload and only logs its resultCode; the handler passed to the
 * constructor is not kept.
 */
package com.cmcc.sso.report;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.support.SsoLog;

final class CrashUploadCallback implements ResultCallback {
	CrashUploadCallback(CrashHandler handler) {

	}

	@Override
	public final void onResult(Bundle info) {
		int result = info.getInt("resultCode");
		SsoLog.debug("update crash event result: " + result);
	}
}
