package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map service GET /Handler1.ashx (port 8080), answered from the POI table of each site
 * (pois_&lt;site&gt;.csv, map units = metres x 1000) and the corridors (PATH sections) of its region
 * files:
 * - key search (site, key, num): POIs whose name or category name holds the key;
 * - point search (xc, yc, fc, site, dis, cat; cat 0 = all): POIs of the floor within dis;
 * - plan (x1, y1, x2, y2, floor1, floor2, site): the shortest way along the corridors, one
 *   ArcGIS route a floor, through the lift or stair POI ("梯" in its name) that makes it shortest.
 * Nothing found: code 201. Floors are numbered as the app numbers them: LocationApi reports the
 * site's floor 2 as 3. Also /logo/&lt;name&gt; and /image/&lt;name&gt;: the files of data/logo and data/image.
 */
public class MapService implements HttpHandler {

    static final String[] CATEGORIES = {"all", "餐饮", "购物", "特产", "公共服务", "虚拟展位"};
    static final List<String> INTS = Arrays.asList("Type", "Floor", "Star", "AvgPrice", "PoiId");
    static final String NOTHING = "{\"code\":201,\"response\":null}";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/Handler1.ashx")) {
            File file = new File(StubServer.dataDir(), path.substring(1));
            if (path.matches("/(logo|image)/[^/]+") && file.isFile()) {
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.send(ex, 404, "text/plain", new byte[0]);
            }
            return;
        }
        Map<String, String> q = new HashMap<>();
        for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        int site = Integer.parseInt(q.get("site"));
        String reply;
        if (q.containsKey("x1")) {
            reply = plan(site, num(q, "x1"), num(q, "y1"), (int) num(q, "floor1"), num(q, "x2"), num(q, "y2"), (int) num(q, "floor2"));
        } else {
            JsonArray found = new JsonArray();
            for (JsonObject poi : pois(site)) {
                String name = poi.get("Name").getAsString();
                int type = poi.get("Type").getAsInt();
                boolean hit;
                if (q.containsKey("xc")) {
                    int cat = (int) num(q, "cat");
                    hit = poi.get("Floor").getAsInt() == (int) num(q, "fc") && (cat == 0 || cat == type)
                            && Math.hypot(poi.get("X").getAsDouble() - num(q, "xc"), poi.get("Y").getAsDouble() - num(q, "yc")) <= num(q, "dis");
                } else {
                    String key = q.get("key");
                    hit = found.size() < num(q, "num") && (name.contains(key) || CATEGORIES[type].contains(key));
                }
                if (hit) {
                    found.add(poi);
                }
            }
            reply = found.size() == 0 ? NOTHING : "{\"code\":200,\"resultList\":" + found + "}";
        }
        StubServer.json(ex, reply);
    }

    static double num(Map<String, String> q, String name) {
        return Double.parseDouble(q.get(name));
    }

    /** The POI table of a site, a JSON object a row with the header's names as keys. */
    static List<JsonObject> pois(int site) throws IOException {
        List<JsonObject> pois = new ArrayList<>();
        File table = new File(StubServer.dataDir(), "pois_" + site + ".csv");
        if (!table.isFile()) {
            return pois;
        }
        List<String> lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
        String[] head = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            JsonObject poi = new JsonObject();
            for (int i = 0; i < head.length; i++) {
                if (cells[i].isEmpty()) {
                    continue;
                }
                if (INTS.contains(head[i])) {
                    poi.addProperty(head[i], Integer.parseInt(cells[i]));
                } else if (head[i].equals("X") || head[i].equals("Y")) {
                    poi.addProperty(head[i], Double.parseDouble(cells[i]));
                } else {
                    poi.addProperty(head[i], cells[i]);
                }
            }
            pois.add(poi);
        }
        return pois;
    }

    static String plan(int site, double x1, double y1, int floor1, double x2, double y2, int floor2) throws IOException {
        List<double[]> corridors1 = corridors(site, floor1), corridors2 = corridors(site, floor2);
        List<List<double[]>> slices = new ArrayList<>();
        if (floor1 == floor2) {
            slices.add(route(corridors1, new double[]{x1, y1}, new double[]{x2, y2}));
        } else {
            double best = Double.MAX_VALUE;
            for (JsonObject a : pois(site)) {
                for (JsonObject b : pois(site)) {
                    String name = a.get("Name").getAsString();
                    if (name.contains("梯") && name.equals(b.get("Name").getAsString())
                            && a.get("Floor").getAsInt() == floor1 && b.get("Floor").getAsInt() == floor2) {
                        List<double[]> first = route(corridors1, new double[]{x1, y1}, xy(a));
                        List<double[]> second = route(corridors2, xy(b), new double[]{x2, y2});
                        if (first != null && second != null && length(first) + length(second) < best) {
                            best = length(first) + length(second);
                            slices = Arrays.asList(first, second);
                        }
                    }
                }
            }
        }
        if (slices.isEmpty() || slices.get(0) == null) {
            return NOTHING;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("pathSequance", floor1 == floor2 ? floor1 + "F" : floor1 + "F - " + floor2 + "F");
        JsonArray floorList = new JsonArray(), pathSlice = new JsonArray();
        floorList.add(floor1);
        if (floor1 != floor2) {
            floorList.add(floor2);
        }
        for (List<double[]> slice : slices) {
            JsonArray line = new JsonArray();
            for (double[] p : slice) {
                JsonArray point = new JsonArray();
                point.add(p[0]);
                point.add(p[1]);
                line.add(point);
            }
            JsonArray paths = new JsonArray();
            paths.add(line);
            JsonObject geometry = new JsonObject(), feature = new JsonObject(), routes = new JsonObject();
            geometry.add("paths", paths);
            feature.add("geometry", geometry);
            JsonArray features = new JsonArray();
            features.add(feature);
            routes.add("features", features);
            JsonObject item = new JsonObject();
            item.add("routes", routes);
            pathSlice.add(item);
        }
        reply.add("floorList", floorList);
        reply.add("pathSlice", pathSlice);
        return reply.toString();
    }

    static double[] xy(JsonObject poi) {
        return new double[]{poi.get("X").getAsDouble(), poi.get("Y").getAsDouble()};
    }

    static double length(List<double[]> line) {
        double sum = 0;
        for (int i = 1; i < line.size(); i++) {
            sum += Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
        }
        return sum;
    }

    /**
     * The corridors {x1, y1, x2, y2} (map units) of the region of a floor: the site file's
     * topology names the region, whose file holds the PATH section. The topology's floor 2 is
     * the app's floor 3.
     */
    static List<double[]> corridors(int site, int floor) throws IOException {
        List<double[]> corridors = new ArrayList<>();
        ByteBuffer s = section(new File(StubServer.dataDir(), site + ".dat"), 1);
        if (s == null) {
            return corridors;
        }
        int start = s.position();
        for (int n = s.getInt(), i = 0; i < n; i++) {
            int f = s.get() & 0xFF, offset = s.getInt();
            s.getShort();
            // numbered as LocationApi reports it
            if ((f == 2 ? 3 : f) == floor) {
                int region = s.getInt(start + offset);
                ByteBuffer r = section(new File(StubServer.dataDir(), String.format("%d%02d.dat", site, region)), 4);
                for (int k = r == null ? 0 : r.getInt(); k > 0; k--) {
                    r.get();
                    corridors.add(new double[]{r.getFloat() * 1000, r.getFloat() * 1000, r.getFloat() * 1000, r.getFloat() * 1000});
                    r.getFloat();
                    r.get();
                }
            }
        }
        return corridors;
    }

    /** A .dat file positioned just past the length of its section of that type, or null. */
    static ByteBuffer section(File file, int type) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        for (int i = 0, n = b.getInt(84); i < n; i++) {
            if (b.get(88 + 5 * i) == type) {
                b.position(b.getInt(88 + 5 * i + 1) + 4);
                return b;
            }
        }
        return null;
    }

    /**
     * The shortest way from a to b along the corridors: a, its nearest corridor point, the
     * crossings and ends between, b's nearest corridor point, b. Null without corridors.
     */
    static List<double[]> route(List<double[]> corridors, double[] a, double[] b) {
        if (corridors.isEmpty()) {
            return null;
        }
        List<double[]> nodes = new ArrayList<>(Arrays.asList(a, b, nearest(corridors, a), nearest(corridors, b)));
        for (double[] c : corridors) {
            nodes.add(new double[]{c[0], c[1]});
            nodes.add(new double[]{c[2], c[3]});
            for (double[] d : corridors) {
                double den = (c[2] - c[0]) * (d[3] - d[1]) - (c[3] - c[1]) * (d[2] - d[0]);
                if (den != 0) {
                    double t = ((d[0] - c[0]) * (d[3] - d[1]) - (d[1] - c[1]) * (d[2] - d[0])) / den;
                    double u = ((d[0] - c[0]) * (c[3] - c[1]) - (d[1] - c[1]) * (c[2] - c[0])) / den;
                    if (t >= 0 && t <= 1 && u >= 0 && u <= 1) {
                        nodes.add(new double[]{c[0] + t * (c[2] - c[0]), c[1] + t * (c[3] - c[1])});
                    }
                }
            }
        }
        int n = nodes.size();
        double[][] w = new double[n][n];
        for (double[] row : w) {
            Arrays.fill(row, Double.MAX_VALUE);
        }
        w[0][2] = w[2][0] = dist(a, nodes.get(2));
        w[1][3] = w[3][1] = dist(b, nodes.get(3));
        for (double[] c : corridors) {
            // nodes on the same corridor are joined along it
            for (int i = 2; i < n; i++) {
                for (int j = 2; j < n; j++) {
                    if (i != j && onCorridor(c, nodes.get(i)) && onCorridor(c, nodes.get(j))) {
                        w[i][j] = dist(nodes.get(i), nodes.get(j));
                    }
                }
            }
        }
        double[] d = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(d, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        d[0] = 0;
        for (int k = 0; k < n; k++) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && (u < 0 || d[i] < d[u])) {
                    u = i;
                }
            }
            done[u] = true;
            for (int v = 0; v < n; v++) {
                if (w[u][v] != Double.MAX_VALUE && d[u] + w[u][v] < d[v]) {
                    d[v] = d[u] + w[u][v];
                    prev[v] = u;
                }
            }
        }
        if (d[1] == Double.MAX_VALUE) {
            return null;
        }
        List<double[]> line = new ArrayList<>();
        for (int v = 1; v >= 0; v = prev[v]) {
            if (line.isEmpty() || dist(line.get(0), nodes.get(v)) > 0) {
                line.add(0, nodes.get(v));
            }
        }
        return line;
    }

    static double dist(double[] p, double[] q) {
        return Math.hypot(p[0] - q[0], p[1] - q[1]);
    }

    static double[] project(double[] c, double[] p) {
        double dx = c[2] - c[0], dy = c[3] - c[1];
        double t = Math.max(0, Math.min(1, ((p[0] - c[0]) * dx + (p[1] - c[1]) * dy) / (dx * dx + dy * dy)));
        return new double[]{c[0] + t * dx, c[1] + t * dy};
    }

    static double[] nearest(List<double[]> corridors, double[] p) {
        double[] best = null;
        for (double[] c : corridors) {
            double[] q = project(c, p);
            if (best == null || dist(q, p) < dist(best, p)) {
                best = q;
            }
        }
        return best;
    }

    static boolean onCorridor(double[] c, double[] p) {
        return dist(project(c, p), p) < 1;
    }
}
