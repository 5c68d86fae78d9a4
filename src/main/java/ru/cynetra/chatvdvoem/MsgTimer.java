/*
 * Turns deletion times for chat topics into delayed calls on the main handler. Message times lead
 * to deleteMessages and photo times to deletePhotos, and each kind is kept in its own per-topic
 * set. Times are in epoch seconds. Each distinct time per topic is handled once and repeats are
 * ignored; a time already past is recorded but never posted.
 */
package ru.cynetra.chatvdvoem;

import android.os.Handler;
import android.os.SystemClock;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsgTimer {
    /**
     * Times already seen for each topic. Entries are never removed, so a repeat of any earlier
     * time is skipped.
     */
    private Map<String, Set<Long>> schedule = new HashMap<>();
    private Map<String, Set<Long>> photoSchedule = new HashMap<>();
    private Handler mainHandler;
    private MsgTimerCallback callback;
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss (dd.MM.yyyy)");
    private Logger log = Logger.getInstanse();

    MsgTimer(MsgTimerCallback callback, Handler mainHandler) {
        this.mainHandler = mainHandler;
        this.callback = callback;
    }

    public void scheduleDeletion(List<Pair<String, Long>> scheduleList) {
        for (Pair<String, Long> deleteEvent : scheduleList) {
            scheduleDeletion(deleteEvent.first, deleteEvent.second);
        }
    }

    public void scheduleDeletion(final String topic, Long time) {
        // A null time is dropped without being recorded.
        if (time == null) return;

        Set<Long> set = schedule.get(topic);
        if (set == null) {
            set = new HashSet<>();
            schedule.put(topic, set);
        }

        if (!set.contains(time)) {
            log.i("Deletion scheduled at %s for chat %s", formatter.format(new Date(time * 1000)), topic);
            set.add(time);

            long currentTime = System.currentTimeMillis() / 1000;

            if (time > currentTime) {
                final long diff = time - currentTime;
                // postAtTime uses the uptime clock, so the wall-clock gap is added to
                // uptimeMillis: a time 30 s ahead posts at uptime + 30000 ms. Uptime stops during
                // deep sleep, so the call can run later than the wall time.
                mainHandler.postAtTime(() -> callback.deleteMessages(topic), SystemClock.uptimeMillis() + (diff * 1000));
            }

        }
    }

    public void schedulePhotoDeletion(List<Pair<String, Long>> scheduleList) {
        for (Pair<String, Long> deleteEvent : scheduleList) {
            schedulePhotoDeletion(deleteEvent.first, deleteEvent.second);
        }
    }

    public void schedulePhotoDeletion(final String topic, Long time) {
        if (time == null) return;

        Set<Long> set = photoSchedule.get(topic);
        if (set == null) {
            set = new HashSet<>();
            photoSchedule.put(topic, set);
        }

        if (!set.contains(time)) {
            log.i("Photo deletion scheduled at %s for chat %s", formatter.format(new Date(time * 1000)), topic);
            set.add(time);

            long currentTime = System.currentTimeMillis() / 1000;

            if (time > currentTime) {
                final long diff = time - currentTime;
                // Same conversion as in scheduleDeletion, calling deletePhotos instead.
                mainHandler.postAtTime(() -> callback.deletePhotos(topic), SystemClock.uptimeMillis() + (diff * 1000));
            }

        }
    }
}
