// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), LoginResult: see LoginManager.
// Never made here: the stand-in sign-in always refuses.
package com.facebook.login;

public class LoginResult {
}
