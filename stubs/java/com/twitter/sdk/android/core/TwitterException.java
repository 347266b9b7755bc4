// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), TwitterException: see identity.TwitterAuthClient.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
