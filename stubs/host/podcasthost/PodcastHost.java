/*
 * Stand-in for the podcast's web host: a small HTTP file server on localhost that serves the files
 * under stubs/host/files (the sample feed and its episodes). Tests and Start run it.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class PodcastHost {
    /** The port that the podcast's feed URL names. */
    public static final int PORT = 8631;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    private static final File ROOT = new File("stubs/host/files");
    private static HttpServer server;

    /** Starts the host once; later calls return the running server. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", PodcastHost::serveFile);
            server.start();
        }
        return server;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
