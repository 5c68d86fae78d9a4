/*
 * Reacts to Instance ID token refresh callbacks by logging and starting RegistrationIntentService,
 * which fetches and stores the new GCM token.
 */
package ru.cynetra.chatvdvoem.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import ru.cynetra.chatvdvoem.Logger;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    private static Logger log = Logger.getInstanse();

    @Override
    public void onTokenRefresh() {
        log.d("Refreshing gcm token ...");

        // The token fetch happens in that service's worker thread, not in this callback.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
