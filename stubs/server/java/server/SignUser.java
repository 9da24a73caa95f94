package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /SignUser/<appId>_<id>: a plain sign-in. Opens a new session and answers its id in
 * "response"; the app sends it back as the cookie xhsn.
 */
public class SignUser implements HttpHandler {

    /** Sign-in flag (<appId>_<id>) -> its current session, for SignOutUser. */
    static final Map<String, String> FLAGS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String flag = ex.getRequestURI().getPath().substring("/SignUser/".length());
        String session = UUID.randomUUID().toString().replace("-", "");
        String old = FLAGS.put(flag, session);
        if (old != null) {
            StubServer.SESSIONS.remove(old);
        }
        StubServer.SESSIONS.add(session);
        StubServer.json(ex, "{\"code\":200,\"response\":\"" + session + "\"}");
    }
}
