/*
 * Uploads the logs when the network check allows it now. Otherwise it starts an upload-config
 * check if one is due, and else does nothing.
 */
package com.cmcc.sso.service.core;

import com.cmcc.sso.support.NetworkUtil;
import com.cmcc.sso.support.SsoLog;

final class UploadCheckRunnable implements Runnable {
	private LogUploadRunnable parent;
	
	UploadCheckRunnable(LogUploadRunnable parent) {
		this.parent = parent;
	}
	
	public final void run() {
		if (NetworkUtil.canUploadNow(this.parent.thread.context)) {
			
				this.parent.thread.uploadLogs();
				
		} else {
			if (NetworkUtil.isConfigCheckDue(this.parent.thread.context)) {
				SsoLog.debug("starting check upload config...");
				BusinessThread.checkUploadConfig(this.parent.thread);
			}
		}
	}
}
