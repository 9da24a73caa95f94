package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /Comment/<site>/<poi>/<count>/<from>: up to count comments of that POI from comments.json
 * (POI id -> list of {user, comment, datetime, headImgUrl, starCount}), from index from (-1: the
 * first); "response":null when it has none.
 */
public class Comment implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.refused(ex)) {
            return;
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        String table = new String(Files.readAllBytes(new File(StubServer.dataDir(), "comments.json").toPath()), StandardCharsets.UTF_8);
        JsonElement all = JsonParser.parseString(table).getAsJsonObject().get(parts[3]);
        int count = Integer.parseInt(parts[4]);
        int from = Math.max(0, Integer.parseInt(parts[5]));
        JsonArray page = new JsonArray();
        for (int i = from; all != null && i < all.getAsJsonArray().size() && page.size() < count; i++) {
            page.add(all.getAsJsonArray().get(i));
        }
        StubServer.json(ex, "{\"code\":200,\"response\":" + (page.size() == 0 ? "null" : page.toString()) + "}");
    }
}
