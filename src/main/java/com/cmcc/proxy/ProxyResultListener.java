/*
 * Callback that receives a result Bundle from the proxy layer.
 */
package com.cmcc.proxy;

import android.os.Bundle;

public interface ProxyResultListener {
    void onResult(Bundle bundle);
}
