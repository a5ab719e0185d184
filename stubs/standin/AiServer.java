// Stand-in for the app's AI backend (a language-model service) that AiClient and OciAi call:
// POST .../assist and .../report, GET .../ai/status, POST .../ai/ask, translate, analyze, rank,
// speak, vision, document and .../transcribe. Answers are computed from the request by plain
// rules (no model). Listens on 127.0.0.1. Run: java standin.AiServer 4010
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

public class AiServer {
    /** Every request as "METHOD path body" (body as UTF-8 text). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private static final Gson GSON = new Gson();
    private static final Set<String> POSITIVE = Set.of("good", "great", "love", "like", "happy", "excellent",
            "nice", "wonderful", "best", "amazing", "thanks", "fantastic", "enjoy", "perfect");
    private static final Set<String> NEGATIVE = Set.of("bad", "terrible", "hate", "awful", "sad", "worst",
            "poor", "angry", "broken", "horrible", "slow", "wrong", "ugly", "fail");
    private static final Map<String, String[]> LANGS = new LinkedHashMap<>();
    static {
        LANGS.put("en", new String[]{"English", "the", "and", "is", "are", "of", "to", "with", "this", "what"});
        LANGS.put("es", new String[]{"Spanish", "el", "la", "es", "y", "de", "que", "los", "con", "una"});
        LANGS.put("fr", new String[]{"French", "le", "la", "est", "et", "les", "des", "une", "avec", "que"});
        LANGS.put("de", new String[]{"German", "der", "die", "das", "ist", "und", "mit", "ein", "nicht", "ich"});
    }
    private static final Map<String, Map<String, String>> WORDS = Map.of(
            "es", Map.of("hello", "hola", "good", "bueno", "morning", "mañana", "thanks", "gracias", "world", "mundo"),
            "fr", Map.of("hello", "bonjour", "good", "bon", "morning", "matin", "thanks", "merci", "world", "monde"),
            "de", Map.of("hello", "hallo", "good", "gut", "morning", "morgen", "thanks", "danke", "world", "welt"));
    private static final Map<String, Pattern> PII = new LinkedHashMap<>();
    static {
        PII.put("EMAIL", Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
        PII.put("CREDIT_DEBIT_NUMBER", Pattern.compile("\\b(?:\\d[ -]?){13,16}\\b"));
        PII.put("TELEPHONE_NUMBER", Pattern.compile("\\+?\\d[\\d ()-]{6,}\\d"));
        PII.put("IP_ADDRESS", Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"));
    }
    private static final Set<String> VERBS = Set.of("open", "search", "map", "navigate", "play", "watch",
            "settings", "u", "ha", "bridge", "local");

    public AiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            received.add(ex.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
            String ep = path.substring(path.contains("/ai/") ? path.lastIndexOf("/ai/") : path.lastIndexOf('/'));
            int code = HTTP_OK;
            Object out;
            try {
                out = answer(ep, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
                if (out == null) { code = HTTP_NOT_FOUND; out = Map.of("detail", "Not found: " + path); }
            } catch (RuntimeException e) {
                code = HTTP_BAD_REQUEST;
                out = Map.of("detail", String.valueOf(e.getMessage()));
            }
            if (out instanceof byte[]) send(ex, code, "audio/wav", (byte[]) out);
            else send(ex, code, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    private Object answer(String ep, byte[] body, String ct) {
        // The status is fixed: oci is always true and the region is named after this server's own
        // port, with no backend checked.
        if (ep.equals("/ai/status")) return Map.of("oci", true, "region", "loopback-" + port());
        if (ct.startsWith("multipart/")) return upload(ep, multipart(body, ct));
        JsonObject j = body.length == 0 ? new JsonObject()
                : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String text = str(j, "text").trim();
        switch (ep) {
            case "/assist": {
                need(text);
                List<String> w = words(text);
                // A verb, a URL or a coordinate pair is a command for the app's agent.
                boolean cmd = VERBS.contains(w.get(0)) || text.matches("(?i)https?://\\S+")
                        || text.matches("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?");
                // A command is returned as the whole text, unparsed, and the reply is assembled
                // from the longest words and the word count rather than generated.
                return Map.of("commands", cmd ? List.of(text) : List.of(), "reply", cmd ? "Doing: " + text
                        : "You asked about " + String.join(", ", keywords(text, 3))
                        + " (" + w.size() + " words, " + str(j, "lang") + ").");
            }
            case "/report":
                if (!j.has("reply")) throw new IllegalArgumentException("Nothing to report.");
                return Map.of("ok", true, "id", received.size());
            case "/ai/ask": {
                need(text);
                List<String> s = sentences(text);
                String task = str(j, "task"), r;
                // A summary is only the first sentence, where sentences split after a period,
                // exclamation or question mark followed by whitespace.
                if (task.equals("summarize")) r = s.get(0) + (s.size() > 1 ? " (1 of " + s.size() + " sentences)" : "");
                else if (task.equals("explain")) r = "Key words: " + String.join(", ", keywords(text, 5)) + ".";
                else if (task.equals("answer")) r = "Answer on " + String.join(", ", keywords(text, 3)) + ": "
                        + words(text).size() + " words, " + s.size() + " sentence(s).";
                else throw new IllegalArgumentException("Unknown task: " + task);
                return Map.of("text", r, "model", "standin");
            }
            case "/ai/translate": {
                String to = str(j, "target");
                // Translation swaps only five English words per language, one word at a time; all
                // other words, and every target other than es, fr or de, pass through unchanged
                // behind the [target] tag.
                Map<String, String> dict = WORDS.getOrDefault(to.toLowerCase(Locale.ROOT), Map.of());
                List<String> out = new ArrayList<>();
                for (JsonElement e : array(j, "texts")) {
                    StringBuilder b = new StringBuilder("[" + to + "]");
                    for (String w : e.getAsString().split("\\s+"))
                        b.append(' ').append(dict.getOrDefault(w.toLowerCase(Locale.ROOT), w));
                    out.add(b.toString());
                }
                return Map.of("texts", out);
            }
            case "/ai/analyze": return analyze(need(text));
            case "/ai/rank": return rank(str(j, "query"), array(j, "items"));
            case "/ai/speak": return wav(need(text));
            default: return null;
        }
    }

    private static String need(String text) {
        if (text.isEmpty()) throw new IllegalArgumentException("Text is empty.");
        return text;
    }

    private static JsonArray array(JsonObject j, String k) {
        if (!j.has(k) || !j.get(k).isJsonArray()) throw new IllegalArgumentException("Missing list: " + k);
        return j.getAsJsonArray(k);
    }

    private static String str(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    static List<String> words(String t) {
        List<String> out = new ArrayList<>();
        for (String w : t.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        if (out.isEmpty()) out.add("");
        return out;
    }

    private static List<String> keywords(String t, int n) {
        List<String> ws = new ArrayList<>(new LinkedHashSet<>(words(t)));
        if (ws.stream().anyMatch(w -> w.length() > 3)) ws.removeIf(w -> w.length() <= 3);
        ws.sort((a, b) -> b.length() - a.length());
        return ws.subList(0, Math.min(n, ws.size()));
    }

    private static List<String> sentences(String t) {
        return Arrays.asList(t.trim().split("(?<=[.!?])\\s+"));
    }

    private static Map<String, Object> analyze(String text) {
        List<String> ws = words(text);
        String best = "en";
        long bestHits = -1;
        for (Map.Entry<String, String[]> l : LANGS.entrySet()) {
            // Language detection counts hits among nine common words for only four languages; a
            // tie keeps the earlier entry, so text with no hits comes out as English.
            long hits = ws.stream().filter(Arrays.asList(l.getValue()).subList(1, 10)::contains).count();
            if (hits > bestHits) { best = l.getKey(); bestHits = hits; }
        }
        long pos = ws.stream().filter(POSITIVE::contains).count(), neg = ws.stream().filter(NEGATIVE::contains).count();
        String sentiment = pos > 0 && neg > 0 ? "Mixed" : pos > 0 ? "Positive" : neg > 0 ? "Negative" : "Neutral";
        List<Map<String, String>> phrases = new ArrayList<>(), entities = new ArrayList<>(), pii = new ArrayList<>();
        for (String k : keywords(text, 5)) if (k.length() > 3) phrases.add(Map.of("text", k));
        // Capitalised words that do not start a sentence.
        Matcher m = Pattern.compile("(?<=\\p{L}[,;]?\\s)\\p{Lu}\\p{L}+(\\s\\p{Lu}\\p{L}+)*").matcher(text);
        while (m.find()) entities.add(Map.of("text", m.group(), "type", m.group().contains(" ") ? "PERSON" : "ENTITY"));
        String masked = text;
        for (Map.Entry<String, Pattern> p : PII.entrySet()) {
            Matcher pm = p.getValue().matcher(masked);
            StringBuffer sb = new StringBuffer();
            while (pm.find()) {
                pii.add(Map.of("type", p.getKey(), "text", pm.group()));
                pm.appendReplacement(sb, "*".repeat(pm.group().length()));
            }
            masked = pm.appendTail(sb).toString();
        }
        Map<String, Object> r = new LinkedHashMap<>();
        // The score is fixed at 0.9 when any common word matched and 0.3 otherwise, rather than
        // being a model confidence.
        r.put("language", List.of(Map.of("code", best, "name", LANGS.get(best)[0], "score", bestHits > 0 ? 0.9 : 0.3)));
        r.put("sentiment", sentiment);
        r.put("key_phrases", phrases);
        r.put("entities", entities);
        r.put("pii", pii);
        r.put("masked_text", masked);
        return r;
    }

    private static Map<String, Object> rank(String query, JsonArray items) {
        Set<String> q = new HashSet<>(words(query));
        q.remove("");
        if (q.isEmpty()) throw new IllegalArgumentException("Query is empty.");
        List<Integer> order = new ArrayList<>();
        double[] score = new double[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Set<String> w = new HashSet<>(words(items.get(i).getAsString()));
            w.retainAll(q);
            // An item's score is the share of distinct query words it contains: for the query "red
            // car", the item "a red bike" scores 1/2 = 0.5.
            score[i] = (double) w.size() / q.size();
            order.add(i);
        }
        // The sort is stable, so items with equal scores keep their input order.
        order.sort((a, b) -> Double.compare(score[b], score[a]));
        List<Double> scores = new ArrayList<>();
        for (int i : order) scores.add(score[i]);
        return Map.of("order", order, "scores", scores, "engine", "keywords");
    }

    /** 8 kHz 8-bit mono WAV: one short tone per character, pitch from the character. */
    private static byte[] wav(String text) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (char c : text.toCharArray())
            for (int i = 0; i < 480; i++)
                pcm.write(Character.isWhitespace(c) ? 128
                        : (int) (128 + 60 * Math.sin(2 * Math.PI * (200 + c % 64 * 10) * i / 8000.0)));
        byte[] d = pcm.toByteArray();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + d.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + d.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(d.length).put(d);
        return b.array();
    }

    /** Form fields: name -> {content type, ISO-8859-1 text of the bytes}. */
    private static Map<String, String[]> multipart(byte[] body, String ct) {
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String[]> out = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher t = Pattern.compile("(?i)content-type: *(\\S+)").matcher(head);
            if (n.find()) out.put(n.group(1), new String[]{t.find() ? t.group(1) : "text/plain",
                    part.substring(split + 4, part.length() - 2)});
        }
        return out;
    }

    private static Object upload(String ep, Map<String, String[]> f) {
        String field = ep.equals("/ai/vision") ? "image" : ep.equals("/ai/document") ? "file"
                : ep.equals("/transcribe") ? "audio" : null;
        if (field == null) return null;
        String[] file = f.get(field);
        if (file == null || file[1].isEmpty()) throw new IllegalArgumentException("No " + field + " was sent.");
        byte[] data = file[1].getBytes(StandardCharsets.ISO_8859_1);
        if (data.length > 5 * 1024 * 1024) throw new IllegalArgumentException("The file is larger than 5 MB.");
        if (field.equals("audio")) {
            // 16-bit PCM WAV: silence gives no text, sound gives its length (no speech recognition here).
            if (data.length < 44) throw new IllegalArgumentException("The audio is not a WAV file.");
            int loud = 0;
            for (int i = 44; i + 1 < data.length; i += 2)
                if (Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)) > 900) loud++;
            return Map.of("text", loud == 0 ? "" : String.format(Locale.US, "[%.1f s of sound]",
                    (data.length - 44) / (double) Integer.reverseBytes(be(data, 28, 4))));
        }
        String type = file[0], kind = type.substring(type.indexOf('/') + 1).toUpperCase(Locale.ROOT);
        int[] wh = size(data);
        String dims = wh == null ? "" : wh[0] + "x" + wh[1] + " ";
        if (field.equals("image")) {
            List<Map<String, String>> labels = new ArrayList<>(List.of(Map.of("name", kind)));
            if (wh != null)
                labels.add(Map.of("name", wh[0] > wh[1] ? "Landscape" : wh[0] < wh[1] ? "Portrait" : "Square"));
            // Image results carry only the subtype and the orientation as labels, and objects and
            // text are always empty.
            return Map.of("description", "A " + dims + kind + " image of " + data.length + " bytes.",
                    "labels", labels, "objects", List.of(), "text", "");
        }
        // Document text is only the strings shown by PDF Tj operators, so other formats give empty
        // text, and tables are always empty.
        String text = String.join(" ", find("\\(((?:[^()\\\\]|\\\\.)*)\\)\\s*Tj", file[1]));
        List<Map<String, String>> fields = new ArrayList<>();
        // "Label: value" pairs in the text become fields.
        Matcher kv = Pattern.compile("([A-Za-z][\\w ]{0,30}):\\s*([^:]+?)(?=\\s+[A-Za-z][\\w ]{0,30}:|$)")
                .matcher(text);
        while (kv.find()) fields.add(Map.of("label", kv.group(1).trim(), "value", kv.group(2).trim()));
        String docType = f.containsKey("document_type") && !f.get("document_type")[1].isEmpty()
                ? f.get("document_type")[1] : kind;
        int pages = find("/Type\\s*/Page[^s]", file[1]).size();
        return Map.of("summary", (text.isEmpty() ? "A " + dims + kind + " file" : sentences(text).get(0))
                        + " (" + data.length + " bytes" + (pages > 0 ? ", " + pages + " page(s)" : "") + ").",
                "types", List.of(Map.of("type", docType)), "fields", fields, "tables", List.of(), "text", text);
    }

    private static List<String> find(String regex, String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(s);
        while (m.find()) out.add(m.groupCount() > 0 ? m.group(1) : m.group());
        return out;
    }

    /** Width and height of a PNG, GIF or JPEG, else null. */
    private static int[] size(byte[] d) {
        if (d.length > 24 && d[0] == (byte) 0x89 && d[1] == 'P')
            return new int[]{be(d, 16, 4), be(d, 20, 4)};
        if (d.length > 10 && d[0] == 'G' && d[1] == 'I')
            return new int[]{(d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8};
        for (int i = 2; d.length > 2 && (d[0] & 0xff) == 0xff && i + 9 < d.length; i += 2 + be(d, i + 2, 2)) {
            int mk = d[i + 1] & 0xff;
            if (mk >= 0xc0 && mk <= 0xc2) return new int[]{be(d, i + 7, 2), be(d, i + 5, 2)};
        }
        return null;
    }

    private static int be(byte[] d, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (d[at + i] & 0xff);
        return v;
    }

    public static void main(String[] args) throws Exception {
        AiServer s = new AiServer(args.length > 0 ? Integer.parseInt(args[0]) : 4010);
        s.start();
        System.out.println("AI stand-in on http://127.0.0.1:" + s.port() + "/v1/welrofen/assist");
    }
}
