/*
 * Receives Huawei push callbacks by extending the HMS message service and overriding its token and
 * message hooks.
 */
package ru.cynetra.chatvdvoem.gcm;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import ru.cynetra.chatvdvoem.Logger;

public class HuaweiMessageService extends HmsMessageService {
    private Logger log = Logger.getInstanse();

    /**
     * The HMS push SDK calls this when the device's push token is issued or refreshed.
     */
    @Override
    public void onNewToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

    }
}
