/*
 * Runs the app's push handling under Robolectric. push() builds a RemoteMessage and hands it
 * directly to a newly set-up MyGcmListenerService. The tests then read back the notification with
 * id 0, the default preferences and what the server recorded. Most tests first start the chat
 * screen through JobSupport so that a GUID is saved, and move it to the background when a
 * notification is expected. Other tests cover tokens from both push services, the install-referrer
 * broadcast and the update check at start, all with Conscrypt off.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.cynetra.chatvdvoem.gcm.MyGcmListenerService;
import ru.cynetra.chatvdvoem.gcm.MyInstanceIDListenerService;
import ru.cynetra.chatvdvoem.gcm.RegistrationIntentService;

/**
 * What the OS and push services hand the app: pushes through
 * MyGcmListenerService, push tokens, the install referrer and the update check.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushJobsTest {

    /**
     * Both come from Robolectric's per-test application, so each test gets its own preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Arguments are key, value pairs for the message's data map. Each call sets up a new service
     * instance to receive the push.
     */
    private static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(message.build());
    }

    private Notification shownNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All checks read the notification with id 0; null means none is shown, or the last one
        // was cancelled.
        return shadowOf(nm).getNotification(0);
    }

    /** The app started and then sent to the background: the chat screen is not on show. */
    private String startInBackground() {
        ActivityController<ChatActivity> chat = JobSupport.start();
        // Pausing and stopping the activity hides the chat screen, which a notification needs. The
        // GUID is then awaited because it is only saved after the app connects.
        chat.pause().stop();
        JobSupport.waitUntil("the guid", () -> pref.getString("GUID", null) != null);
        return pref.getString("GUID", null);
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensTheChat() {
        String myGuid = startInBackground();
        // With unread "3", the expected text is that count followed by the second entry of
        // R.array.msg2.
        push("name", "Маша", "message", "Привет", "from_guid", "guid-of-masha", "to_guid", myGuid, "unread", "3");

        Notification n = shownNotification();
        assertNotNull(n);
        assertEquals("Маша", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3 " + app.getResources().getStringArray(R.array.msg2)[1],
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Маша: Привет", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // The content intent opens ChatActivity marked as coming from notifications and carrying
        // the sender's guid.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(Utils.FROM_NOTIFICATIONS, false));
        assertEquals("guid-of-masha", open.getStringExtra(Utils.GUID));

        // a photo is named, not shown as its link
        push("name", "Маша", "message", "Image_msg:https://chat.example/files/p.jpg", "from_guid", "guid-of-masha",
                "to_guid", myGuid, "unread", "4");
        // A message that starts with the image prefix shows photoText after the name instead of
        // the link.
        assertEquals("Маша: " + app.getString(R.string.photoText),
                shownNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());

        // all read elsewhere: the notification goes
        push("name", "Маша", "message", "", "from_guid", "guid-of-masha", "to_guid", myGuid, "unread", "0");
        assertNull(shownNotification());
    }

    @Test
    public void pushesForAnotherAccountOrWhileTheChatIsOnShowAreDropped() {
        ActivityController<ChatActivity> chat = JobSupport.start();
        JobSupport.waitUntil("the guid", () -> pref.getString("GUID", null) != null);
        String myGuid = pref.getString("GUID", null);
        // The chat screen is still resumed at this point, so even a push for this account must not
        // notify.
        push("name", "Маша", "message", "Привет", "from_guid", "g", "to_guid", myGuid, "unread", "1");
        assertNull("the chat screen is on show", shownNotification());

        chat.pause().stop();
        // to_guid differs from the saved GUID, so the push is dropped although the app is in the
        // background.
        push("name", "Маша", "message", "Привет", "from_guid", "g", "to_guid", "someone-else", "unread", "1");
        assertNull("another account's push", shownNotification());

        // commit writes the preference synchronously, so MSG_NOTIFICATION is already false when
        // the next push arrives.
        pref.edit().putBoolean("MSG_NOTIFICATION", false).commit();
        push("name", "Маша", "message", "Привет", "from_guid", "g", "to_guid", myGuid, "unread", "1");
        assertNull("notifications turned off", shownNotification());
    }

    @Test
    public void loginCodePushFillsTheWaitingCodeField() {
        ChatActivity act = JobSupport.start().get();
        // Settings, then logout, bring up the registration form, where a new account is registered
        // through the UI.
        assertTrue(act.getToolbar().getMenu().performIdentifierAction(R.id.settingsMenu, 0));
        JobSupport.waitUntil("the settings", () -> act.findViewById(R.id.logout) != null);
        assertTrue(act.findViewById(R.id.logout).performClick());
        JobSupport.waitUntil("the registration form", () -> act.findViewById(R.id.regPhoneNumber) != null
                && act.findViewById(R.id.regPhoneNumber).isShown());

        // A random tail from 1000000 to 9999998 after "900", prefixed with the picker's country
        // code to form the number the server keeps the code under.
        String number = "900" + (1000000 + new Random().nextInt(8999999));
        String phone = ((CountryCodePicker) act.findViewById(R.id.ccpReg)).getSelectedCountryCode() + number;
        ((TextView) act.findViewById(R.id.regPhoneNumber)).setText(number);
        ((TextView) act.findViewById(R.id.regName)).setText("Pushed");
        ((TextView) act.findViewById(R.id.regPass)).setText("secret1");
        assertTrue(act.findViewById(R.id.btnReg).performClick());
        JobSupport.waitUntil("the code asked for", () -> act.findViewById(R.id.smsCode).isShown());

        // The login push carries the code the server issued. While the code field is waiting, the
        // app fills it in and sends it, which ends with SECRET saved and no notification shown.
        String code = JobSupport.server().lastCode(phone);
        push("action", "login", "code", code, "message", "Код: " + code);
        JobSupport.waitUntil("the code filled in and sent", () -> pref.getString("SECRET", null) != null);
        assertNull("no notification while the code is awaited", shownNotification());
        assertEquals("Pushed", pref.getString("NICKNAME", null));

        // not waiting any more: the same push is a plain notification
        push("action", "login", "code", code, "message", "Код: " + code);
        assertEquals("Код: " + code, shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushTokensReachTheServer() {
        String myGuid = startInBackground();
        // onNewToken stores the token under GCM_TOKENT at once; it reaches the server later, hence
        // the wait.
        Robolectric.setupService(MyGcmListenerService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", pref.getString(RegistrationIntentService.GCM_TOKENT, null));
        JobSupport.waitUntil("the FCM token on the server",
                () -> "fcm-token-1".equals(JobSupport.server().pushToken(myGuid)));

        // the legacy GCM refresh goes through RegistrationIntentService
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        // Started intents without a component are skipped until the explicit start of a service is
        // found.
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The IntentService is built by hand and handles the started intent synchronously; the
        // token it saves must end with the sender-id suffix.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        String token = pref.getString(RegistrationIntentService.GCM_TOKENT, null);
        assertTrue(token, token.endsWith(":YOUR_GCM_SENDER_ID:GCM"));
        JobSupport.waitUntil("the GCM token on the server", () -> token.equals(JobSupport.server().pushToken(myGuid)));
    }

    private static final String REFERRER = "utm_source=jobs-a&utm_medium=organic&utm_campaign=spring";

    @Test
    public void installReferrerIsReported() throws Exception {
        JobSupport.server();
        // Robolectric makes the manifest's receivers before Application.onCreate (a device makes them
        // when a broadcast comes, after it), so ReferrerHandler's logger was taken before Logger.init.
        Field log = ReferrerHandler.class.getDeclaredField("log");
        log.setAccessible(true);
        log.set(null, Logger.getInstanse());
        // The broadcast is aimed at this package. Delivery shows up as KEY_IS_REF_DELIVERED, and
        // then both the stored referrer and the server's list must hold the exact string.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", REFERRER));
        JobSupport.waitUntil("the referrer delivered", () -> pref.getBoolean(ReferrerHandler.KEY_IS_REF_DELIVERED, false));
        assertEquals(REFERRER, pref.getString(ReferrerHandler.KEY_REF, null));
        assertTrue(JobSupport.server().referrers().contains(REFERRER));
    }

    @Test
    public void updateCheckWithoutPlayLeavesTheChatScreen() {
        // CHECK_FOR_UPDATES defaults to true when unset, so the check runs when the app starts.
        assertTrue(pref.getBoolean("CHECK_FOR_UPDATES", true));
        ChatActivity act = JobSupport.start().get();
        boolean checked = false;
        // The log line is the only trace that the check ran. The test then requires that no
        // activity was started for result and that the chat fragment is still resumed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            checked |= item.msg.contains("no google services detected");
        }
        assertTrue("the check ran and found no Play services", checked);
        assertNull("no update screen", shadowOf(act).getNextStartedActivityForResult());
        assertTrue(ChatService.getChatFragment().isResumed());
    }
}
