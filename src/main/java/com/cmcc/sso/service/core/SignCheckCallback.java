/*
 * Finishes the online signature check for an account. On 103000 with a valid package signature, it
 * caches the app info once, then either goes on to the next command or reports 102000. A failed
 * signature reports 102202, and any other result code is forwarded as is.
 */
package com.cmcc.sso.service.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.support.ConfigStore;
import com.cmcc.sso.support.SsoLog;

final class SignCheckCallback implements com.cmcc.sso.auth.ResultCallback {
	private BusinessThread thread;
	private String account;
	
	SignCheckCallback(BusinessThread businessThread, String account) {
		this.thread = businessThread;
		this.account = account;
	}
	
	@Override
	public final void onResult(Bundle bundle) {
		int resultCode = bundle.getInt("resultCode");
		if (103000 == resultCode) {
			String epackage = bundle.getString("epackage");
			String esign = bundle.getString("esign");
			
			if (BusinessThread.checkSign(thread, epackage, esign)) {
				Context context = this.thread.context;
				String sourceid = bundle.getString("sourceid");
				String issipapp = bundle.getString("issipapp");
				
				// App info is written only when the account has no stored entry yet, so an
				// existing entry is never overwritten.
				if (ConfigStore.getString(context, account, null) == null) {
					// Stored as comma-separated sourceid, issipapp, epackage, esign; for example
					// the values a, b, c, d give a,b,c,d, and a null value is written as the text
					// null.
					StringBuffer appInfoString = new StringBuffer();
					appInfoString.append(sourceid);
					appInfoString.append(",");
					appInfoString.append(issipapp);
					appInfoString.append(",");
					appInfoString.append(epackage);
					appInfoString.append(",");
					appInfoString.append(esign);
					SsoLog.info("appinfo save, " + appInfoString.toString());
					ConfigStore.putString(context, account,
							appInfoString.toString());
				}
				/*
				 * sdkVersion不为空时继续执行nextcommandid指定的命令，
				 * 为空时直接回调结果
				 */
				String sdkVersion = this.thread.data.getString("sdkVersion");
				SsoLog.info("SSO online sign check success, sdkVersion: " + sdkVersion);
				if (!TextUtils.isEmpty(sdkVersion)) {
					SsoLog.info("++++++++App Sign Check NEW VERSION starting next process");
					
					// Swapping commandid for nextcommandid makes the re-queued data run the
					// follow-up command; for example, nextcommandid 5 sets commandid to 5, and a
					// missing key gives 0.
					this.thread.data.remove("commandid");
					this.thread.data.putInt("commandid",
							this.thread.data.getInt("nextcommandid"));
					
					// The data is re-queued on the packet channel if one is set, otherwise on the
					// simple channel, before proceed runs.
					if (this.thread.packetChannel != null)
						this.thread.addPacket(this.thread.data, this.thread.packetChannel);
					else
						this.thread.addSimplePacket(this.thread.data, this.thread.simpleChannel);
					
					BusinessThread.proceed(this.thread, false);
				} else {
					SsoLog.info("++++++++App Sign Check OLD VERSION starting callback");
					BusinessThread.callbackResult(this.thread, 102000);
				}
			} else {
				BusinessThread.callbackResult(this.thread, 102202);
			}

		} else {
			BusinessThread.callbackResult(this.thread, resultCode);
		}
	}
}
