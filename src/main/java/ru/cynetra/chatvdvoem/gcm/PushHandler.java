/*
 * Turns a Firebase push data map into app behaviour. A map with an "action" key is a control
 * message: "login" either hands the code to a ChatService that is waiting for it or shows a plain
 * notification, and handling ends there. Any other map is a chat push. It is checked against the
 * stored GUID and the visible chat screen, decrypted with the stored RSA private key when its key
 * hash matches, and reduced to a placeholder for photos and stickers. It is then shown through
 * Utils with the launcher badge set. New tokens are saved to preferences and sent through the
 * running ChatService.
 */
package ru.cynetra.chatvdvoem.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.security.PrivateKey;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.cynetra.chatvdvoem.ChatActivity;
import ru.cynetra.chatvdvoem.ChatApp;
import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.Logger;
import ru.cynetra.chatvdvoem.R;
import ru.cynetra.chatvdvoem.RsaUtils;
import ru.cynetra.chatvdvoem.Utils;
import ru.cynetra.chatvdvoem.core.Sticker;
import ru.cynetra.chatvdvoem.db.ChatDB;

class PushHandler {
    private static Logger log = Logger.getInstanse();

    /**
     * Each failed check returns early, so decryption, the badge and the notification are only
     * reached for a push addressed to this GUID while no chat screen is shown.
     */
    public static void handlePush(Map<String, String> data) {
        ChatApp app = ChatApp.getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // A null GUID here later stops every chat push at the GUID check.
        String myGuid = settings.getString("GUID", null);
        ChatDB.getInstance(app);
        RsaUtils rsaUtils = RsaUtils.getInstance();

        if (data.containsKey("action")) {
            String action = data.get("action");

            switch (action) {
                case "login":
                    ChatService chatService = ChatService.getInstanse();
                    String code = data.get("code");
                    if (chatService != null && code != null) {
                        // A waiting ChatService takes the code directly and no notification
                        // appears; otherwise the push's "message" text is shown instead.
                        if (chatService.isWaitingForCode()) chatService.setCode(code);
                        else {
                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            final String txt = data.get("message");
                            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            Intent nIntent = new Intent(app, ChatActivity.class);
                            nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            nIntent.putExtra("fromNotifications", true);

                            String resName = app.getString(R.string.app_name);
                            style.bigText(txt);
                            style.setBigContentTitle(resName);

                            // The vibration pattern waits 200 ms, vibrates 200 ms, pauses 200 ms,
                            // then vibrates 200 ms.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                                    .setVibrate(new long[]{200, 200, 200, 200})
                                    .setContentText(txt)
                                    .setContentTitle(resName)
                                    .setStyle(style)
                                    .setColor(0xFF1D96BD)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                    .setAutoCancel(true)
                                    .setSound(notificationSound);

                            // Request code 1 with FLAG_UPDATE_CURRENT makes a later login push
                            // update the extras of the existing PendingIntent instead of adding
                            // another.
                            builder.setContentIntent(PendingIntent.getActivity(app, 1, nIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));

                            // Id 0 makes each login notification replace the previous one; a chat
                            // push with unread 0 cancels this same id.
                            NotificationManagerCompat.from(app).notify(0, builder.build());
                        }
                    }
                    break;

                case "collect_logs":
                    break;

                default:
                    log.w("Unknown action %s", action);
            }
            return;
        }

        final String senderName = data.get("name");
        String txt = data.get("message");
        final String senderGuid = data.get("from_guid");
        final String toRegisteredGuid = data.get("to_guid");
        // A missing or non-numeric "unread" value makes parseInt throw out of this method before
        // any check runs.
        final int unreadCount = Integer.parseInt(data.get("unread"));
        // The "huawei" key only adds a marker to the log line.
        final String huaweiPushTxt = data.get("huawei") != null ? "(huawei)" : "";

        log.d("New push notification from %s to %s unread %d %s",
                senderGuid, toRegisteredGuid, unreadCount, huaweiPushTxt);

        // This runs before the GUID and visibility checks, so a zero-unread push clears
        // notification 0 even when it names another GUID or the chat screen is open.
        if (unreadCount == 0) {
            // override all existing push with 0 unreadMsg
            NotificationManagerCompat.from(app).cancel(0);
            return;
        }

        if (myGuid == null) {
            log.e("My guid is null. Exiting ...");
            return;
        }

        if (!myGuid.equals(toRegisteredGuid)) {
            log.e("Invalid \"to_guid\" %s . my guid is : %s Exiting ...", toRegisteredGuid, myGuid);
            return;
        }

        ChatService cs = ChatService.getInstanse();
        // With no ChatService instance, the chat screen counts as not visible and the push goes
        // on.
        boolean isActivityVisible = cs != null && cs.getChatActivity() != null;

        if (isActivityVisible) {
            log.e("Skip push! Activity is visible");
            return;
        }

        // Without a "hash" key, or with no stored hash or a mismatch, txt keeps the plain
        // "message" value.
        if (data.containsKey("hash")) {
            String hash = data.get("hash");
            String myHash = settings.getString("CFG_PUBLIC_KEY_HASH", null);

            if (myHash == null) {
                log.e("Can't decrypt message. (there is no public key)");
            } else {
                if (hash.equals(myHash)) {
                    PrivateKey pk = rsaUtils.parsePrivateKey(settings.getString("PRIVATE_KEY", null));
                    String key = data.get("key");
                    String eMsg = data.get("emessage");

                    txt = rsaUtils.decryptString(eMsg, pk, key);
                } else {
                    log.e("Can't decrypt message. (Hash mismatch)");
                }
            }
        }

        // Photo and sticker payloads are swapped for localized labels so the notification never
        // shows their raw text.
        if (txt.startsWith("Image_msg:")) {
            txt = app.getString(R.string.photoText);
        } else if (Sticker.parseRawString(txt) != null) {
            txt = app.getString(R.string.stickerText);
        }

        // The launcher badge shows the server's unread count, not a local tally.
        ShortcutBadger.applyCount(app, unreadCount);
        Utils.createNotifications2(txt, senderName, senderGuid, app, unreadCount);
    }

    /**
     * With no ChatService instance the token is neither saved under "gcm_token" nor sent.
     */
    public static void onNewToken(String token) {
        ChatService s = ChatService.getInstanse();
        if (s != null) {
            Context context = ChatApp.getContext();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putString("gcm_token", token).apply();
            s.updateGcmToken(token);
        }
    }
}
