/*
 * Passes the result bundle to the business thread's result handler, together with the JSON array
 * captured at construction, in one call.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import org.json.JSONArray;

final class JsonArrayCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	private JSONArray jsonArray;
	JsonArrayCallback(BusinessThread thread, JSONArray jsonArray) {
		this.thread = thread;
		this.jsonArray = jsonArray;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		BusinessThread.handleResult(this.thread, bundle, this.jsonArray);
	}
}
