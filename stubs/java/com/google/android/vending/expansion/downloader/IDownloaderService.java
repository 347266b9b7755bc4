// Stand-in for the Google Play APK Expansion Downloader library, IDownloaderService: what a client asks of the
// downloader service through its proxy.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    void onClientUpdated(Messenger clientMessenger);
}
