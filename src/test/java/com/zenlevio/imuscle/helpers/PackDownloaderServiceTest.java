/*
 * Tests PackDownloaderService through the expansion downloader library's marshallers and helpers.
 * The first test binds a client stub to the created service through the Robolectric shadow. The
 * client sends its Messenger to the service once connected. The test then starts the download with
 * a PendingIntent and replays the started-service intent into the controller. It expects the
 * client to receive exactly one state, STATE_FAILED_FETCHING_URL. The second test checks that
 * Helpers.doesFileExist matches an expansion file by name and exact byte length, and that its last
 * flag deletes a file whose length differs.
 */
package com.zenlevio.imuscle.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackDownloaderServiceTest {

    // As MainActivity: the client stub binds the service, registers its Messenger, then the download starts
    @Test
    public void refusedDownloadReachesTheClientAsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PackDownloaderService> service = Robolectric.buildService(PackDownloaderService.class).create();
        // bindService for the service's component now returns the binder of this created instance,
        // so the stub's connect reaches the same service the controller later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackDownloaderService.class), service.get().onBind(null));

        final List<Integer> states = new ArrayList<Integer>();
        // One-element array so the anonymous client can reach the stub, which exists only after
        // CreateStub returns.
        final IStub[] stub = new IStub[1];
        stub[0] = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
            public void onServiceConnected(Messenger m) {
                // Hands the client's own Messenger to the service through a proxy, so the service
                // has somewhere to send state changes; without it the states list stays empty.
                DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(stub[0].getMessenger());
            }

            public void onDownloadStateChanged(int newState) {
                states.add(newState);
            }

            public void onDownloadProgress(DownloadProgressInfo progress) {
            }
        }, PackDownloaderService.class);
        stub[0].connect(app);
        // Delivers the queued connection, which runs onServiceConnected above.
        shadowOf(Looper.getMainLooper()).idle();

        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // No expansion file exists yet, so the call reports that a download is needed and queues a
        // service start.
        assertNotEquals(DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED,
                DownloaderClientMarshaller.startDownloadServiceIfRequired(app, pendingIntent, PackDownloaderService.class));
        // Takes the intent just started and runs it through onStartCommand on the controller's
        // instance, with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The exact list proves the client received the failure state and no other state before or
        // after it.
        assertEquals(Arrays.asList(IDownloaderClient.STATE_FAILED_FETCHING_URL), states);
    }

    @Test
    public void packIsFoundByNameAndExactSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = Helpers.getExpansionAPKFileName(app, true, Utils.getVersionCode(app));
        // The expected name has the form main.<version code>.<package>.obb, here with version code
        // 19.
        assertEquals("main.19.com.the3d4medical.imuscle2.smartphones.obb", name);
        assertFalse(Helpers.doesFileExist(app, name, 10, false));

        File file = new File(Utils.getContentPath(app), name);
        file.getParentFile().mkdirs();
        // setLength makes a 10-byte file without writing content, which is enough for a size
        // check.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(10);
        raf.close();

        assertTrue(Helpers.doesFileExist(app, name, 10, false));
        // A length of 11 against a 10-byte file fails the match, and with the last flag false the
        // file is kept.
        assertFalse(Helpers.doesFileExist(app, name, 11, false));
        assertTrue(file.exists());
        // The same mismatch with the flag true deletes the file.
        assertFalse(Helpers.doesFileExist(app, name, 11, true));
        assertFalse(file.exists());
    }
}
