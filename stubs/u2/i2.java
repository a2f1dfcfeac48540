// Stand-in for datatransport's Logging: tags prefixed "TRuntime.", error and debug messages.
package u2;

import android.util.Log;

public final class i2 {
    private i2() {
    }

    public static String c(String tag) {
        return "TRuntime." + tag;
    }

    public static void b(String tag, String message, Throwable e) {
        Log.e(c(tag), message, e);
    }

    public static void a(String tag, String format, Object arg) {
        String fullTag = c(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
