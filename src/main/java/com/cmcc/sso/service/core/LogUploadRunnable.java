/*
 * Saves a log bundle, then makes sure an upload thread is running. A live shared upload thread is
 * left alone; otherwise a new one starts with a task that uploads or checks the config.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.support.NetworkUtil;
import com.cmcc.sso.support.SsoLog;
import com.cmcc.sso.report.LogUploadThread;

final class LogUploadRunnable implements Runnable {
	private Bundle bundle;
	/**
	 * Package-visible so the upload check task can reach the thread's context.
	 */
	final BusinessThread thread;

	LogUploadRunnable(BusinessThread thread, Bundle bundle) {
		this.thread = thread;
		this.bundle = bundle;
	}

	public final void run() {
		NetworkUtil.saveLog(this.thread.context, bundle);
		if (BusinessThread.logUploadThread != null
				&& BusinessThread.logUploadThread.isAlive()) {
			SsoLog.info("upload log thread is running...");
		} else {
			SsoLog.info("starting upload log thread...");
			BusinessThread.logUploadThread = new LogUploadThread(this.thread.context,
					new UploadCheckRunnable(this));
			BusinessThread.logUploadThread.start();
		}
	}

}
