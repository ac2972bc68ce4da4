package com.dorrazo.mp3.offline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A stand-in for a SHOUTcast server, used by runs and tests (a real one can't be had). It listens
 * on the loopback address at a free port and serves the status page /7.html from its own fields:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle" inside
 * <body>. Any other path answers 404.
 */
public class ShoutcastServer {
    public volatile int currentListeners;
    public volatile int status = 1;
    public volatile int peakListeners;
    public volatile int maxListeners;
    public volatile int uniqueListeners;
    public volatile int bitrate;
    public volatile String songTitle = "";

    private final HttpServer server;

    public ShoutcastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"/7.html".equals(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                        + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        server.start();
    }

    /** A stream URL on this server, as a playlist item names it. */
    public String getStreamUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/stream";
    }

    public void stop() {
        server.stop(0);
    }
}
