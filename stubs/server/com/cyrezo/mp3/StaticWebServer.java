// Stand-in for the web servers the app reads: serves a folder's files on 127.0.0.1 (see below).
package com.cyrezo.mp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web servers the app reads (remote playlists, remote tracks, a Shoutcast
 * server's status page, downloads): serves the files of one folder on 127.0.0.1 with the JDK's
 * HttpServer. GET and HEAD; a missing file or a path outside the folder is 404.
 * Run: java stubs/server/com/cyrezo/mp3/StaticWebServer.java [folder] [port]
 * (defaults stubs/web and 18080). Tests: StaticWebServer.start(folder, port), then stop(0).
 */
public final class StaticWebServer {

    public static final int DEFAULT_PORT = 18080;

    private StaticWebServer() {
    }

    /**
     * Starts serving root on 127.0.0.1:port (0 picks a free port; see getAddress()).
     */
    public static HttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(root.getCanonicalFile(), exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void serve(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : file.length());
        if (!head) {
            InputStream in = new FileInputStream(file);
            OutputStream out = exchange.getResponseBody();
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        exchange.close();
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        String[][] types = {
            {".mp3", "audio/mpeg"}, {".wav", "audio/wav"}, {".ogg", "audio/ogg"}, {".m4a", "audio/mp4"},
            {".m3u", "audio/x-mpegurl"}, {".pls", "audio/x-scpls"}, {".html", "text/html"},
            {".json", "application/json"}, {".txt", "text/plain"}};
        for (String[] type : types) {
            if (lower.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/web");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        HttpServer server = start(root, port);
        System.out.println("Serving " + root.getCanonicalPath() + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
