/*
 * Receives the result Bundle of a server request, with resultCode as an int.
 */
package com.cmcc.sso.auth;

import android.os.Bundle;

public interface ResultCallback {
    void onResult(Bundle bundle);
}
