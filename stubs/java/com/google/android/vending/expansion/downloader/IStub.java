// Stand-in for the Google Play APK Expansion Downloader library, IStub: the receiving end of a Messenger,
// handing its messages to a client or a service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
