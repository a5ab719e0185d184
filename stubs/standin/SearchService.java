// Stand-in for the search service at search_service_url (strings.xml): GET /search (q, category,
// lang or country) for MainActivity's remote merge, answering {"items":[{"title","url"}]}, and
// GET /search/providers (country, lang, category, q) for ProviderApi, answering a list of
// Provider objects. Both filter stubs/standin/catalog.json (read from the project root).
// Listens on 127.0.0.1. Run: java standin.SearchService 4000
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Loads the catalog once at construction and routes every request for the /search context through
 * handle. handle records the request, decodes the query into a map where a repeated key keeps its
 * last value, and keeps the catalog entries that pass matches. /search/providers returns the
 * matching entries whole as a bare array, and /search returns title and url pairs wrapped in
 * items. Any other path routed to the context gets a 404.
 */
public class SearchService {
    /** Every request's path and query, e.g. "/search?q=news&category=NEWS". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final JsonArray catalog;
    private static final Gson GSON = new Gson();

    public SearchService(int port) throws Exception {
        catalog = GSON.fromJson(Files.readString(Path.of("stubs/standin/catalog.json")), JsonArray.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/search", this::handle);
    }

    public void start() { http.start(); }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            received.add(path + (raw == null ? "" : "?" + raw));
            Map<String, String> q = new HashMap<>();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            boolean providers = path.equals("/search/providers");
            JsonArray hits = new JsonArray();
            for (JsonElement e : catalog) if (matches(e.getAsJsonObject(), q)) {
                JsonObject p = e.getAsJsonObject(), item = new JsonObject();
                item.addProperty("title", p.get("name").getAsString());
                item.addProperty("url", p.get("streamUrl").getAsString());
                hits.add(providers ? p : item);
            }
            JsonObject items = new JsonObject();
            items.add("items", hits);
            int code = providers || path.equals("/search") ? HTTP_OK : HTTP_NOT_FOUND;
            byte[] out = (code == HTTP_NOT_FOUND ? "{\"detail\":\"Not found\"}" : GSON.toJson(providers ? hits : items))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) { }
    }

    /** Country, lang and category equal (ignoring case; "All…" and empty match all); every word of q
     *  found in the name, category, country or language. */
    private static boolean matches(JsonObject p, Map<String, String> q) {
        for (String f : new String[]{"country", "lang", "category"}) {
            String want = q.getOrDefault(f, "");
            if (!want.isEmpty() && !want.startsWith("All") && !want.equalsIgnoreCase(p.get(f).getAsString()))
                return false;
        }
        String text = (p.get("name").getAsString() + " " + p.get("category").getAsString() + " "
                + p.get("country").getAsString() + " " + p.get("lang").getAsString()).toLowerCase(Locale.ROOT);
        for (String w : q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"))
            if (!text.contains(w)) return false;
        return true;
    }

    public static void main(String[] args) throws Exception {
        SearchService s = new SearchService(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        s.start();
        System.out.println("Search stand-in on http://127.0.0.1:" + s.port() + "/search");
    }
}
