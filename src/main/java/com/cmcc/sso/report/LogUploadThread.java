/*
 * A Thread that runs the given upload runnable and keeps the context. It installs a CrashHandler
 * on itself in the constructor, before it can be started.
 */
package com.cmcc.sso.report;

import android.content.Context;

/**
 * Runs the upload of saved report entries; an exception on it is reported by CrashHandler.
 */
public final class LogUploadThread extends Thread {
	final Context context;

	public LogUploadThread(Context context, Runnable runnable) {
		super(runnable);
		this.context = context;
		setUncaughtExceptionHandler(new CrashHandler(this, context));
	}
}
