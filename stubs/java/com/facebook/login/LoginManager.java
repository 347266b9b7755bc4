// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), LoginManager: there is no Facebook
// service here, so every sign-in is refused and the registered callback gets onError.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.mCallback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        if (this.mCallback != null) {
            this.mCallback.onError(new FacebookException("Facebook sign-in is not available"));
        }
    }
}
