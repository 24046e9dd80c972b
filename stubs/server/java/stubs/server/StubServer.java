/*
 * Stand-in for the web services that the app calls and that cannot be had here (services.example,
 * evac.example and www.accounts.example over HTTP and HTTPS, tiles.example and geodata.example over
 * HTTP, evac-portal.example over HTTPS). One server on this machine answers for all of them: surefire's hosts file points
 * their names at 127.0.0.1. It keeps users, sessions, places and settings, and reads its map and
 * bulletins from the data files beside it; tiles are drawn from the same zone and route data.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static StubServer running;

    public static final class User {
        public final String name, password, email;
        public final List<JSONObject> places = Collections.synchronizedList(new ArrayList<>());
        public final Map<String, String> settings = new ConcurrentHashMap<>();

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Newest first by event_timestamp when served; a test may set them. */
    public final List<JSONObject> bulletins = Collections.synchronizedList(new ArrayList<>());
    /** Each request as the network carried it: "http" or "https", the path with its query, the Cookie header. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** A test sets it: the zone look-ups fail with a server error, as when that service is down. */
    public volatile boolean zoneServiceDown;
    /** Tile requests per layer name. */
    public final Map<String, AtomicInteger> tileRequests = new ConcurrentHashMap<>();
    private final JSONObject map;
    private final AtomicInteger nextPlaceId = new AtomicInteger(1);

    private StubServer() throws IOException, JSONException {
        map = new JSONObject(read("map.json"));
        JSONArray b = new JSONArray(read("bulletins.json"));
        for (int i = 0; i < b.length(); i++) bulletins.add(b.getJSONObject(i));
    }

    /** Starts the server once for this JVM, on ports 80 and 443 of 127.0.0.1. */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        StubServer server = new StubServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", server::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", server::handle);
        https.start();
        running = server;
        return server;
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static String read(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public User addUser(String name, String password, String email) {
        User user = new User(name, password, email);
        users.put(name, user);
        return user;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.add((ex instanceof HttpsExchange ? "https " : "http ") + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Cookie"));
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            User user = users.get(sessions.getOrDefault(cookie(ex), ""));
            if (path.startsWith("/eis-staging/tiles/") || path.startsWith("/geoserver/")) {
                png(ex, tile(path, q));
            } else if (path.startsWith("/services/icons/")) {
                String icon = path.substring("/services/icons/".length());
                if (iconNames().contains(icon)) png(ex, icon(icon)); else send(ex, 404, "text/plain", new byte[0]);
            } else {
                json(ex, answer(ex, path, q, user));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(HttpExchange ex, String path, Map<String, String> q, User user) throws JSONException {
        String opt = q.getOrDefault("opt", "");
        switch (path) {
            case "/services/login_user.php": {
                User u = users.get(q.getOrDefault("username", ""));
                if (u == null || !u.password.equals(q.get("password"))) return result(false, null);
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, u.name);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
                return new JSONObject().put("success", "true");
            }
            case "/services/user_accounts.php":
                if (opt.equals("register_user")) return register(q);
                if (opt.equals("reset_user_password")) {
                    User u = users.get(q.getOrDefault("username", ""));
                    boolean known = u != null && u.email.equalsIgnoreCase(q.getOrDefault("email", ""));
                    return result(known, known ? null : "No account has that username and e-mail address");
                }
                break;
            case "/services/places.php":
                if (user == null) return result(false, "Not logged in");
                return places(opt, q, user);
            case "/services/settings.php":
            case "/ssa/settings.php":
                if (user == null) return result(false, "Not logged in");
                if (opt.equals("get_settings")) {
                    JSONObject settings = new JSONObject().put("units_mode", "v2").put("y_axis_mode", "local").put("lat_lon_format", "DD");
                    for (Map.Entry<String, String> s : user.settings.entrySet()) settings.put(s.getKey(), s.getValue());
                    return new JSONObject().put("success", "true").put("settings", settings);
                }
                if (opt.equals("update_setting")) {
                    int n = Integer.parseInt(q.getOrDefault("num_items", "0"));
                    for (int i = 1; i <= n; i++) {
                        if (q.containsKey("setting_name_" + i)) user.settings.put(q.get("setting_name_" + i), q.getOrDefault("setting_value_" + i, ""));
                    }
                    return result(true, null);
                }
                break;
            case "/services/WCATWC.php":
                if (opt.equals("get_bulletins")) {
                    List<JSONObject> newest = new ArrayList<>(bulletins);
                    newest.sort((a, b) -> Long.compare(b.optLong("event_timestamp"), a.optLong("event_timestamp")));
                    int max = Integer.parseInt(q.getOrDefault("max_num_bulletins", "10"));
                    return new JSONObject().put("success", true).put("bulletins", new JSONArray(newest.subList(0, Math.min(max, newest.size()))));
                }
                break;
            case "/services/normemex.php":
                if (opt.equals("get_info")) return info();
                if (opt.equals("get_evac_region") && zoneServiceDown) throw new IllegalStateException("The zone service is down");
                if (opt.equals("get_evac_region")) return zone(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                break;
        }
        return result(false, "Unknown request");
    }

    private static JSONObject result(boolean success, String error) throws JSONException {
        JSONObject o = new JSONObject().put("success", success ? "true" : "false");
        if (error != null) o.put("errors", new JSONArray().put(new JSONObject().put("msg", error)));
        return o;
    }

    /** Refuses only what the server must: missing fields, unequal passwords, a taken name. */
    private JSONObject register(Map<String, String> q) throws JSONException {
        String name = q.getOrDefault("username", ""), password = q.getOrDefault("password", ""), email = q.getOrDefault("email", "");
        if (name.isEmpty() || password.isEmpty() || email.isEmpty()) return result(false, "Username, password and e-mail are required");
        if (!password.equals(q.get("password_2"))) return result(false, "Passwords do not match");
        synchronized (users) {
            if (users.containsKey(name)) return result(false, "The username " + name + " is already taken");
            addUser(name, password, email);
        }
        return result(true, null);
    }

    private JSONObject places(String opt, Map<String, String> q, User user) throws JSONException {
        synchronized (user.places) {
            switch (opt) {
                case "get_places":
                    return new JSONObject().put("success", true).put("places", new JSONArray(user.places));
                case "add_place": {
                    JSONObject place = placeFields(new JSONObject().put("place_id", String.valueOf(nextPlaceId.getAndIncrement())), q);
                    user.places.add(place);
                    return new JSONObject().put("success", true).put("place_id", place.getString("place_id"));
                }
                case "update_place_info":
                case "delete_place":
                    for (JSONObject place : user.places) {
                        if (place.getString("place_id").equals(q.get("place_id"))) {
                            if (opt.equals("delete_place")) user.places.remove(place); else placeFields(place, q);
                            return result(true, null);
                        }
                    }
                    return result(false, "No such place");
            }
        }
        return result(false, "Unknown request");
    }

    private static JSONObject placeFields(JSONObject place, Map<String, String> q) throws JSONException {
        for (String key : new String[]{"label", "description", "address", "type", "icon"}) {
            place.put(key, q.getOrDefault(key, place.optString(key, "")));
        }
        place.put("lat", Double.parseDouble(q.get("lat"))).put("lon", Double.parseDouble(q.get("lon")));
        return place;
    }

    private JSONObject info() throws JSONException {
        JSONArray communities = new JSONArray(map.getJSONArray("communities").toString());
        for (int i = 0; i < communities.length(); i++) {
            JSONObject c = communities.getJSONObject(i);
            c.put("brochure", "http://services.example/services/normemex_brochure.php?opt=load&community=" + c.getString("id"));
        }
        JSONArray markers = new JSONArray(map.getJSONArray("markers").toString());
        for (int i = 0; i < markers.length(); i++) {
            JSONObject m = markers.getJSONObject(i);
            String icon = (String) m.remove("icon");
            m.put("icon_img_url", icon.isEmpty() ? "" : "http://services.example/services/icons/" + icon);
        }
        return new JSONObject().put("communities", communities).put("markers", markers);
    }

    private List<String> iconNames() {
        List<String> names = new ArrayList<>();
        JSONArray markers = map.optJSONArray("markers");
        for (int i = 0; i < markers.length(); i++) names.add(markers.optJSONObject(i).optString("icon"));
        return names;
    }

    /** The first zone whose polygon holds the point, else "outside". */
    private JSONObject zone(double lat, double lon) throws JSONException {
        JSONArray zones = map.getJSONArray("zones");
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.getJSONObject(i);
            if (outline(z.getJSONArray("polygon"), 0, 0, 0).contains(lon, lat)) {
                return new JSONObject().put("zone", z.getString("zone")).put("zone_msg", z.getString("zone_msg"));
            }
        }
        return new JSONObject().put("zone", "outside").put("zone_msg", "Outside the tsunami evacuation zones.");
    }

    /** Points [lat, lon] as x = lon, y = lat when scale is 0, else as pixels of tile (x0, y0) at that world scale. */
    private static Path2D.Double outline(JSONArray points, double x0, double y0, double scale) throws JSONException {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.length(); i++) {
            double lat = points.getJSONArray(i).getDouble(0), lon = points.getJSONArray(i).getDouble(1);
            double x = scale == 0 ? lon : worldX(lon) * scale - x0, y = scale == 0 ? lat : worldY(lat) * scale - y0;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        return path;
    }

    static double worldX(double lon) {
        return (lon + 180) / 360 * 256;
    }

    static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    /** A 256 px tile of one state's zones, or of the routes. */
    private byte[] tile(String path, Map<String, String> q) throws JSONException, IOException {
        String layer;
        int z, x, y;
        if (path.startsWith("/geoserver/")) {
            layer = "TsunamiEvacRoutes";
            z = Integer.parseInt(q.get("zoom"));
            x = Integer.parseInt(q.get("x"));
            y = Integer.parseInt(q.get("y"));
        } else { // /eis-staging/tiles/<layer>/v2/ValueLocList/z/y/x.png
            String[] p = path.replace(".png", "").split("/");
            layer = p[3];
            z = Integer.parseInt(p[6]);
            y = Integer.parseInt(p[7]);
            x = Integer.parseInt(p[8]);
        }
        tileRequests.computeIfAbsent(layer, k -> new AtomicInteger()).incrementAndGet();
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double scale = Math.pow(2, z);
        if (layer.equals("TsunamiEvacRoutes")) {
            g.setColor(new Color(0x1565C0));
            g.setStroke(new BasicStroke(3));
            JSONArray routes = map.getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) g.draw(outline(routes.getJSONArray(i), x * 256.0, y * 256.0, scale));
        } else {
            String state = layer.substring(0, 2);
            JSONArray zones = map.getJSONArray("zones");
            for (int i = zones.length() - 1; i >= 0; i--) { // the inner zones last, over the outer
                JSONObject zone = zones.getJSONObject(i);
                if (!zone.getString("state").equals(state)) continue;
                g.setColor(zone.getString("zone").equals("distant") ? new Color(0xF28C28) : new Color(0xF9D423));
                Path2D.Double shape = outline(zone.getJSONArray("polygon"), x * 256.0, y * 256.0, scale);
                shape.closePath();
                g.fill(shape);
            }
        }
        g.dispose();
        return encode(image);
    }

    private static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF000000 | (name.hashCode() & 0x7F7F7F), true));
        g.fill(new Polygon(new int[]{16, 31, 16, 1}, new int[]{1, 16, 31, 16}, 4));
        g.dispose();
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("PHPSESSID=")) return part.trim().substring("PHPSESSID=".length());
            }
        }
        return "";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void png(HttpExchange ex, byte[] body) throws IOException {
        send(ex, 200, "image/png", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
