/*
 * Wraps the backend's AI endpoints as static blocking calls that either return parsed results or
 * throw AiException with a message meant for the user. Each endpoint builds a request with post
 * (JSON body) or upload (multipart form), both tagged with the X-App header, and usually with the
 * device id. It then passes the request to json or bytes. exec turns any transport failure into a
 * connection message, bytes turns a non-success status into the server's error text via error, and
 * json decodes the body as UTF-8 JSON. One OkHttpClient is built once and shared by every call.
 */
package com.syrorex.welrofen.ai;

import android.content.Context;

import com.syrorex.welrofen.assistant.AiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client for the AI endpoints on the welrofen backend. Failures are reported
 *  as AiException with a user-facing message. */
public final class OciAi {
    private OciAi() {}

    /** Model calls can take a while — generous timeouts. */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * The base is the assistant URL with its last path segment removed, e.g. host/v1/app/assist
     * becomes host/v1/app; endpoint paths are appended to it.
     */
    public static final String BASE = AiClient.URL.substring(0, AiClient.URL.lastIndexOf('/'));
    private static final MediaType JSON = MediaType.get("application/json");

    /** Thin exception so callers can show a friendly message. */
    public static final class AiException extends Exception {
        public AiException(String m) { super(m); }
    }

    /**
     * The same stored id that AiClient sends, so both clients identify the install alike.
     */
    private static String device(Context c) { return AiClient.deviceId(c); }

    private static Response exec(Request r) throws AiException {
        // Any failure to get a response, timeouts included, gives the same connection message; the
        // caller must close the returned response.
        try { return HTTP.newCall(r).execute(); }
        catch (Exception e) { throw new AiException("No connection to the Maria.TV AI. Please check the internet."); }
    }

    private static byte[] bytes(Request r) throws AiException {
        // try-with-resources closes the response on every path; an AiException raised inside is
        // rethrown as is, so error's message is not replaced by the generic read failure.
        try (Response resp = exec(r)) {
            if (!resp.isSuccessful() || resp.body() == null)
                throw new AiException(error(resp));
            return resp.body().bytes();
        } catch (AiException e) { throw e; }
        catch (Exception e) { throw new AiException("The AI reply could not be read."); }
    }

    private static JSONObject json(Request r) throws AiException {
        // Invalid JSON becomes the read-failure message, while HTTP and connection errors keep
        // their own text from bytes.
        try { return new JSONObject(new String(bytes(r), "UTF-8")); }
        catch (AiException e) { throw e; }
        catch (Exception e) { throw new AiException("The AI reply could not be read."); }
    }

    private static String error(Response resp) {
        try {
            // A non-empty "detail" field in a JSON error body wins; otherwise the status decides,
            // e.g. 429 gives the wait message and 503 with a plain-text body gives "not available
            // right now (503)".
            String body = resp.body() != null ? resp.body().string() : "";
            String d = new JSONObject(body).optString("detail", "");
            if (!d.isEmpty()) return d;
        } catch (Exception ignored) {}
        if (resp.code() == 429) return "Too many requests. Please wait a moment.";
        return "The AI is not available right now (" + resp.code() + ").";
    }

    private static Request post(String path, JSONObject body) {
        return new Request.Builder().url(BASE + path).header("X-App", "welrofen")
                .post(RequestBody.create(body.toString(), JSON)).build();
    }

    private static Request upload(Context c, String path, String field, byte[] data,
                                  String mime, String name, String lang, String docType) {
        // The payload goes under the given field name with the given filename and content type,
        // followed by device and lang form fields.
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(field, name, RequestBody.create(data, MediaType.get(mime)))
                .addFormDataPart("device", device(c))
                .addFormDataPart("lang", lang);
        // document_type is added only when non-null, so vision requests send no such field.
        if (docType != null) mb.addFormDataPart("document_type", docType);
        return new Request.Builder().url(BASE + path).header("X-App", "welrofen")
                .post(mb.build()).build();
    }

    // ------------------------------------------------------------ endpoints

    /** GET /ai/status → status JSON. */
    public static JSONObject status() throws AiException {
        return json(new Request.Builder().url(BASE + "/ai/status")
                .header("X-App", "welrofen").get().build());
    }

    /** POST /ai/ask with text, task, lang and device → reply JSON. */
    public static JSONObject ask(Context c, String text, String task, String lang)
            throws AiException {
        try {
            // JSONObject.put declares JSONException; it is converted to AiException so callers
            // deal with one exception type.
            return json(post("/ai/ask", new JSONObject()
                    .put("text", text).put("task", task).put("lang", lang)
                    .put("device", device(c))));
        } catch (JSONException e) { throw new AiException(e.getMessage()); }
    }

    /** POST /ai/translate → {texts: [..]}. */
    public static List<String> translate(Context c, List<String> texts, String target)
            throws AiException {
        try {
            JSONObject j = json(post("/ai/translate", new JSONObject()
                    .put("texts", new JSONArray(texts)).put("target", target)
                    .put("device", device(c))));
            // A missing "texts" array yields an empty list and missing entries become empty
            // strings, so the result need not match the input length.
            JSONArray arr = j.optJSONArray("texts");
            List<String> out = new ArrayList<>();
            if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
            return out;
        } catch (JSONException e) { throw new AiException(e.getMessage()); }
    }

    /** POST /ai/analyze → analysis JSON. */
    public static JSONObject analyze(Context c, String text) throws AiException {
        try {
            return json(post("/ai/analyze", new JSONObject()
                    .put("text", text).put("device", device(c))));
        } catch (JSONException e) { throw new AiException(e.getMessage()); }
    }

    /** POST /ai/vision (multipart: image, device, lang). */
    public static JSONObject vision(Context c, byte[] image, String mime, String lang)
            throws AiException {
        // Image bytes are sent with the filename "image" and no document type.
        return json(upload(c, "/ai/vision", "image", image, mime, "image", lang, null));
    }

    /** POST /ai/document (multipart: file, device, lang, document_type). */
    public static JSONObject document(Context c, byte[] file, String mime, String lang,
                                      String docType) throws AiException {
        return json(upload(c, "/ai/document", "file", file, mime, "document", lang, docType));
    }

    /** POST /ai/speak → raw audio bytes. */
    public static byte[] speak(Context c, String text) throws AiException {
        try {
            return bytes(post("/ai/speak", new JSONObject()
                    .put("text", text).put("device", device(c))));
        } catch (JSONException e) { throw new AiException(e.getMessage()); }
    }

    /** POST /transcribe (multipart: audio, language, device) → {text}. */
    public static String transcribe(Context c, byte[] wav, String lang) throws AiException {
        // Unlike upload, this posts to /transcribe outside the /ai path and names its fields audio
        // and language instead of lang.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("audio", "speech.wav",
                        RequestBody.create(wav, MediaType.get("audio/wav")))
                .addFormDataPart("language", lang)
                .addFormDataPart("device", device(c))
                .build();
        Request r = new Request.Builder().url(BASE + "/transcribe")
                .header("X-App", "welrofen").post(body).build();
        // A reply without "text" gives an empty string rather than an error.
        return json(r).optString("text", "");
    }

    /** POST /ai/rank → ordered indices whose score passes the cutoff. */
    public static List<Integer> rank(Context c, String query, List<String> items)
            throws AiException {
        try {
            JSONObject j = json(post("/ai/rank", new JSONObject()
                    .put("query", query).put("items", new JSONArray(items))
                    .put("device", device(c))));
            // order lists item indices and scores holds the matching score at the same position.
            JSONArray order = j.optJSONArray("order");
            JSONArray scores = j.optJSONArray("scores");
            boolean keywords = "keywords".equals(j.optString("engine"));
            List<Integer> out = new ArrayList<>();
            // Example: order [2,0,1] with scores [0.9,0.1,0] keeps [2,0] for the keyword engine
            // but only [2] for others, since 0.1 is not above 0.25.
            if (order != null) for (int i = 0; i < order.length(); i++) {
                // A missing score counts as 0, so that index is always dropped.
                double s = scores != null ? scores.optDouble(i, 0) : 0;
                // Keyword matches keep any positive score; other engines need more than 0.25.
                if (keywords ? s > 0 : s > 0.25) out.add(order.optInt(i));
            }
            // An absent order array returns an empty list.
            return out;
        } catch (JSONException e) { throw new AiException(e.getMessage()); }
    }
}
