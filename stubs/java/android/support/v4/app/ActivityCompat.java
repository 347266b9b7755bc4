// Stand-in for the Android support library (com.android.support:support-compat), ActivityCompat:
// a small working replacement over the framework's own permission calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
