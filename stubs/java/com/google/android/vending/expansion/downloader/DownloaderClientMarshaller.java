// Stand-in for the Google Play APK Expansion Downloader library, DownloaderClientMarshaller: the client's side of
// the Messenger protocol (a stub handing state and progress messages to the client, a proxy the service sends
// them through) and the start of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    private static final String PARAM_NEW_STATE = "newState";
    private static final String PARAM_OVERALL_TOTAL = "overallTotal";
    private static final String PARAM_OVERALL_PROGRESS = "overallProgress";

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    public static IDownloaderClient CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    // Nothing is ever recorded as downloaded here, so the service always has to ask the licensing server first.
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // Starts the service on every call and ignores notificationClient, whereas the library
        // starts it only when a check or download is needed and hands that PendingIntent to it.
        context.startService(new Intent(context, serviceClass));

        return LVL_CHECK_REQUIRED;
    }

    private static class Proxy implements IDownloaderClient {

        private final Messenger mServiceMessenger;

        Proxy(Messenger msg) {
            this.mServiceMessenger = msg;
        }

        private void send(int method, Bundle params) {
            Message m = Message.obtain(null, method);
            m.setData(params);

            try {
                this.mServiceMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Clients hear of the connection from their own stub, never from the service
        @Override
        public void onServiceConnected(Messenger m) {
        }

        @Override
        public void onDownloadStateChanged(int newState) {
            Bundle params = new Bundle(1);
            params.putInt(PARAM_NEW_STATE, newState);
            this.send(MSG_ONDOWNLOADSTATE_CHANGED, params);
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            Bundle params = new Bundle(2);
            params.putLong(PARAM_OVERALL_TOTAL, progress.mOverallTotal);
            params.putLong(PARAM_OVERALL_PROGRESS, progress.mOverallProgress);
            this.send(MSG_ONDOWNLOADPROGRESS, params);
        }
    }

    private static class Stub implements IStub {

        private final IDownloaderClient mItf;
        private final Class<?> mDownloaderServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        Stub.this.mItf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                        break;

                    case MSG_ONDOWNLOADPROGRESS:
                        Stub.this.mItf.onDownloadProgress(new DownloadProgressInfo(
                                msg.getData().getLong(PARAM_OVERALL_TOTAL), msg.getData().getLong(PARAM_OVERALL_PROGRESS)));
                        break;
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Stub.this.mItf.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Stub(IDownloaderClient itf, Class<?> downloaderService) {
            this.mItf = itf;
            this.mDownloaderServiceClass = downloaderService;
        }

        @Override
        public Messenger getMessenger() {
            return this.mMessenger;
        }

        @Override
        public void connect(Context c) {
            // Unlike the library, the bind intent carries no messenger extra, so this stub's
            // Messenger is not passed to the service this way.
            this.mBound = c.bindService(new Intent(c, this.mDownloaderServiceClass), this.mConnection,
                    Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (this.mBound) {
                c.unbindService(this.mConnection);
                this.mBound = false;
            }
        }
    }
}
