/*
 * The web stand-in: one HTTPS server on 127.0.0.1:443 that answers for every host the app talks to
 * (configuration, server list, feeds, embed pages, images and streams), none of which exists here.
 * A request for https://<host>/<path> gets the file <data>/<host>/<path> as it is (a folder gives
 * its index.html), with ranges, and 404 when there is none. A file <path>.status beside it holding
 * a number answers with that status instead (for a failing stream). keys.sh makes the certificate it
 * serves, the trust store and the hosts file that point those names at this machine.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File data;

    private WebServer(File data, File keys) throws Exception {
        this.data = data;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Starts the server once per JVM; later calls, from any class loader, find it running. The
     * folders come from the web.data and web.keystore system properties.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperties().get("web.standin") != null) return;
        File data = new File(System.getProperty("web.data"));
        data.mkdirs();
        System.getProperties().put("web.standin", new WebServer(data, new File(System.getProperty("web.keystore"))));
    }

    /**
     * The request headers of the last request for https://host/path, kept in the system properties
     * so that every class loader sees the same log.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> headers(String host, String path) {
        return requests().get(host + path);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, List<String>>> requests() {
        return (Map<String, Map<String, List<String>>>) System.getProperties()
                .computeIfAbsent("web.standin.requests", key -> new ConcurrentHashMap<String, Map<String, List<String>>>());
    }

    /** Writes a file that the server then serves at https://host/path. */
    public static File put(String host, String path, byte[] body) throws IOException {
        File file = new File(new File(System.getProperty("web.data"), host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return file;
    }

    public static File put(String host, String path, String body) throws IOException {
        return put(host, path, body.getBytes("UTF-8"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, List<String>> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            seen.putAll(exchange.getRequestHeaders());
            requests().put(host + exchange.getRequestURI().getPath(), seen);
            File root = new File(data, host);
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isDirectory()) file = new File(file, "index.html");
            File statusFile = new File(file.getPath() + ".status");
            if (statusFile.isFile()) {
                exchange.sendResponseHeaders(Integer.parseInt(new String(Files.readAllBytes(statusFile.toPath())).trim()), -1);
                return;
            }
            if (host.contains("/") || host.startsWith(".") || !file.getCanonicalPath().startsWith(root.getCanonicalPath())
                    || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int start = 0, end = body.length - 1, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                start = Integer.parseInt(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(matcher.group(2)));
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head ? -1 : end - start + 1);
            if (!head) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, end - start + 1);
            }
        }
    }

    private static String type(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".html") || lower.endsWith(".php")) return "text/html; charset=utf-8";
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".js")) return "application/javascript";
        return "application/octet-stream";
    }
}
