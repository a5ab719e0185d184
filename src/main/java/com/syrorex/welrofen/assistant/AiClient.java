package com.syrorex.welrofen.assistant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client for the Maria.TV AI agent server. Sends the command + context, gets a
 *  reply + navigation commands. */
public final class AiClient {
    private AiClient() {}

    /**
     * OciAi.BASE and the report endpoint are both derived from this URL (system property welrofen.ai.url).
     */
    public static final String URL = System.getProperty("welrofen.ai.url", "https://api.assistant-host.example/v1/welrofen/assist");

    /**
     * Shorter timeouts than OciAi, and the write timeout is left at the OkHttp default.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build();

    /** Stable anonymous device id, created once and kept in preferences. */
    public static String deviceId(android.content.Context c) {
        android.content.SharedPreferences sp = c.getSharedPreferences("assistant", android.content.Context.MODE_PRIVATE);
        String id = sp.getString("device", null);
        // apply() writes asynchronously, but later reads in this process see the new value at
        // once.
        if (id == null) { id = "and-" + java.util.UUID.randomUUID(); sp.edit().putString("device", id).apply(); }
        return id;
    }

    /** Result of an AI query: a spoken/shown reply + parsed navigation commands. */
    public static final class Result {
        public final String reply;
        public final List<String> commands;
        Result(String r, List<String> c) { reply = r; commands = c; }
    }

    /** Send the question and current page/lang to the agent server, with the device id.
     *  Returns null on any failure (no network, timeout, error). */
    public static Result ask(android.content.Context ctx, String text, String lang, String page) {
        try {
            JSONObject body = new JSONObject()
                    .put("text", text).put("lang", lang).put("page", page)
                    .put("device", deviceId(ctx));
            Request req = new Request.Builder().url(URL).header("X-App", "welrofen")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .build();
            try (Response r = HTTP.newCall(req).execute()) {
                // A non-2xx reply is treated the same as a network failure and returns null.
                if (!r.isSuccessful() || r.body() == null) return null;
                JSONObject j = new JSONObject(r.body().string());
                List<String> cmds = new ArrayList<>();
                JSONArray arr = j.optJSONArray("commands");
                // A missing "commands" array gives an empty list. Entries that are not strings are
                // converted with optString.
                if (arr != null) for (int i = 0; i < arr.length(); i++) cmds.add(arr.optString(i));
                return new Result(j.optString("reply", ""), cmds);
            }
        } catch (Exception e) {
            // Network/timeout/parse failure → null.
            return null;
        }
    }

    /** Report an assistant reply that missed the mark: the user's question, the
     *  reply they got, and why. Best-effort, never throws. */
    public static void report(android.content.Context ctx, String question, String reply, String reason) {
        try {
            JSONObject body = new JSONObject()
                    .put("question", question == null ? "" : question)
                    .put("reply", reply)
                    .put("reason", reason == null ? "" : reason)
                    .put("device", deviceId(ctx));
            Request req = new Request.Builder()
                    .url(URL.replace("/assist", "/report")).header("X-App", "welrofen")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .build();
            // The response is closed without being read. Its status is ignored.
            try (Response r = HTTP.newCall(req).execute()) { /* best-effort */ }
        } catch (Exception ignored) {
            // network failure is ignored
        }
    }
}
