// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), TwitterSession: see identity.TwitterAuthClient.
// Never made here: the stand-in sign-in always refuses.
package com.twitter.sdk.android.core;

public class TwitterSession {
}
