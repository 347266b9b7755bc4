// Stand-in for the Google Play APK Expansion Downloader library, IDownloaderClient: the callbacks an activity
// gets from the downloader service through its client stub.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

    int STATE_COMPLETED = 5;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED = 19;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
