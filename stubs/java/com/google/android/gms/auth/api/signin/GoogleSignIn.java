// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): there is no Google account service
// here, so every sign-in result is a failed task.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<GoogleSignInAccount>(new Exception("Google sign-in is not available"));
    }
}
