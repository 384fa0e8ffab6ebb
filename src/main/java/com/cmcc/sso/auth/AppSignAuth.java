/*
 * Builds and handles one app-signature query request. The constructor hands a fixed request type
 * and action, plus the configured server URL, to AuthRequest. addParams fills the shared params
 * map. handleResult turns the server's response map into a result Bundle for the callback, or into
 * an error code through notifyError.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.support.SsoLog;

import java.util.Iterator;
import java.util.Map;

public final class AppSignAuth extends AuthRequest {
    private String appId = null;
    private String appSign = null;

    public AppSignAuth(Context context, String appid, String appsign, String traceId) {
        super(context, "CK", ServerConfig.getRequestUrl(context), "query", appid, traceId);
        this.appId = appid;
        this.appSign = appsign;
    }

    @Override
    protected final void addParams() {
        this.params.put("appid", this.appId);
        // An empty or null signature leaves the appsign key out of params entirely, so the request
        // then carries only appid.
        if (!TextUtils.isEmpty(this.appSign)) {
            this.params.put("appsign", this.appSign);
        }
    }

    @Override
    protected final void handleResult(Map map) {
        int resultCode;
        // A response without a resultCode key reports 102222 through notifyError and stops; no
        // Bundle is built.
        if (map.containsKey("resultCode")) {
            resultCode = Integer.parseInt((String) map.get("resultCode"));
            SsoLog.info("resultCode=" + resultCode);
        } else {
            notifyError(102222);
            return;
        }
        if (103000 == resultCode) {
            Map result = parseResult((String) map.get("Query-Result"));
            Iterator it = result.keySet().iterator();
            String sourceId = "";
            String isSipApp = "";
            String epackage = "";
            String esign = "";
            // Only four names are kept from the parsed Query-Result; other keys are logged and
            // ignored, and names absent from the result leave their value as the empty string.
            while (it.hasNext()) {
                String str = (String) it.next();
                String value = (String) result.get(str);
                SsoLog.info("name :" + str);
                if ("sourceId".equals(str)) {
                    sourceId = value;
                } else if ("isSipApp".equals(str)) {
                    isSipApp = value;
                } else if ("epackage".equals(str)) {
                    epackage = value;
                } else if ("esign".equals(str)) {
                    esign = value;
                }
            }
            // A missing or empty isSipApp defaults to 1; for example a Query-Result holding only
            // sourceId yields issipapp 1 with empty epackage and esign.
            if (TextUtils.isEmpty(isSipApp)) {
                isSipApp = "1";
            }
            SsoLog.info("procAppSignCheck, resultCode = " + resultCode + ", sourceId = " + sourceId + ", isSipApp = " + isSipApp + ", epackage = " + epackage + ", esign = " + esign);
            // With no callback set, a successful response produces nothing; sourceid falls back to
            // 100000 when the server sent none or an empty one.
            if (this.callback != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("resultCode", 103000);
                bundle.putString("sourceid", TextUtils.isEmpty(sourceId) ? "100000" : sourceId);
                bundle.putString("issipapp", isSipApp);
                bundle.putString("epackage", epackage);
                bundle.putString("esign", esign);
                this.callback.onResult(bundle);
                return;
            }
            return;
        }
        // Any resultCode other than 103000 is passed to notifyError unchanged.
        notifyError(resultCode);
    }

    @Override
    protected final boolean verifyResponse(String encryptstr, String token, long tsExpires, String custom, long sign, String sourceId, String sqn) {
        return false;
    }
}
