// Stand-in for the app store's web pages (read with jsoup), used because the store is not reachable here.
package storepages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Properties;
import java.util.concurrent.Executors;

/** Serves /store/apps/details?id=PKG from DIR/PKG.properties and /img/FILE.png from DIR/img; DIR is the system
 *  property storepages.dir, else stubs/store (relative to the working directory). Anything else is a 404. */
public final class StorePageServer {
    private static HttpServer server;
    private static String baseUrl;

    private StorePageServer() {}

    /** Starts the server on a free port of 127.0.0.1 (once) and returns its base URL, "http://127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StorePageServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
        // The store pages the app normally reads come from a public HTTPS host, but this stub
        // serves plain HTTP on the loopback address at a port the system picks, so the base URL
        // can change between runs and callers must take it from this return value.
        return baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Path dir = Paths.get(System.getProperty("storepages.dir", "stubs/store"));
            String path = ex.getRequestURI().getPath(), id = null, q = ex.getRequestURI().getRawQuery();
            for (String kv : q == null ? new String[0] : q.split("&"))
                if (kv.startsWith("id=")) id = URLDecoder.decode(kv.substring(3), StandardCharsets.UTF_8);
            Path data = id != null && id.matches("[\\w.]+") ? dir.resolve(id + ".properties") : null;
            if (path.equals("/store/apps/details") && data != null && Files.isRegularFile(data)) {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) { p.load(r); }
                send(ex, 200, "text/html; charset=utf-8", page(p).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/img/[\\w.-]+\\.png") && Files.isRegularFile(dir.resolve(path.substring(1)))) {
                send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(path.substring(1))));
            } else {
                send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes());
            }
        }
    }

    /** Holds what the app's jsoup selectors read; screenshot URLs are protocol-relative. */
    private static String page(Properties p) {
        StringBuilder shots = new StringBuilder();
        for (String s : p.getProperty("screenshots", "").split(","))
            if (!s.isBlank()) shots.append("<img class=\"T75of DYfLw\" src=\"").append(baseUrl.substring(5))
                    .append("/img/").append(esc(s.trim())).append("\" alt=\"Screenshot\">\n");
        String name = esc(p.getProperty("name", ""));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title>\n"
                + "<meta name=\"description\" content=\"" + esc(p.getProperty("description", "")) + "\"></head><body>\n"
                + "<img class=\"T75of sHb2Xb\" src=\"" + baseUrl + "/img/" + esc(p.getProperty("icon", "")) + "\" alt=\"Icon\">\n"
                + "<h1>" + name + "</h1>\n<div class=\"BHMmbe\">" + esc(p.getProperty("rating", "")) + "</div>\n"
                + "<span class=\"AYi5wd TBRnV\"><span>" + esc(p.getProperty("ratingCount", "")) + "</span></span>\n"
                + shots + "<div jsname=\"sngebd\">" + p.getProperty("longDescription", "") + "</div>\n</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
