/*
 * Checks that MsgTimer, posting through a main-looper Handler, fires each due deletion once and
 * never fires past or null times. The test advances Robolectric's paused main looper by hand, so
 * virtual time alone decides which callbacks run.
 */
package ru.cynetra.chatvdvoem;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgTimerTest {
    /**
     * Each callback is recorded as "msg:" or "photo:" plus the topic, so the assertions can count
     * the calls and tell the two kinds apart.
     */
    private final List<String> deleted = new ArrayList<>();

    @Test
    public void deletionFiresOnceAtItsTimeAndPastTimesNever() {
        Logger.init(RuntimeEnvironment.getApplication());
        MsgTimer timer = new MsgTimer(new MsgTimerCallback() {
            @Override public void deleteMessages(String topic) { deleted.add("msg:" + topic); }
            @Override public void deletePhotos(String topic) { deleted.add("photo:" + topic); }
        }, new Handler(Looper.getMainLooper()));
        // Times are whole seconds since the epoch, so now + 30 falls due about 30 seconds of
        // looper time ahead.
        long now = System.currentTimeMillis() / 1000;
        timer.scheduleDeletion("a", now + 30);
        // Same topic, same kind, same time again: the test expects this to give one message
        // deletion, not two.
        timer.scheduleDeletion("a", now + 30);
        timer.schedulePhotoDeletion("a", now + 30);
        // One time five seconds in the past and one null time; neither may ever call back.
        timer.scheduleDeletion("b", now - 5);
        timer.scheduleDeletion("c", null);

        // At 20 seconds nothing is due yet. A further 15 seconds (35 in all) passes the 30-second
        // mark, so exactly the message and photo deletions for "a" must have run.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(0, deleted.size());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(2, deleted.size());
        assertEquals(true, deleted.contains("msg:a") && deleted.contains("photo:a"));
    }
}
