package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's servers, which can't be had here: the registration, locate, position,
 * map and ticket services. It listens on 127.0.0.1 at the ports the app names (8990, 8991, 8992,
 * 8080) and answers from the files in stubs/server/data. Tests start it in-process; alone it runs
 * with `mvn -q test-compile exec:java`-free plain java: see README.
 */
public class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final int[] PORTS = {8990, 8991, 8992, 8080};

    /** Session ids handed out by SignUser and not yet signed out. */
    public static final Set<String> SESSIONS = Collections.synchronizedSet(new HashSet<String>());

    private static final Map<Integer, HttpServer> SERVERS = new HashMap<>();

    public static File dataDir() {
        String dir = System.getProperty("stub.data.dir");
        if (dir != null) {
            return new File(dir);
        }
        File here = new File("stubs/server/data");
        return here.isDirectory() ? here : new File("../stubs/server/data");
    }

    public static synchronized void start() throws IOException {
        if (!SERVERS.isEmpty()) {
            return;
        }
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
            SERVERS.put(port, server);
        }
        // each service registers its contexts here
        for (HttpServer server : SERVERS.values()) {
            server.start();
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : SERVERS.values()) {
            server.stop(0);
        }
        SERVERS.clear();
    }

    static HttpServer server(int port) {
        return SERVERS.get(port);
    }

    /** The session cookie xhsn of the request, when it names a live session. */
    public static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("xhsn") && SESSIONS.contains(kv[1])) {
                return kv[1];
            }
        }
        return null;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers a handler for a path prefix on one port. */
    public static void handle(int port, String path, HttpHandler handler) {
        SERVERS.get(port).createContext(path, handler);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub servers on " + HOST + " ports 8990 8991 8992 8080, data " + dataDir().getAbsolutePath());
    }
}
