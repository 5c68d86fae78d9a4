/*
 * Receives Firebase Cloud Messaging callbacks and passes each message's data map and each
 * refreshed token to PushHandler, which does all the processing.
 */
package ru.cynetra.chatvdvoem.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.cynetra.chatvdvoem.Logger;

public class MyGcmListenerService extends FirebaseMessagingService {
    private static Logger log = Logger.getInstanse();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushHandler.handlePush(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        log.d("Refreshing FCM token ...");
        PushHandler.onNewToken(token);
    }
}
