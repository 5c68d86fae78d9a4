/*
 * Fetches a GCM token from Instance ID on the IntentService worker thread and saves it in default
 * shared preferences under GCM_TOKENT. It then passes the token to ChatService when an instance
 * exists. If any step throws, the saved token is removed, so a stale token is not left behind.
 */
package ru.cynetra.chatvdvoem.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.Logger;

public class RegistrationIntentService extends IntentService
{
    public static final String GCM_TOKENT = "gcm_token";

    private static Logger log = Logger.getInstanse();

    public RegistrationIntentService()
    {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);

            // getToken can block on network work, which is acceptable here because onHandleIntent
            // runs off the main thread.
            String gcmToken = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            log.d("GCM Registration Token: %s", gcmToken);
            sharedPreferences.edit().putString(GCM_TOKENT, gcmToken).apply();

            ChatService chatService = ChatService.getInstanse();
            // A null instance skips the update, but the token is already saved in preferences.
            if (chatService != null)
            {
                chatService.updateGcmToken(gcmToken);
            }
        }
        catch (Exception ex)
        {
            log.e("Failed to complete token refresh", ex);

            sharedPreferences.edit().remove(GCM_TOKENT).apply();
        }
    }
}
