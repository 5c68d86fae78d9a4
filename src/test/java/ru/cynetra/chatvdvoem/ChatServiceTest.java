/*
 * Checks that the ChatApp application from the manifest creates the ChatService singleton, which
 * connects to the server started in @BeforeClass and stores the guid it is given. The test polls
 * for both conditions while idling the main looper, then checks that the stored guid matches the
 * service's and that the state is FIRST_START.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
// The JDK's TLS serves the stand-in server in this JVM; Robolectric's Conscrypt would replace it.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatServiceTest {

    @BeforeClass
    public static void startServer() {
        // Started once per class, before any test builds the application.
        StandInServer.ensureStarted();
    }

    /**
     * The application from the manifest makes ChatService, which connects and is authorized.
     */
    @Test
    public void appStartsAndIsAuthorizedByTheServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ChatApp);
        ChatService service = ChatService.getInstanse();
        assertNotNull(service);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // Polls for up to 30 seconds; idling the main looper runs callbacks posted there, and the
        // 20 ms sleep leaves time for network threads between checks.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!(service.isConnected() && pref.getString("GUID", null) != null) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(service.isConnected());
        assertNotNull(pref.getString("GUID", null));
        // The guid in the shared preferences and the one the service reports must be the same
        // value.
        assertEquals(pref.getString("GUID", null), service.getGuid());
        assertEquals(ChatActivityState.FIRST_START, service.getState());
    }
}
