// Stand-in for the Fonoteca online server (json.php and the mp3 folder), which cannot be reached
// from here. It answers the API of ../shared/PROJECT.md from stubs/catalog.json and its own
// in-memory logs, and serves silent MP3 files as long as each piece. The app reaches it as an
// HTTP proxy: start() points http.proxyHost/http.proxyPort at it. See README.md, "Stand-ins".
package fonotecastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FonotecaServer {

    /** One logged download, play or search. */
    public static class Entry {
        public final JSONObject user;
        public final JSONObject piece;
        final String term;
        final int results;
        final long time;

        Entry(JSONObject user, JSONObject piece, String term, int results) {
            this.user = user;
            this.piece = piece;
            this.term = term;
            this.results = results;
            this.time = System.currentTimeMillis() / 1000;
        }
    }

    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> pieces = new ArrayList<>();
    public final List<Entry> downloads = Collections.synchronizedList(new ArrayList<>());
    public final List<Entry> plays = Collections.synchronizedList(new ArrayList<>());
    public final List<Entry> searches = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public FonotecaServer(File catalog) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("users").length(); i++) users.add(data.getJSONArray("users").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("pieces").length(); i++) pieces.add(data.getJSONArray("pieces").getJSONObject(i));
    }

    /** Starts on a free port of 127.0.0.1 and makes it this JVM's HTTP proxy; returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public List<JSONObject> getPieces() {
        return pieces;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // As a proxy it is asked for the full URL; only path and query matter.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/fonoteca/mp3/")) {
                JSONObject piece = find(pieces, "f", path.substring("/fonoteca/mp3/".length()));
                if (piece == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "audio/mpeg", mp3(piece.getInt("d")));
            } else if (path.equals("/fonoteca/api/json.php")) {
                if ("download".equals(q.get("act"))) {
                    JSONObject piece = find(pieces, "ei", q.get("id"));
                    if (piece == null) {
                        send(exchange, 404, "text/plain", new byte[0]);
                        return;
                    }
                    downloads.add(new Entry(find(users, "ei", q.get("u")), piece, null, 0));
                    send(exchange, 200, "audio/mpeg", mp3(piece.getInt("d")));
                    return;
                }
                String act = q.getOrDefault("act", "index");
                JSONObject answer = new JSONObject().put("t", act).put("d", answer(act, q));
                if (act.equals("top")) answer.put("t", "top_" + q.get("tip"));
                if (act.equals("i_pa")) answer.put("t", "piese");
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String act, Map<String, String> q) throws JSONException {
        JSONObject user = find(users, "ei", q.get("u"));
        String cat = q.getOrDefault("cat", "%");
        switch (act) {
            case "index":
                return index();
            case "i_a": {
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, Integer> e : countBy("a", inCategory(cat)).entrySet()) {
                    rows.put(new JSONObject().put("n", e.getKey()).put("p", e.getValue()));
                }
                return rows;
            }
            case "i_pa": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : inCategory(cat)) if (p.getString("a").equals(q.get("aut"))) found.add(p);
                return rows(found);
            }
            case "search": {
                String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : pieces) {
                    if (p.getString("t").toLowerCase(Locale.ROOT).contains(term)
                            || p.getString("a").toLowerCase(Locale.ROOT).contains(term)) found.add(p);
                }
                if (user != null) searches.add(new Entry(user, null, q.get("q"), found.size()));
                return rows(found);
            }
            case "top":
                return top(q.get("tip"));
            case "log_d":
            case "log_p": {
                JSONArray rows = new JSONArray();
                List<Entry> log = act.equals("log_d") ? downloads : plays;
                for (Entry e : ofUser(log, user)) {
                    JSONObject row = row(e.piece).put("di", e.time);
                    if (act.equals("log_p")) row.put("li", "Ascultări: " + ofUser(plays, user).stream().filter(x -> x.piece == e.piece).count());
                    rows.put(row);
                }
                return rows;
            }
            case "log_ap": {
                Map<String, Integer> hits = new TreeMap<>();
                for (Entry e : ofUser(plays, user)) hits.merge(e.piece.getString("a"), 1, Integer::sum);
                for (Entry e : ofUser(downloads, user)) hits.merge(e.piece.getString("a"), 1, Integer::sum);
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, Integer> e : sortedByValue(hits)) rows.put(new JSONObject().put("a", e.getKey()).put("h", e.getValue()));
                return rows;
            }
            case "log_c": {
                JSONArray rows = new JSONArray();
                for (Entry e : ofUser(searches, user)) rows.put(new JSONObject().put("w", e.term).put("h", e.results).put("d", e.time));
                return rows;
            }
            case "random": {
                List<JSONObject> found = new ArrayList<>(inCategory(cat));
                Collections.shuffle(found);
                int limit = Integer.parseInt(q.getOrDefault("limit", "5"));
                return rows(found.subList(0, Math.min(limit, found.size())));
            }
            case "log_ins_p": {
                JSONObject piece = find(pieces, "i", q.get("id"));
                if (piece == null || user == null) return false;
                plays.add(new Entry(user, piece, null, 0));
                return true;
            }
            case "login": {
                JSONObject u = find(users, "user", q.get("user"));
                if (u == null || !u.getString("pass").equals(q.get("pass"))) return false;
                return new JSONObject().put("i", u.getInt("i")).put("ei", u.getString("ei"));
            }
            case "change_pass":
                if (user == null || q.getOrDefault("pass", "").isEmpty()) return false;
                user.put("pass", q.get("pass"));
                return true;
            case "profile":
                if (user == null) return false;
                return new JSONObject().put("real_name", user.getString("real_name"))
                        .put("email", user.getString("email")).put("extra_info", user.getString("extra_info"));
            case "update_profile":
                if (user == null) return false;
                user.put("real_name", q.get("name")).put("email", q.get("email")).put("extra_info", q.get("info"));
                return true;
            default:
                return new JSONArray();
        }
    }

    private JSONArray index() throws JSONException {
        JSONArray rows = new JSONArray();
        Map<String, List<JSONObject>> byCategory = new TreeMap<>();
        for (JSONObject p : pieces) byCategory.computeIfAbsent(p.getString("c"), k -> new ArrayList<>()).add(p);
        for (Map.Entry<String, List<JSONObject>> e : byCategory.entrySet()) rows.put(summary(e.getKey(), e.getValue()));
        rows.put(summary("Total", pieces));
        return rows;
    }

    private JSONObject summary(String name, List<JSONObject> list) throws JSONException {
        long seconds = 0;
        for (JSONObject p : list) seconds += p.getInt("d");
        return new JSONObject().put("n", name).put("p", String.valueOf(list.size()))
                .put("a", String.valueOf(countBy("a", list).size())).put("s", String.valueOf(seconds));
    }

    private JSONArray top(String tip) throws JSONException {
        List<JSONObject> list = new ArrayList<>(pieces);
        switch (tip) {
            case "lp":
                list.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("da")).reversed());
                return rows(list);
            case "la": {
                List<JSONObject> latest = new ArrayList<>();
                synchronized (downloads) {
                    for (int i = downloads.size() - 1; i >= 0; i--) {
                        if (!latest.contains(downloads.get(i).piece)) latest.add(downloads.get(i).piece);
                    }
                }
                return rows(latest);
            }
            case "tp":
                list.sort(Comparator.comparingInt(this::downloadCount).reversed());
                return rows(list);
            default: { // ta: authors by downloads, with their number of pieces
                Map<String, Integer> byAuthor = new TreeMap<>();
                for (JSONObject p : pieces) byAuthor.merge(p.optString("a"), downloadCount(p), Integer::sum);
                Map<String, Integer> piecesOf = countBy("a", pieces);
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, Integer> e : sortedByValue(byAuthor)) {
                    rows.put(new JSONObject().put("n", e.getKey()).put("p", piecesOf.get(e.getKey())));
                }
                return rows;
            }
        }
    }

    private int downloadCount(JSONObject piece) {
        int count = piece.optInt("dl");
        synchronized (downloads) {
            for (Entry e : downloads) if (e.piece == piece) count++;
        }
        return count;
    }

    private List<JSONObject> inCategory(String cat) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : pieces) if (cat.equals("%") || p.getString("c").equals(cat)) list.add(p);
        return list;
    }

    private static Map<String, Integer> countBy(String key, List<JSONObject> list) throws JSONException {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject p : list) counts.merge(p.getString(key), 1, Integer::sum);
        return counts;
    }

    private static List<Map.Entry<String, Integer>> sortedByValue(Map<String, Integer> map) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(map.entrySet());
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        return list;
    }

    private static List<Entry> ofUser(List<Entry> log, JSONObject user) {
        List<Entry> list = new ArrayList<>();
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).user == user && user != null) list.add(log.get(i));
        }
        return list;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    private static JSONObject row(JSONObject p) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"i", "ei", "f", "t", "a", "c", "d", "an", "da"}) row.put(key, p.get(key));
        return row;
    }

    private static JSONArray rows(List<JSONObject> list) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject p : list) rows.put(row(p));
        return rows;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * Silent MPEG-2 Layer III frames, 8 kbit/s, 16 kHz mono: 36 bytes and 36 ms each, so a
     * second of audio is a kilobyte.
     */
    public static byte[] mp3(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[36];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF3;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        for (int i = 0; i < (seconds * 1000 + 35) / 36; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
