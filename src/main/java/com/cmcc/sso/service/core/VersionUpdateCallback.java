/*
 * Handles a version-check reply. It records the check time, then checks that a download URL, file
 * directory and timestamp were all given. If so, it keeps an existing versioned zip that passes
 * the package check; otherwise it deletes that file and starts a download.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.sso.auth.VersionDownloader;
import com.cmcc.sso.support.ConfigStore;
import com.cmcc.sso.support.DownloadUtils;
import com.cmcc.sso.support.SsoLog;
import com.cmcc.sso.config.PathHelper;

import java.io.File;

final class VersionUpdateCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	
	VersionUpdateCallback(BusinessThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		final String downloadUrl = bundle.getString("new_url");
		final String newVersion = bundle.getString("new_version");
		final String fileDir = bundle.getString("filedir");
		final String timestamp = bundle.getString("timestamp");
		final String newHash = bundle.getString("new_hash");

		// The check time is saved before the parameter check, so a reply with nothing to download
		// still counts as a check.
		ConfigStore.putString(this.thread.context, "lastCheckTime", ""
				+ System.currentTimeMillis());

		if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(fileDir) || TextUtils.isEmpty(timestamp)) {
			SsoLog.debug("new version or download url param is empty, skip...");
			return;
		}
		
		final File sdcardDir = Environment.getExternalStorageDirectory();
		String path;
		// External storage is used when it is available; otherwise the app's private files
		// directory is used.
		if (DownloadUtils.isExternalStorageAvailable(this.thread.context))
			path = PathHelper.getSsoDir(sdcardDir.getPath());
		else
			path = PathHelper.getSsoDir(this.thread.context.getFilesDir().getPath());
		
		final File downloadFile = new File(path + "/cmcc-sso-"
				+ newVersion + ".zip");
		
		// An existing file that fails the package check is deleted and downloaded again.
		if (downloadFile.exists()
				&& DownloadUtils.isValidPackage(this.thread.context, downloadFile)) {
			SsoLog.debug("version " + newVersion + "already exists");
		} else {
			if (downloadFile.exists()) {
				downloadFile.delete();
			}
			
			SsoLog.debug("start download...");
			
			new VersionDownloader(this.thread.context, fileDir, timestamp,
					this.thread.data.getString("appid"), downloadUrl,
					newVersion, newHash).start();
		}
	}
}
