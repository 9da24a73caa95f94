package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * GET /img/&lt;name&gt; (port 8990): the booth videos, the files of data/img.
 */
public class Img implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        File file = new File(new File(StubServer.dataDir(), "img"), ex.getRequestURI().getPath().substring("/img/".length()));
        if (file.isFile()) {
            StubServer.send(ex, 200, "video/mp4", Files.readAllBytes(file.toPath()));
        } else {
            StubServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }
}
