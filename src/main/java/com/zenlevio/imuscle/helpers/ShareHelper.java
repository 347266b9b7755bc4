/*
 * Shares the app's message and image file to Twitter, Facebook or any app that accepts a send
 * intent. Callers first set the context, message, image file and listeners on the one shared
 * instance; a later setter overwrites what an earlier caller set. Sign-in goes through the two SDK
 * objects, which the getters expose so the host activity can pass them its activity results. A
 * listener hears onLogin, after which openDialog lets the user edit the text and starts the
 * network's app. openSendList skips sign-in and offers a system chooser instead.
 */
package com.zenlevio.imuscle.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.the3d4medical.imuscle2.smartphones.R;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;

public class ShareHelper {
    private static final String TAG = "ShareHelper";

    private static ShareHelper mInstance = new ShareHelper();

    public enum Type { EMAIL, TWITTER, FACEBOOK }

    public interface TwitterListener {
        void onLogin();
        void onProfileCompleted(JSONObject profile);
        void onCompleted();
        void onError();
    }

    public interface FacebookListener {
        void onLogin();
        void onProfileCompleted(JSONObject profile);
        void onCompleted();
        void onError();
    }

    private Context mContext;
    private FragmentManager mFragmentManager;
    private String mMessage = "";
    private File mImageFile;

    private TwitterListener mTwitterListener;
    private FacebookListener mFacebookListener;
    /**
     * Both SDK objects are created once with the singleton and reused for every sign-in.
     */
    private TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    private CallbackManager mFacebookCallback = CallbackManager.Factory.create();

    public static ShareHelper getInstance() {
        return mInstance;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setImageFile(File file) {
        this.mImageFile = file;
    }

    public void setTwitterListener(TwitterListener listener) {
        this.mTwitterListener = listener;
    }

    public void setFacebookListener(FacebookListener listener) {
        this.mFacebookListener = listener;
    }

    /* SIGN-IN */

    public void loginToTwitter() {
        // The stored context is cast to Activity, so setContext must have been given an Activity
        // or this throws ClassCastException. On success the session is not kept here; the listener
        // only hears onLogin.
        this.mTwitterAuthClient.authorize((Activity) this.mContext, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                if (mTwitterListener != null) mTwitterListener.onLogin();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.v(TAG, "Twitter sign-in failed: " + exception.getMessage());
                if (mTwitterListener != null) mTwitterListener.onError();
            }
        });
    }

    public void loginToFacebook() {
        // The callback is registered before the login request below, so the result delivered
        // through mFacebookCallback finds it.
        LoginManager.getInstance().registerCallback(this.mFacebookCallback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (mFacebookListener != null) mFacebookListener.onLogin();
            }

            @Override
            public void onCancel() {
                // A cancelled login reaches the listener as onError, the same as a failure.
                if (mFacebookListener != null) mFacebookListener.onError();
            }

            @Override
            public void onError(FacebookException error) {
                Log.v(TAG, "Facebook sign-in failed: " + error.getMessage());
                if (mFacebookListener != null) mFacebookListener.onError();
            }
        });
        // Asks for publish permission rather than read permission; the outcome arrives later
        // through the callback registered above.
        LoginManager.getInstance().logInWithPublishPermissions((Activity) this.mContext, Arrays.asList("publish_actions"));
    }

    public TwitterAuthClient getTwitterAuthClient() {
        return this.mTwitterAuthClient;
    }

    public CallbackManager getFacebookCallback() {
        return this.mFacebookCallback;
    }

    // Twitter sign-in goes through TwitterAuthClient, not the browser: no request token waits for this
    // verifier, so a share that waits for Twitter ends as refused.
    public void requestTwitterAccessToken(String oauthVerifier) {
        twitterAccessDenied();
    }

    public void twitterAccessDenied() {
        if (this.mTwitterListener != null) this.mTwitterListener.onError();
    }

    // Nothing here shares to LinkedIn or Google: their sign-in results are only logged.
    public void requestLinkedInAccessToken(String oauthVerifier) {
        Log.v(TAG, "LinkedIn sign-in result ignored");
    }

    public void linkedInAccessDenied() {
        Log.v(TAG, "LinkedIn sign-in denied");
    }

    public void handleGoogleResponse(Task<GoogleSignInAccount> task) {
        Log.v(TAG, "Google sign-in " + (task.isSuccessful() ? "succeeded" : "failed: " + task.getException()));
    }

    /* SHARING */

    // After a sign-in: lets the user edit the message, then hands it with the image to the network's app.
    public void openDialog(String title, final Type type) {
        // The field starts with the text given to setMessage. What gets shared is the edited text,
        // and mMessage itself stays unchanged.
        final EditText messageField = new EditText(this.mContext);
        messageField.setText(this.mMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.mContext, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(title);
        builder.setView(messageField);
        builder.setNegativeButton(this.mContext.getString(R.string.cancel), null);
        builder.setPositiveButton(this.mContext.getString(R.string.share_post), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The intent is built only when the user taps share, so it uses mImageFile as it
                // is at that moment.
                Intent intent = sendIntent(mContext.getString(R.string.app_name), messageField.getText().toString(), mImageFile);
                // Every type other than TWITTER, EMAIL included, targets the Facebook app package.
                intent.setPackage(type == Type.TWITTER ? "com.twitter.android" : "com.facebook.katana");
                try {
                    // onCompleted only means the network's app was started. If that app is not
                    // installed, startActivity throws ActivityNotFoundException, and the listener
                    // gets onError instead.
                    mContext.startActivity(intent);
                    if (type == Type.TWITTER && mTwitterListener != null) mTwitterListener.onCompleted();
                    if (type == Type.FACEBOOK && mFacebookListener != null) mFacebookListener.onCompleted();
                } catch (ActivityNotFoundException e) {
                    if (type == Type.TWITTER && mTwitterListener != null) mTwitterListener.onError();
                    if (type == Type.FACEBOOK && mFacebookListener != null) mFacebookListener.onError();
                }
            }
        });
        builder.show();
    }

    public void openSendList() {
        openSendList(this.mContext.getString(R.string.app_name), this.mMessage, this.mImageFile);
    }

    // May be called from any thread: the chooser is started on the main thread.
    public void openSendList(String subject, String text, File attachment) {
        // The intent is built on the caller's thread and only startActivity is posted. Any
        // exception it throws is therefore raised on the main thread, not in the caller.
        final Intent intent = Intent.createChooser(sendIntent(subject, text, attachment), null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mContext.startActivity(intent);
            }
        });
    }

    private Intent sendIntent(String subject, String text, File attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The message/rfc822 type leans the chooser toward e-mail apps. openDialog still picks the
        // target itself with setPackage.
        intent.setType("message/rfc822");
        // file:// attachment, as WorkoutsListFragment allows before sending
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        return intent;
    }
}
