/*
 * Prints the stack trace of an uncaught exception. When the network check passes, it also packs
 * the thread, message, stack and device details into a one-element JSON array. A ReportUploader
 * then sends that array, and a CrashUploadCallback receives the outcome.
 */
package com.cmcc.sso.report;

import android.content.Context;
import android.os.Build;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.support.NetworkUtil;
import com.cmcc.sso.support.ReportUploader;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	private LogUploadThread reporter;

	CrashHandler(LogUploadThread reporter, Context context) {
		this.reporter = reporter;
		this.context = context;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		e.printStackTrace();
		// Without a network, nothing is built or sent, so the crash is only printed.
		if(!NetworkUtil.isNetworkAvailable(context)){
			return;
		}
		JSONArray messages = new JSONArray();
		JSONObject message = new JSONObject();
		StringBuffer stringBuffer = new StringBuffer();
		StackTraceElement[] stackArray = e.getStackTrace();
        // Each frame is prefixed with a newline, so a three-frame stack gives a string that starts
        // with a line break and holds three lines.
        for (int i = 0; i < stackArray.length; i++) {
            stringBuffer.append("\n"+stackArray[i].toString());
        }
		try {
			message.put("threadName", thread.getName());
			message.put("threadId", thread.getId());
			message.put("message", e.getMessage());
			message.put("stack", stringBuffer.toString());
			message.put("sdkversion", PathHelper.SDK_VERSION);
			message.put("os", "AndroidV"+Build.VERSION.SDK_INT);
			message.put("dev_model", Build.MODEL+"");
			// The device ID and the uploader use the reporter's context, while the network check
			// above uses this handler's own context field.
			message.put("Phone_ID", ErrorMessages.getDeviceId(reporter.context)+"");
			messages.put(message);
		} catch (Exception jsonError) {
			jsonError.printStackTrace();
			// If building the entry fails, the report is dropped rather than sent in part.
			return;
		}
		ReportUploader reportUploader = new ReportUploader(reporter.context, messages);
		reportUploader.upload(new CrashUploadCallback(this));
	}
}
