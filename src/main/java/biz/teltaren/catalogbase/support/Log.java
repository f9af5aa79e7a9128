/*
 * Static pass-throughs grouped by level: debug; info and logMessage at info; warn and logWarning
 * at warning; error, reportError, errorWithException, logError, exception, logException and
 * reportException at error. Methods of one level that take the same arguments write the same
 * entry, so choosing one name over another changes nothing in the output. The forms taking a
 * Throwable hand it to android.util.Log, which appends its stack trace to the message.
 */
package biz.teltaren.catalogbase.support;

/**
 * The app's logging calls, each passed on to android.util.Log. Calls without a tag use TAG.
 */
public final class Log {
    /**
     * Tag for the overloads without a tag parameter; a tag passed by the caller replaces it rather
     * than being combined with it.
     */
    private static final String TAG = "CatalogBase";

    /**
     * Private so the class is used only through its static methods.
     */
    private Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void logMessage(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void logMessage(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    /**
     * Writes exactly what warn(tag, message) writes.
     */
    public static void logWarning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void reportError(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void errorWithException(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }

    /**
     * Same entry as logException and reportException: error level, TAG, message and stack trace.
     */
    public static void exception(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

    public static void logException(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

    public static void reportException(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
