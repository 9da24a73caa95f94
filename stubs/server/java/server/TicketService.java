package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The free-ticket service under /Ticket/ (port 8990), with its stock and catalog from tickets.json:
 * - GET Count (session): tickets left, or -1 when this session has already claimed one;
 * - POST Login (session; phone, password): a plain sign-in, a token for the phone;
 * - POST Order (token; name, phone): an order id, paystatus 0 (the stand-in takes no payment);
 * - GET Order/&lt;id&gt; (token of that order): paystatus and catalog [{"id": ..}];
 * - POST Certification (token; name, phone, catalogId): takes one ticket from the stock for the
 *   session and answers the "qr" string naming the order;
 * - POST User (session; the user as JSON): stores the ticket holder.
 * A request without its session or token gets 401; a claim that can't be made gets 409.
 */
public class TicketService implements HttpHandler {

    public static int stock;
    static String catalogId;
    static final Set<String> CLAIMED = ConcurrentHashMap.newKeySet();
    /** token -> phone; order id -> token; token -> its last order id; session -> posted user. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
    static final Map<String, String> LAST_ORDER = new ConcurrentHashMap<>();
    public static final Map<String, String> USERS = new ConcurrentHashMap<>();
    private static int orderCount = 0;

    public TicketService() throws IOException {
        JsonObject table = JsonParser.parseString(new String(Files.readAllBytes(
                new File(StubServer.dataDir(), "tickets.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        stock = table.get("stock").getAsInt();
        catalogId = table.get("catalogId").getAsString();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/Ticket/".length());
        String session = StubServer.session(ex);
        String token = ex.getRequestHeaders().getFirst("token");
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        JsonObject reply = new JsonObject();
        if (path.equals("Count") || path.equals("Login") || path.equals("User")) {
            if (session == null) {
                StubServer.refused(ex);
                return;
            }
            if (path.equals("Count")) {
                reply.addProperty("code", 200);
                reply.addProperty("response", String.valueOf(CLAIMED.contains(session) ? -1 : stock));
            } else if (path.equals("Login")) {
                token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, form.get("phone"));
                reply.addProperty("token", token);
            } else {
                USERS.put(session, body);
                reply.addProperty("code", 200);
                reply.addProperty("response", "ok");
            }
        } else if (token == null || !TOKENS.containsKey(token)
                || (path.startsWith("Order/") && !token.equals(ORDERS.get(path.substring(6))))) {
            StubServer.send(ex, 401, "application/json; charset=utf-8", "{\"code\":401}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("Order")) {
            String orderId = "GY" + (++orderCount);
            ORDERS.put(orderId, token);
            LAST_ORDER.put(token, orderId);
            reply.addProperty("id", orderId);
            reply.addProperty("paystatus", 0);
        } else if (path.startsWith("Order/")) {
            reply.addProperty("id", path.substring(6));
            reply.addProperty("paystatus", 0);
            JsonObject item = new JsonObject();
            item.addProperty("id", catalogId);
            com.google.gson.JsonArray catalog = new com.google.gson.JsonArray();
            catalog.add(item);
            reply.add("catalog", catalog);
        } else if (path.equals("Certification") && session != null && !CLAIMED.contains(session)
                && stock > 0 && catalogId.equals(form.get("catalogId")) && LAST_ORDER.containsKey(token)) {
            stock--;
            CLAIMED.add(session);
            reply.addProperty("qr", "GYTICKET:" + LAST_ORDER.get(token) + ":" + form.get("name") + ":" + form.get("phone"));
        } else {
            StubServer.send(ex, 409, "application/json; charset=utf-8", "{\"code\":409}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.json(ex, reply.toString());
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : body.split("&")) {
            String[] p = kv.split("=", 2);
            form.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return form;
    }
}
