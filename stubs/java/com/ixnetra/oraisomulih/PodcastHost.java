/*
 * Stand-in for the podcast's feed server, which can't be had here: a tiny HTTP server on
 * 127.0.0.1 that serves the files of one folder (by default stubs/podcast-host: the feed, small
 * placeholder episodes, a SHOUTcast status page and a live-stream path). Not part of the app.
 */
package com.ixnetra.oraisomulih;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class PodcastHost {
    /** The port the app's track arrays name. */
    public static final int PORT = 8917;

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the files of {@code folder} on 127.0.0.1:{@code port} until {@link #stop()}. */
    public static PodcastHost start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new PodcastHost(server);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "audio/mpeg";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(PORT, new File(args.length > 0 ? args[0] : "stubs/podcast-host"));
        System.out.println("Podcast host on http://127.0.0.1:" + PORT + "/");
    }
}
