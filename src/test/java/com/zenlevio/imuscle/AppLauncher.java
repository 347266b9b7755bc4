package com.zenlevio.imuscle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.Signature;
import android.view.View;

import com.the3d4medical.imuscle2.smartphones.R;
import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.feed.FeedServer;
import com.zenlevio.imuscle.helpers.PackDownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Does the device's part of starting the app and no more: the data pack in the obb folder, the storage
 * permission, the feed stand-in, the downloader service binding, then MainActivity until the model has loaded.
 */
public class AppLauncher {

    /**
     * Replaced on every launch. It holds the service MainActivity binds to, so a test can reach it
     * afterwards.
     */
    public static ServiceController<PackDownloaderService> sDownloader;

    public static ActivityController<MainActivity> launch(boolean withPack) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (withPack) {
            DataPack.install(app);
        }
        // an installed app is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FeedServer.start();
        // frames come at the display's rate, as on a device (a shown PopupView lays itself out again every frame)
        ShadowChoreographer.setPaused(true);
        sDownloader = Robolectric.buildService(PackDownloaderService.class).create();
        // This has to come before MainActivity's setup. The activity binds during setup, and
        // bindService only reaches this service once the component is registered here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackDownloaderService.class), sDownloader.get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without a pack there is no wait, so the caller gets the activity straight after setup.
        if (withPack) {
            waitFor(controller.get(), R.id.splash_frame);
        }
        return controller;
    }

    // Advances the main looper, letting background work run, until the view with this id is gone from sight
    public static void waitFor(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // The limit is 180000 ms, three minutes of wall-clock time rather than looper time. The
        // visibility check after the loop tells a timeout apart from the splash going away.
        long end = System.currentTimeMillis() + 180000;
        while (view.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle(100);
        }
        if (view.getVisibility() == View.VISIBLE) {
            throw new AssertionError("the splash did not go away");
        }
    }

    // Advances the app frame by frame, then lets background work run a little
    public static void idle(long millis) {
        // Looper time moves in 16 ms frames, rounded up. For millis 100 that is 7 steps (t = 0 to
        // 96), or 112 ms.
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
        try {
            // The short real sleep lets background threads run, since idling only moves the main
            // looper.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
