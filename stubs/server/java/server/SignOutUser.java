package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * GET /SignOutUser/<appId>_<id>: ends the session that sign-in flag opened.
 */
public class SignOutUser implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String session = SignUser.FLAGS.remove(ex.getRequestURI().getPath().substring("/SignOutUser/".length()));
        if (session == null) {
            StubServer.json(ex, "{\"code\":404,\"response\":null}");
            return;
        }
        StubServer.SESSIONS.remove(session);
        StubServer.json(ex, "{\"code\":200,\"response\":null}");
    }
}
