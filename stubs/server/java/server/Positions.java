package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POST /Positions/ (CurrentLocationBean JSON): stores each reported position
 * {time, xvalue, yvalue, siteid, floorID}.
 */
public class Positions implements HttpHandler {

    public static final List<JsonElement> STORE = Collections.synchronizedList(new ArrayList<JsonElement>());

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.refused(ex)) {
            return;
        }
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        for (JsonElement info : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("infos")) {
            STORE.add(info);
        }
        StubServer.json(ex, "{\"code\":200,\"response\":null}");
    }
}
