/*
 * Tests the ShareHelper singleton, with an activity as its context. The first test calls
 * openSendList on a background thread, joins that thread and drains the main looper. It then
 * checks that the started chooser wraps an ACTION_SEND intent carrying the text and the file's
 * Uri. The second test registers Twitter and Facebook listeners that count errors, and expects
 * both login calls to end in onError.
 */
package com.zenlevio.imuscle.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    // As WorkoutsListFragment.send: from a background thread, with the exported workout file
    @Test
    public void emailSharingSendsTheTextAndFileFromAnyThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setContext(activity);
        // An empty file in the external cache is enough, since only its Uri is checked.
        final File file = new File(activity.getExternalCacheDir(), "Arms.imuscle2");
        file.createNewFile();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                shareHelper.openSendList("iMuscle 2", "Here is my workout", file);
            }
        });
        thread.start();
        // join guarantees openSendList has returned before the main looper is drained.
        thread.join();
        // Runs what openSendList posted to the main thread, so the started activity is recorded
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Here is my workout", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra must be a file: Uri built from the file itself.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusedSignInTakesTheErrorPath() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper shareHelper = ShareHelper.getInstance();
        shareHelper.setContext(activity);
        // One-element array so both anonymous listeners can increment a shared count.
        final int[] errors = new int[1];
        shareHelper.setTwitterListener(new ShareHelper.TwitterListener() {
            public void onLogin() {}
            public void onProfileCompleted(JSONObject profile) {}
            public void onCompleted() {}
            public void onError() { errors[0]++; }
        });
        shareHelper.setFacebookListener(new ShareHelper.FacebookListener() {
            public void onLogin() {}
            public void onProfileCompleted(JSONObject profile) {}
            public void onCompleted() {}
            public void onError() { errors[0]++; }
        });

        shareHelper.loginToTwitter();
        shareHelper.loginToFacebook();

        // A count of 2 means each login reached its listener's onError once.
        assertEquals(2, errors[0]);
    }
}
