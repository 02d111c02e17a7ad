package app.core;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * The app's log: writes to android.util.Log while {@link AppConfig#debugMode} is on and keeps the
 * last lines in memory for {@link #getLogContents()} (mailed from the search box's debug shortcut).
 */
public final class AppLog {

    /** The app's version name, set by UiApplication. */
    public static String version;

    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private AppLog() {
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        synchronized (lines) {
            if (lines.size() == MAX_LINES) {
                lines.removeFirst();
            }
            lines.addLast(tag + ": " + msg + (tr != null ? " " + tr : ""));
        }
        if (AppConfig.debugMode) {
            Log.println(priority, tag, tr != null ? msg + '\n' + Log.getStackTraceString(tr) : String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logDebug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logWarning(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    /** The lines kept in memory, oldest first, one a line. */
    public static String getLogContents() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
