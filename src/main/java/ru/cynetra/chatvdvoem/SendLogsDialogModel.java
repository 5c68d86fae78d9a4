/*
 * Zips the app's log files on a background thread and uploads the bundle by HTTPS POST, reporting
 * progress through LiveData. sendLogs sets RUNNING, then a worker thread builds logs.zip from the
 * logger's directory, skipping lock files, and streams it to the server with a guid and comment in
 * the query string. The worker ends in DONE, in CANCELED after cancel interrupts it, or in ERROR;
 * errorMsg is assigned before ERROR is posted.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class SendLogsDialogModel extends ViewModel {
    private Logger log;
    /**
     * Starts as NOT_STARTED; the worker thread uses postValue because setValue must be called on
     * the main thread.
     */
    public MutableLiveData<LogsState> state;

    /**
     * Only meaningful once state is ERROR; each run overwrites it.
     */
    public String errorMsg;

    /**
     * Each sendLogs call replaces this with a new worker, so cancel reaches only the latest one.
     */
    private Thread logSender;

    public SendLogsDialogModel() {
        log = Logger.getInstanse();
        state = new MutableLiveData<>();
        state.setValue(LogsState.NOT_STARTED);
    }

    /**
     * Must run on the main thread because of the setValue call; rawComments goes URL-encoded into
     * the query string.
     */
    public void sendLogs(String rawComments) {
        state.setValue(LogsState.RUNNING);
        logSender = new Thread() {
            public void run() {
                Context context = ChatApp.getContext();
                log.d("Creating logbundle file ...");
                long time = SystemClock.elapsedRealtime();
                File dir = Logger.getInstanse().getLogDir();
                File file = new File(context.getExternalFilesDir(null), "logs.zip");
                if (file.exists()) {
                    file.delete();
                }
                // One 50 KiB buffer is reused for every entry copied into the zip.
                byte[] buffer = new byte[50 * 1024];
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ZipOutputStream zos = new ZipOutputStream(out);
                    boolean logAny = false;
                    // If the directory cannot be listed, listFiles returns null, and the resulting
                    // exception is caught below and reported as ERROR.
                    for (File f : dir.listFiles()) {
                        if (f.getName().endsWith(".lck")) {
                            // don't add current logfile with lock
                            continue;
                        }
                        logAny = true;
                        ZipEntry ze = new ZipEntry(f.getName());
                        zos.putNextEntry(ze);
                        try (FileInputStream in = new FileInputStream(f)) {
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                            zos.closeEntry();
                        }
                    }
                    if (!logAny) {
                        errorMsg = "There are no logs to send";
                        // The empty file is closed and removed before this return; the zip itself is
                        // not closed, since Android's ZipOutputStream throws on closing one with no entries.
                        out.close();
                        file.delete();
                        state.postValue(LogsState.ERROR);
                        return;
                    }
                    // Closing the zip writes its central directory and also closes the file
                    // stream; try-with-resources then closes that stream again.
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    errorMsg = " Can't send bug report";
                    state.postValue(LogsState.ERROR);
                    return;
                }
                log.d("Logbundle %s created! Time: %d mSec, size: %d", file.toString(),
                        SystemClock.elapsedRealtime() - time, file.length());
                long size = -1;
                if (file.exists() && file.canRead()) {
                    try {
                        size = file.length();
                        // URLEncoder turns spaces into '+', which the replace changes to %20, so
                        // "app crashed" becomes "app%20crashed"; a literal plus was already
                        // encoded as %2B and is not affected. A missing GUID preference sends
                        // "no_guid".
                        String prms = "guid=" + PreferenceManager.getDefaultSharedPreferences(context).getString("GUID", "no_guid") + "&comment=" + URLEncoder.encode(rawComments, "UTF-8").replace("+", "%20");
                        String url = "https://logs.example:3000/logs?" + prms;
                        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                        log.d("Log url: %s", urlConnection.getURL());
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/zip");
                        // The header uses the size of the zip just written, matching the bytes
                        // streamed below.
                        urlConnection.setRequestProperty("Content-Length", Long.toString(file.length()));
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);

                        log.d("Start log uploading");
                        OutputStream out = urlConnection.getOutputStream();
                        FileInputStream in = new FileInputStream(file);
                        byte[] buffer1 = new byte[20 * 1024];
                        int len = in.read(buffer1);
                        // Cancellation is checked only between 20 KiB chunks: a 50 000-byte file
                        // is sent as 20480, 20480 and 9040 bytes. An interrupt during zipping
                        // leaves the flag set, so the loop exits here before writing anything.
                        while (len != -1 && !this.isInterrupted()) {
                            out.write(buffer1, 0, len);
                            log.d("Wrote %d bytes", len);
                            len = in.read(buffer1);
                        }
                        if (this.isInterrupted()) {
                            // On cancel the bundle is closed and deleted and CANCELED is posted
                            // without reading the response.
                            in.close();
                            urlConnection.disconnect();
                            state.postValue(LogsState.CANCELED);
                            log.e("Interrupted! Log file deleted %b", file.delete());
                            return;
                        } else {
                            // The bundle is deleted before the response is read, so a later retry
                            // rebuilds it from the log directory.
                            log.d("Done! Log file deleted %b", file.delete());
                        }
                        // This waits for the server's reply, bounded by the 5-second read timeout.
                        int code = urlConnection.getResponseCode();
                        log.d("Log responseCode %d", code);
                        out.close();
                        in.close();
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, posts ERROR.
                        if (code == HttpsURLConnection.HTTP_OK) {
                            state.postValue(LogsState.DONE);
                        } else {
                            errorMsg = "Can't send bug report";
                            state.postValue(LogsState.ERROR);
                        }
                    } catch (Exception e) {
                        // Timeouts, connection failures and stream errors all end up here as
                        // ERROR.
                        log.e("Can't send logs", e);
                        errorMsg = "Can't send bug report";
                        state.postValue(LogsState.ERROR);
                    }
                } else {
                    log.e("No log file (or can't read)!");
                    errorMsg = "Can't send bug report";
                    state.postValue(LogsState.ERROR);
                }
            }
        };
        logSender.start();
    }

    /**
     * Does nothing before the first sendLogs; interrupting a finished thread has no effect, so a
     * completed result stays as it is.
     */
    public void cancel() {
        // Reads the field once, so the null check and the interrupt apply to the same thread.
        Thread logSender = this.logSender;
        if (logSender != null) {
            logSender.interrupt();
        }
    }
}
