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
 * map-data, comment, map (search and route) and ticket services that the app reaches over plain
 * HTTP. It listens on 127.0.0.1 at the ports the app names (8990, 8991, 8992, 8080) and answers
 * from the request and the files in stubs/server/data. Tests start it in-process; to run it alone
 * (the app then needs -Dgyapp.server.host=127.0.0.1), from the project folder:
 *
 *   mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp target/test-classes:$(cat target/cp.txt) server.StubServer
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
        handle(8990, "/SignUser/", new SignUser());
        handle(8990, "/SignOutUser/", new SignOutUser());
        handle(8991, "/Locate/", new Locate());
        handle(8992, "/Positions/", new Positions());
        handle(8991, "/GeogSiteRegionInfo/", new GeogData());
        handle(8991, "/GeogData/", new GeogData());
        handle(8990, "/Comment/", new Comment());
        handle(8080, "/", new MapService());
        handle(8990, "/Ticket/", new TicketService());
        handle(8990, "/img/", new Img());
        handle(8990, "/AppFile", new AppFile());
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

    /** Refuses (401) a request whose xhsn cookie names no live session; true when refused. */
    public static boolean refused(HttpExchange ex) throws IOException {
        if (session(ex) != null) {
            return false;
        }
        send(ex, 401, "application/json; charset=utf-8", "{\"code\":401,\"response\":null}".getBytes(StandardCharsets.UTF_8));
        return true;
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
