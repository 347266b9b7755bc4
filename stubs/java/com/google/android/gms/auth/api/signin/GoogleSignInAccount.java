// Stand-in for Google Sign-In's account (com.google.android.gms:play-services-auth): never handed out, as
// sign-in is refused here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
