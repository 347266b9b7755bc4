// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), CallbackManager: see login.LoginManager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Never handles a result, unlike the SDK's, which dispatches it to registered
                    // callbacks.
                    return false;
                }
            };
        }
    }
}
