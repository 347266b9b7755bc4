package com.zenlevio.imuscle.helpers;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// The app's expansion-pack downloader service, started and bound by MainActivity
public class PackDownloaderService extends DownloaderService {
}
