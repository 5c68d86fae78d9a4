/*
 * Receives a broadcast carrying a "referrer" extra, stores it in default shared preferences and
 * reports it to a stats endpoint with an HTTP GET. sendReferrer can also be called on its own; it
 * reads the stored value and the delivered flag, so a failed delivery is retried on a later call.
 * Delivery runs on a background thread, serialized by a lock on the class.
 */
package ru.cynetra.chatvdvoem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReferrerHandler extends BroadcastReceiver {
    private static final String REFURL = "https://chat-service.example/chvd_refstat.php?referer=";
    public static final String KEY_REF = "referrer";
    public static final String KEY_IS_REF_DELIVERED = "isRefDelivered";

    private static Logger log = Logger.getInstanse();

    /**
     * Checks only the status code; anything but 200 throws, so the caller does not mark the
     * referrer as delivered.
     */
    private static void performGet(String url) throws IOException {
        URL aURL = new URL(url);
        // This static setter changes the redirect default for every HttpURLConnection created
        // later in the process.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
        // Both timeouts are 100000 ms, that is 100 seconds.
        conn.setConnectTimeout(100000);
        conn.setReadTimeout(100000);
        conn.setInstanceFollowRedirects(true);
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } finally {
            // Runs even if reading the status throws, so the connection is always released.
            conn.disconnect();
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Invalid HTTP code : " + responseCode);
        }
    }

    /**
     * Sends the stored referrer only while the delivered flag is false; a failed GET leaves the
     * flag false, so a later call tries again.
     */
    public static void sendReferrer(final Context context) {
        new Thread("Referrer sender") {
            public void run() {
                try {
                    // The class lock serializes the check, the send and the flag write, so two
                    // threads in one process can't both send the same referrer.
                    synchronized (ReferrerHandler.class) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                        String referrerString = pref.getString(KEY_REF, null);
                        Boolean deliveredRef = pref.getBoolean(KEY_IS_REF_DELIVERED, false);

                        if (!deliveredRef && referrerString != null) {
                            String url = REFURL + URLEncoder.encode(referrerString, "UTF-8");
                            performGet(url);
                            // commit writes the flag before the lock is released, so a waiting
                            // thread sees it as delivered.
                            pref.edit().putBoolean(KEY_IS_REF_DELIVERED, true).commit();
                        }
                    }
                } catch (IOException e) {
                    // URLEncoder's encoding exception is an IOException too, so it ends up here as
                    // well and delivery is retried on a later call.
                    e.printStackTrace();
                }

            }
        }.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.i("new intent handled by ReferrerHandler");
        String referrerString = intent.getStringExtra("referrer");
        if (referrerString == null) {
            return;
        }

        log.i("referrer = %s", referrerString);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // A referrer saved after an earlier successful delivery is stored but not sent, since the
        // delivered flag stays true.
        edit.putString(KEY_REF, referrerString);
        // commit finishes before sendReferrer starts, so its thread reads the new value.
        edit.commit();

        sendReferrer(context);
    }

}
