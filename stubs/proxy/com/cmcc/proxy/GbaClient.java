package com.cmcc.proxy;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.auth.ServerRequest;

/**
 * Stand-in for the device's GBA client (the SIM bootstrap): it asks the authentication server
 * stand-in for a btid and ksnaf by this device's IMSI and answers success, btid and ksnaf.
 */
public final class GbaClient {

    public static void bootstrap(Context context, final ProxyResultListener listener) {
        new ServerRequest(context, "GBA", "bootstrap", null, null, "imsi",
                ErrorMessages.getImsi(context)).send(new ResultCallback() {
            @Override
            public void onResult(Bundle reply) {
                Bundle result = new Bundle();
                result.putBoolean("success", 103000 == reply.getInt("resultCode"));
                result.putString("btid", reply.getString("btid"));
                result.putString("ksnaf", reply.getString("ksnaf"));
                listener.onResult(result);
            }
        });
    }
}
