/*
 * Moves voice messages between the device and the server. uploadVoice posts a recorded file as a
 * multipart form to the audioLoader URL from ChatService settings and returns the URL the server
 * gives back. downloadVoice queues a job on the worker handler that saves the file under
 * files/voice_messages, reads its waveform gains and duration, and stores them with ChatDB. Then,
 * on the main handler, it writes them into the chat list entry and refreshes the adapter.
 * loadingUrls and jobs track downloads in flight, so a URL is fetched once at a time and
 * cancelAllJobs can drop queued jobs.
 */
package ru.cynetra.chatvdvoem.voice;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.masoudss.lib.soundParser.SoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Triple;

import org.apache.commons.lang3.RandomStringUtils;

import ru.cynetra.chatvdvoem.ChatApp;
import ru.cynetra.chatvdvoem.ChatListAdapter;
import ru.cynetra.chatvdvoem.ChatService;
import ru.cynetra.chatvdvoem.ImageState;
import ru.cynetra.chatvdvoem.Logger;
import ru.cynetra.chatvdvoem.MultipartEntity;
import ru.cynetra.chatvdvoem.Utils;
import ru.cynetra.chatvdvoem.db.ChatDB;

public class VoiceMessageService {

    /**
     * The worker handler runs blocking network and parsing work; the main handler applies results
     * to adapter entries.
     */
    private final Handler workerHandler;
    private final Handler handler;
    private final ChatApp context;
    /**
     * A URL stays here from queueing until its job posts success or failure, so a failed URL can
     * be requested again.
     */
    private final Set<String> loadingUrls = new HashSet<>();
    private final Set<Runnable> jobs = new HashSet<>();
    private final Logger log;
    @NonNull
    private File voiceDir;

    public VoiceMessageService() {
        this.workerHandler = ChatApp.getContext().getWorkerHandler();
        this.handler = ChatApp.getContext().handler;
        this.context = ChatApp.getContext();
        this.log = Logger.getInstanse();

        voiceDir = new File(context.getFilesDir(), "voice_messages");
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }
    }

    @NonNull
    public File getVoiceDir() {
        return voiceDir;
    }

    /**
     * removeCallbacks only drops jobs that have not started; a running job still finishes and
     * posts its result to the entry.
     */
    public void cancelAllJobs() {
        for (Runnable job : jobs) {
            workerHandler.removeCallbacks(job);
        }
        jobs.clear();
        loadingUrls.clear();
    }

    /**
     * Needs a live ChatService instance for the upload URL; any upload failure propagates to the
     * caller.
     */
    public String uploadVoice(File localFile) throws Exception {
        long startTime = SystemClock.elapsedRealtime();
        log.i("Try to upload voice message %s", localFile);

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("audio", "voice_message.mp4", new FileInputStream(localFile));
        String finalUrl = Utils.multipost(ChatService.getInstanse().serviceSettings.audioLoader,
                reqEntity, 5000);

        long spendTime = SystemClock.elapsedRealtime() - startTime;
        log.i("File was uploaded for %d mSec. Url: %s Size: %d", spendTime, finalUrl, localFile.length());
        return finalUrl;
    }

    public void downloadVoice(ChatListAdapter adapter, Map<String, Object> entry) {
        String voiceUrl = (String) entry.get("txt");

        // A second request for the same URL while it is loading is ignored, so repeated adapter
        // binds start one download.
        if (loadingUrls.contains(voiceUrl)) {
            return;
        }
        loadingUrls.add(voiceUrl);

        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    Triple<String, Integer, int[]> downloaded = downloadVoiceInternal(adapter, entry);
                    Long msgId = (Long) entry.get("id");
                    String localPath = downloaded.getFirst();
                    int durationMsec = downloaded.getSecond();
                    int[] peaks = downloaded.getThird();

                    if (msgId != null) {
                        // The database write happens on the worker thread and only when the entry
                        // carries a Long "id".
                        ChatDB.getInstance(context).setVoicePeaks(msgId, peaks, localPath, durationMsec, false);
                    }

                    // Inside this lambda, "this" is the enclosing anonymous Runnable, so
                    // jobs.remove drops exactly this job.
                    handler.post(() -> {
                        loadingUrls.remove(voiceUrl);
                        jobs.remove(this);

                        entry.put("localPath", localPath);
                        entry.put("peaks", peaks);
                        entry.put("duration", durationMsec);

                        adapter.notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    log.e("Can't download voice message!", e);
                    // The entry is marked ERROR and the URL is released, so a later call can retry
                    // the download.
                    handler.post(() -> {
                        entry.put("imgState", ImageState.ERROR);
                        loadingUrls.remove(voiceUrl);
                        jobs.remove(this);

                        adapter.notifyDataSetChanged();
                    });
                }
            }
        };

        jobs.add(job);
        workerHandler.post(job);
    }

    @NonNull
    private Triple<String, Integer, int[]> downloadVoiceInternal(ChatListAdapter adapter, Map<String, Object> entry) throws Exception {
        String voiceUrl = (String) entry.get("txt");

        // A random 40-character name keeps files from different downloads from overwriting each
        // other.
        File voiceFile = new File(voiceDir, RandomStringUtils.randomAlphanumeric(40) + ".mp4");
        long startTime = SystemClock.elapsedRealtime();
        log.i("Try to download voice message %s. LocalPath: %s", voiceUrl, voiceFile);

        HttpsURLConnection c = (HttpsURLConnection) new URL(voiceUrl).openConnection();
        // A server that stops sending fails the read after 5 s, so the worker thread goes on.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);

        InputStream is = c.getInputStream();
        OutputStream os = new FileOutputStream(voiceFile);
        try {
            // Data is copied in 200 KB (204800-byte) chunks until read returns -1; finally closes
            // both streams even when a read fails.
            byte[] buffer = new byte[204800];
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) { os.write(buffer, 0, len); }
        } finally {
            os.close();
            is.close();
        }

        long spendTime = SystemClock.elapsedRealtime() - startTime;
        log.i("File %s was downloaded for %d mSec. Size: %d", voiceFile.getName(), spendTime, voiceFile.length());

        startTime = SystemClock.elapsedRealtime();
        SoundFile sf = SoundFile.Companion.create(voiceFile.getAbsolutePath(), true);
        int[] peaks = sf.getFrameGains();
        // An empty gains array is thrown as an error, so downloadVoice takes its failure path
        // instead of storing a file with no waveform.
        if (peaks.length == 0) {
            throw new Exception("Peaks data are missing!");
        }

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(voiceFile.getAbsolutePath());
        MediaFormat format = extractor.getTrackFormat(0);
        // KEY_DURATION is in microseconds; for example, 12,345,678 µs becomes 12345 ms. Track 0 is
        // taken as the audio track.
        int durationMsec = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
        extractor.release();

        spendTime = SystemClock.elapsedRealtime() - startTime;
        log.i("File was parsed for %d mSec. Peaks: %d duration: %d",
                spendTime, peaks.length, durationMsec);

        // The triple order (path, duration, peaks) is the order downloadVoice reads it in.
        return new Triple<>(voiceFile.getAbsolutePath(), durationMsec, peaks);
    }

}
