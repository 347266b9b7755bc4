// Stand-in for the Google Play APK Expansion Downloader library, DownloaderServiceMarshaller: the service's side
// of the Messenger protocol (a proxy a client registers its Messenger through, a stub handing that to the service).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

    private static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    public static IStub CreateStub(IDownloaderService itf) {
        return new Stub(itf);
    }

    private static class Proxy implements IDownloaderService {

        private final Messenger mMsg;

        Proxy(Messenger msg) {
            this.mMsg = msg;
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            m.replyTo = clientMessenger;

            try {
                this.mMsg.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static class Stub implements IStub {

        private final IDownloaderService mItf;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REQUEST_CLIENT_UPDATE) {
                    Stub.this.mItf.onClientUpdated(msg.replyTo);
                }
            }
        });

        Stub(IDownloaderService itf) {
            this.mItf = itf;
        }

        @Override
        public Messenger getMessenger() {
            return this.mMessenger;
        }

        @Override
        public void connect(Context c) {
        }

        @Override
        public void disconnect(Context c) {
        }
    }
}
