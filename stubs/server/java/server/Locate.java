package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * POST /Locate/ (FirstLocationBean JSON): the site and region whose region file holds most of the
 * fingerprint's beacons ("major_minor_uuid") or Wi-Fi BSSIDs; else the site of sites.csv
 * (siteId,lng,lat) nearest to the fingerprint's lng/lat within RANGE_KM, with its first region;
 * else code 404.
 */
public class Locate implements HttpHandler {

    static final double RANGE_KM = 5;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.refused(ex)) {
            return;
        }
        JsonObject bean = JsonParser.parseString(new String(StubServer.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        Set<String> heard = new HashSet<>();
        for (String key : new String[]{"blues", "wifis"}) {
            if (bean.has(key)) {
                for (JsonElement e : bean.getAsJsonArray(key)) {
                    String s = e.getAsString().toUpperCase();
                    heard.add(key.equals("blues") ? s.substring(0, s.indexOf('_', s.indexOf('_') + 1)) : s);
                }
            }
        }
        String best = null;
        int bestHits = 0;
        File[] dats = StubServer.dataDir().listFiles((dir, name) -> name.matches("\\d{10}\\.dat"));
        java.util.Arrays.sort(dats);
        for (File dat : dats) {
            Set<String> keys = keys(Files.readAllBytes(dat.toPath()));
            keys.retainAll(heard);
            if (keys.size() > bestHits) {
                bestHits = keys.size();
                best = dat.getName();
            }
        }
        if (best == null && bean.has("lng") && bean.has("lat")) {
            best = nearestSite(bean.get("lng").getAsDouble(), bean.get("lat").getAsDouble(), dats);
        }
        if (best == null) {
            StubServer.json(ex, "{\"code\":404,\"response\":null}");
            return;
        }
        StubServer.json(ex, "{\"code\":200,\"response\":{\"siteID\":" + best.substring(0, 8)
                + ",\"regionID\":" + Integer.parseInt(best.substring(8, 10)) + "}}");
    }

    /** The first region file of the site in sites.csv nearest to lng/lat, within RANGE_KM. */
    static String nearestSite(double lng, double lat, File[] dats) throws IOException {
        List<String> sites = Files.readAllLines(new File(StubServer.dataDir(), "sites.csv").toPath());
        String site = null;
        double nearest = RANGE_KM;
        for (String line : sites) {
            String[] f = line.split(",");
            if (!f[0].matches("\\d{8}")) {
                continue;
            }
            double dx = (Double.parseDouble(f[1]) - lng) * 111.32 * Math.cos(Math.toRadians(lat));
            double dy = (Double.parseDouble(f[2]) - lat) * 110.57;
            if (Math.hypot(dx, dy) <= nearest) {
                nearest = Math.hypot(dx, dy);
                site = f[0];
            }
        }
        for (File dat : dats) {
            if (site != null && dat.getName().startsWith(site)) {
                return dat.getName();
            }
        }
        return null;
    }

    /**
     * The beacons ("MAJOR_MINOR") of the BT section and the BSSIDs of the WIFI section's coarse
     * fingerprints of a region file (big-endian; section table of type byte and absolute offset
     * at 84).
     */
    static Set<String> keys(byte[] file) {
        Set<String> keys = new HashSet<>();
        ByteBuffer b = ByteBuffer.wrap(file);
        int sections = b.getInt(84);
        for (int i = 0; i < sections; i++) {
            int type = b.get(88 + 5 * i);
            b.position(b.getInt(88 + 5 * i + 1) + 4);
            try {
                if (type == 1) {
                    for (int n = b.getInt(); n > 0; n--) {
                        b.position(b.position() + 6);
                        keys.add((b.getShort() & 0xFFFF) + "_" + (b.getShort() & 0xFFFF));
                        b.position(b.position() + 13);
                    }
                } else if (type == 2) {
                    for (int p = b.getInt(); p > 0; p--) {
                        b.position(b.position() + 9);
                        for (int k = b.getInt(); k > 0; k--) {
                            keys.add(String.format("%02X:%02X:%02X:%02X:%02X:%02X", b.get(), b.get(), b.get(), b.get(), b.get(), b.get()));
                            b.getFloat();
                        }
                    }
                }
            } catch (RuntimeException e) {
                // a short section: keep what was read
            }
        }
        return keys;
    }
}
