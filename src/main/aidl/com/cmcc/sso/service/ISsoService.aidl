package com.cmcc.sso.service;

import android.os.Bundle;
import com.cmcc.sso.service.IPCCallback;

interface ISsoService {
    void request(in Bundle bundle, IPCCallback callback);
}
