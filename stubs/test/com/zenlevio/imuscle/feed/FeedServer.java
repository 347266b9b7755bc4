// Stand-in for the app-list feed behind R.string.xml_url (http://127.0.0.1:8765/apps.xml): a small HTTP server
// serving the files of stubs/feed (the feed XML, the help PDF, the apps' pages and icons).
package com.zenlevio.imuscle.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    public static final int PORT = 8765;

    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }

        final File dir = new File("stubs/feed");

        try {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // Another run on this machine (or another Robolectric sandbox) already serves the same files
            return;
        }

        sServer.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(dir, exchange.getRequestURI().getPath());

                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }

                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);

                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });

        // Started from a daemon thread, so that the server's own thread does not keep the JVM alive;
        // the socket is already bound, so early requests wait for it
        Thread starter = new Thread(new Runnable() {

            @Override
            public void run() {
                sServer.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
    }
}
