/*
 * Process-wide logger that sends each message to logcat and, once init has opened a FileHandler,
 * to files in the app's app_logs_dir folder. getInstanse returns null until init has run. Each
 * public level method passes its input to logMsg, which formats the message with
 * java.util.Formatter and builds a caller tag from the stack. For the file, logMsg assembles
 * entries with createLogEntry and publishes them through the handler.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {

    public static final String APP_LOGS_DIR = "app_logs_dir";
    private static final String DEBUG = "D";
    private static final String ERROR = "E";
    private static final String INFO = "I";
    private static final String VERBOSE = "V";
    private static final String WARN = "W";
    /**
     * Set only by init; null until then.
     */
    private static Logger instanse;
    /**
     * Month-day time stamp on each file entry; this one instance is shared by every call.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private Context context;
    private File dir;
    private FileHandler fh;
    private final String LOGFILE_NAME = "logfile.log";
    private String pid;
    private String tag;
    /**
     * When false, both logcat and file entries get a null tag.
     */
    private boolean useTagLogging = true;
    private boolean writeToLogCat = true;

    public static Logger getInstanse() {
        return instanse;
    }

    /**
     * Null gives an empty string instead of throwing.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static void init(Context context) {
        instanse = new Logger();
        // The process id text appears in every file entry.
        instanse.pid = Integer.toString(android.os.Process.myPid());

        instanse.context = context;
        instanse.dir = new File(context.getFilesDir(), APP_LOGS_DIR);
        if (!instanse.dir.exists()) {
            if (instanse.dir.mkdir()) {
                // Messages logged here, before fh is set, reach only logcat, because logMsg writes
                // to the file only when fh is non-null.
                instanse.d(" * * * Log directory created! * * * ");
            } else {
                instanse.e("Can't create log directory!");
            }
        } else {
            File[] files = instanse.dir.listFiles();
            if (files.length == 0) {
                instanse.d(" * * * Log dir is empty: * * * ");
            } else {
                instanse.d(" * * * Log files: * * * ");
                for (File file : files) {
                    // file.length() fills the %d, so each file's size is logged in bytes.
                    instanse.d("File %s : size %d", file.getName(), file.length());
                }
                instanse.d(" * * * * * * * * * * * * * * * ");
            }
        }

        try {
            // Creates an instance of filehandler to write the app logs here.  The writing is done in append mode. Each file will be set to a maximum size of 1MB
            instanse.fh = new FileHandler(instanse.dir + "/logfile.txt", 1024 * 1024, 5, true);
            instanse.fh.setFormatter(new LogFormatter());

        } catch (IOException e) {
            // On failure fh stays null, and from then on logging reaches logcat only.
            e.printStackTrace();
        }

        instanse.i("Logger created! ");
    }

    private Logger() {

    }

    private String buildTag() {
        // Depth 5 skips getStackTrace, buildTag, logMsg and the public d/e/i/... wrapper, reaching
        // the caller. Calling logMsg through another layer shifts this index. A JVM's trace has one
        // frame less on top, so a thread's own run() logging there has no frame 5: its last is taken.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StackTraceElement element = trace[Math.min(5, trace.length - 1)];

        // Keeps only the simple name: ru.cynetra.chatvdvoem.MsgTimer gives MsgTimer, giving a tag
        // such as [MsgTimer.scheduleDeletion]. An anonymous class keeps its $ suffix, as in
        // ImagePreviewAdapter$1.
        String[] split = element.getClassName().split("\\.");
        String className = split[split.length - 1];

        return "[" + className + "." + element.getMethodName() + "]";
    }

    /**
     * The lock keeps concurrent callers from using the shared SimpleDateFormat at the same moment.
     */
    private synchronized String createLogEntry(int priority, String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date()))
                .append(' ');

        // ASSERT, which wtf uses, has no case, so its entries carry no level letter between the
        // time and the slash.
        switch (priority) {
            case android.util.Log.VERBOSE:
                sb.append(VERBOSE);
                break;
            case android.util.Log.DEBUG:
                sb.append(DEBUG);
                break;
            case android.util.Log.WARN:
                sb.append(WARN);
                break;
            case android.util.Log.INFO:
                sb.append(INFO);
                break;
            case android.util.Log.ERROR:
                sb.append(ERROR);
                break;
        }

        // Entry shape: time, a space, the level letter, then /[Class.method](pid): message, ending
        // with a newline.
        sb.append("/")
                .append(tag)
                .append("(")
                .append(pid)
                .append("): ")
                .append(msg)
                .append("\n");

        return sb.toString();
    }

    public void d(String msg, Object... args) {
        logMsg(android.util.Log.DEBUG, msg, null, args);
    }

    public void d(String msg, Throwable tr) {
        logMsg(android.util.Log.DEBUG, msg, tr);
    }

    public void e(String msg, Object... args) {
        logMsg(android.util.Log.ERROR, msg, null, args);
    }

    public void e(String msg, Throwable tr) {
        logMsg(android.util.Log.ERROR, msg, tr);
    }

    public void enableLogCatLogging(boolean enable) {
        writeToLogCat = enable;
    }

    public File getLogDir() {
        return dir;
    }

    public void i(String msg, Object... args) {
        logMsg(android.util.Log.INFO, msg, null, args);
    }

    public void i(String msg, Throwable tr) {
        logMsg(android.util.Log.INFO, msg, tr);
    }

    private void logMsg(int priority, String msg, Throwable tr, Object... args) {
        // A non-null this.tag is used in place of the stack-derived tag.
        String tag = useTagLogging ? (this.tag == null ? buildTag() : this.tag) : null;

        Formatter formatter = new Formatter();
        formatter.format(msg, args);
        String msgStr = formatter.toString();
        formatter.close();

        if (writeToLogCat) {
            if (tr == null) {
                android.util.Log.println(priority, tag, msgStr);
            } else {
                android.util.Log.println(priority, msg, Logger.getStackTraceString(tr));
            }
        }

        if (fh != null) {
            String logEntry = null;
            if (tr == null) {
                logEntry = createLogEntry(priority, tag, msgStr);

            } else {
                // The file gets one entry for the caller's message and then one entry for each
                // stack trace line, all with the same tag.
                logEntry = createLogEntry(priority, tag, msgStr);

                for (String s : Logger.getStackTraceString(tr).split("\n")) {
                    logEntry += createLogEntry(priority, tag, s);
                }
            }
            // The record's level is always INFO; the real priority travels as the letter inside
            // the text, which LogFormatter writes unchanged.
            fh.publish(new LogRecord(Level.INFO, logEntry));
        }
    }

    public void v(String msg, Object... args) {
        logMsg(android.util.Log.VERBOSE, msg, null, args);
    }

    public void v(String msg, Throwable tr) {
        logMsg(android.util.Log.VERBOSE, msg, tr);
    }

    public void w(String msg, Object... args) {
        logMsg(android.util.Log.WARN, msg, null, args);
    }

    public void w(String msg, Throwable tr) {
        logMsg(android.util.Log.WARN, msg, tr);
    }

    public void wtf(String msg, Object... args) {
        logMsg(android.util.Log.ASSERT, msg, null, args);
    }
}
