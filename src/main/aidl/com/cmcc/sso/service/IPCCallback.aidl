package com.cmcc.sso.service;

import android.os.Bundle;

interface IPCCallback {
    void callback(in Bundle bundle);
}
