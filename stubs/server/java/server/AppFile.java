package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app-file service (port 8990). GET /AppFileVersion/<name>: the version of the app file
 * <name> (data/<name>.csv), a number computed from its content, so it changes when the file
 * changes: {"code":200,"response":"<n>"}. GET /AppFile/<name>: that file as text/csv. Both need a
 * live session; an unknown file is a JSON 404.
 */
public class AppFile implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.refused(ex)) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        File file = new File(StubServer.dataDir(), path.substring(path.lastIndexOf('/') + 1) + ".csv");
        if (!file.isFile()) {
            StubServer.send(ex, 404, "application/json; charset=utf-8", "{\"code\":404,\"response\":null}".getBytes("UTF-8"));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (path.startsWith("/AppFileVersion/")) {
            StubServer.json(ex, "{\"code\":200,\"response\":\"" + (Arrays.hashCode(data) & 0x7fffffff) + "\"}");
        } else {
            StubServer.send(ex, 200, "text/csv; charset=utf-8", data);
        }
    }
}
