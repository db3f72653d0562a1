/**
 * Stand-in for the JPush push-notification interface: it keeps the device's alias and answers
 * alias requests on the main looper (0 = success, or the code a test set with failNextWith; a
 * failed request keeps the old alias).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class JPushInterface {
    private static String alias;
    private static int nextFailure;

    public static void setDebugMode(boolean debug) { System.out.println("[JPush] setDebugMode " + debug); }

    /**
     * The real JPush init starts the push service; this stub only prints the package name.
     */
    public static void init(Context context) {
        System.out.println("[JPush] init " + (context == null ? null : context.getPackageName()));
    }

    public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags,
            TagAliasCallback callback) {
        final int code;
        synchronized (JPushInterface.class) {
            code = nextFailure;
            nextFailure = 0;
            if (code == 0) alias = newAlias;
        }
        System.out.println("[JPush] setAliasAndTags alias=" + newAlias + " tags=" + newTags + " -> " + code);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(code, newAlias, newTags));
        }
    }

    /** Test hook: the next setAliasAndTags fails with this code (e.g. 6002 = timeout). */
    public static synchronized void failNextWith(int code) { nextFailure = code; }
    public static synchronized String getAlias() { return alias; }
}
