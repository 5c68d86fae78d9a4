/*
 * Application object that starts app-wide services. onCreate activates the metrics library in
 * every process, then returns unless it runs in the main process. There it starts a worker thread,
 * clears old logs on a first run, and initialises Logger, Firebase and the ads SDK. It then
 * creates ChatService and installs a crash handler that logs and chains to the previous handler. A
 * static, weakly held cache keeps the tiled background drawable.
 */
package ru.cynetra.chatvdvoem;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ChatApp extends ChatAppBase {

    public static final boolean DEBUG_DB = false;
    public static final boolean DEBUG_LIFECYCLE = false;
    public static final boolean DEBUG_STICKERS = false;
    /**
     * Built while the Application is constructed, so it posts to the main thread's looper.
     */
    public final Handler handler = new Handler();
    private static ChatApp context;
    private static WeakReference<BitmapDrawable> backgoundRef;
    private static String lastBackgoundPath;
    private Handler workerHandler;

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    private boolean isMainProcess() {
        // getProcessNameEx returns null when the pid is not listed, and equals then gives false,
        // so such a process is treated as secondary.
        return getPackageName().equals(getProcessNameEx());
    }

    private String getProcessNameEx() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000").build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        // In other processes the static context, the worker handler and ChatService are never set
        // up, so getContext and getWorkerHandler return null there.
        if (!isMainProcess())
            return;

        HandlerThread workerThread = new HandlerThread("AppWorker Thread");
        workerThread.start();
        Looper looper = workerThread.getLooper();
        workerHandler = new Handler(looper);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lastVersion = prefs.getInt("last_app_version", 0);
        // No stored version yet: wipe any log files left behind
        if (lastVersion == 0) {
            File cacheDir = new File(getFilesDir(), "app_logs_dir");
            if (cacheDir.exists()) {
                // Only files directly inside the directory are deleted.
                for (File file : cacheDir.listFiles())
                    file.delete();
            }
        }
        // The constant is written on every start, so the cleanup above runs only while the key is
        // absent or holds 0.
        prefs.edit().putInt("last_app_version", 121).apply();
        // Logger is initialised before the crash handler is installed, because that handler calls
        // Logger.getInstanse.
        Logger.init(getApplicationContext());
        context = this;
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, () -> Logger.getInstanse().i("Yandex SDK initialized"));

        new ChatService(ChatApp.this);
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.getInstanse().e("Crash", throwable);
                // With no earlier handler, the process exits with status 2.
                if (oldHandler != null)
                    oldHandler.uncaughtException(thread, throwable);
                else
                    System.exit(2);
            }
        });
    }

    public static ChatApp getContext() {
        return context;
    }

    public static BitmapDrawable getBackGroundBmp(String assetName, Context context) {
        BitmapDrawable background = backgoundRef != null ? backgoundRef.get() : null;
        // The asset is reopened when another name is asked for or the cached drawable has been
        // garbage collected. Otherwise the same drawable instance is returned. If opening fails,
        // the stack trace is printed and whatever the reference held is returned, which may be
        // null.
        if (!assetName.equals(lastBackgoundPath) || background == null) {
            try (InputStream inputStream = context.getAssets().open(assetName)) {
                background = new BitmapDrawable(context.getResources(), inputStream);
                background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                backgoundRef = new WeakReference<>(background);
                lastBackgoundPath = assetName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return background;
    }
}
