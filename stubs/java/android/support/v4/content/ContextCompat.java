// Stand-in for the Android support library (com.android.support:support-compat), ContextCompat:
// a small working replacement over the framework's own permission check.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is passed on here; the support library throws IllegalArgumentException
        // for it.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
