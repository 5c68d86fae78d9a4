package ru.cynetra.chatvdvoem;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * What the job tests share: the stand-in server, the app started as Android starts it, waiting on conditions.
 * Test classes that use it run with {@code @ConscryptMode(OFF)}, so that the JDK's TLS serves the stand-in.
 */
final class JobSupport {
    private static final long TIMEOUT_MS = 20000;

    private JobSupport() {
    }

    static StandInServer server() {
        return StandInServer.ensureStarted();
    }

    /**
     * Starts the app from the manifest's launcher intent (Robolectric made ChatApp from the manifest), and
     * waits until ChatService is connected and authorized by the stand-in server.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<ChatActivity> start() {
        // The server is started before the app's service begins to connect.
        server();
        // A new process would make the one shared contact chat screen anew; tests share a process.
        try {
            // Puts a fresh ContactFragment in the static field. Without this, a screen built in an
            // earlier test, with its old views, would be reused.
            java.lang.reflect.Field f = ContactListFragment.class.getDeclaredField("contactFragment");
            f.setAccessible(true);
            f.set(null, new ContactFragment());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ChatActivity> controller;
        try {
            // The activity class comes from the manifest's launcher component, and the cast
            // assumes that class is ChatActivity.
            controller = (ActivityController<ChatActivity>) (ActivityController<?>) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup() creates, starts and resumes the activity, and makes it visible.
        controller.setup();
        // Being connected is not enough; a guid comes only with the server's authorization.
        waitUntil("connected", () -> ChatService.getInstanse().isConnected() && ChatService.getInstanse().getGuid() != null);
        return controller;
    }

    /** Ends the app's search or chat (no later test meets it on the shared server) and closes its windows. */
    static void stop(ActivityController<ChatActivity> app) {
        if (app != null) {
            // Leaves any search before closing, so the shared server does not pair a later test's
            // client with this one.
            ChatService.getInstanse().stopChat();
            app.pause().stop().destroy();
            // The condition holds at once. The call only runs the main looper, finishing what the
            // teardown posted.
            waitUntil("app closed", () -> true);
        }
    }

    /**
     * Runs the main looper, moving the clock on as much as real time passes, so that delayed work
     * (heartbeats, reconnects) goes on at its pace beside the socket threads, until the condition holds.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The timeout runs on the wall clock, because idleFor moves the looper's clock forward
        // itself.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            // Moves the looper's clock by the real time since the last pass. A task posted with a
            // 5000 ms delay therefore runs after about 5 s of real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // The condition is checked after each looper run, so it sees the results of the posted
            // work.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                // The short sleep gives the socket threads time to deliver between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers the app's user by phone through ChatService, as the registration screen does; returns the guid. */
    static String register() {
        String phone = newPhone();
        ChatService service = ChatService.getInstanse();
        service.sendRegRequest(phone, "Тестер", "secret1");
        waitUntil("registration code sent", () -> server().lastCode(phone) != null);
        service.confirmCode(phone, server().lastCode(phone), false, false);
        // Waits for the confirmation to arrive before the guid is read.
        waitUntil("registered", () -> service.isUserLoggined.getValue());
        return service.getGuid();
    }

    /** A phone number no account has yet (digits only). */
    static String newPhone() {
        // For a random value of 0.5: 100000000 + 449999999 = 549999999, giving 79549999999. Every
        // result is 11 digits long and starts with 79.
        return "79" + (100000000L + (long) (Math.random() * 899999999L));
    }

    /** A second user: another client of the stand-in server, already authorized. */
    static Peer peer() {
        server();
        return Peer.connect();
    }
}
