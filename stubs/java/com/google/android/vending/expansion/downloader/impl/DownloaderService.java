// Stand-in for the Google Play APK Expansion Downloader library, impl.DownloaderService: the base of an app's
// downloader service. It talks to its clients for real; the Play licensing and download server behind it is a
// stand-in that refuses every request, so no download URL is ever fetched and the clients hear
// STATE_FAILED_FETCHING_URL.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService {

    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private int mState;

    @Override
    public IBinder onBind(Intent intent) {
        return this.mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licensing server stand-in refuses: no URL for the expansion file
        this.setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        this.stopSelf(startId);

        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        this.mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);

        if (this.mState != 0) {
            this.mClient.onDownloadStateChanged(this.mState);
        }
    }

    private void setState(int state) {
        this.mState = state;

        if (this.mClient != null) {
            this.mClient.onDownloadStateChanged(state);
        }
    }
}
