package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for com.huawei.hms.push.HmsMessageService (Huawei Mobile Services push, not served):
 * a plain Service whose callbacks subclasses override; no Huawei push service delivers to it.
 */
public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
