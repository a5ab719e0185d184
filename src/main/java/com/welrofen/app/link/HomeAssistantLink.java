/*
 * Drives a home-automation server's WebSocket API with OkHttp and Gson. connect opens the socket,
 * and the message callback answers the auth challenge with the stored token. After auth succeeds
 * it subscribes to state_changed events and forwards each event's raw JSON to the listener.
 * Commands become call_service messages sent on the same socket, each numbered from one shared
 * counter. Commands issued before connect has set the socket are dropped without error.
 */
package com.welrofen.app.link;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class HomeAssistantLink implements DeviceLink {
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket socket;
    private final String wsUrl; // ws://host:8123/api/websocket
    private final String longLivedToken;
    private Listener listener;
    /**
     * Starts at 1 and is shared by the subscription and every service call, so getAndIncrement
     * hands out 1, 2, 3 and no two requests from this instance reuse an id.
     */
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Gson gson = new Gson();

    public HomeAssistantLink(String wsUrl, String longLivedToken){
        this.wsUrl = wsUrl;
        this.longLivedToken = longLivedToken;
    }

    @Override
    public void connect(Listener l){
        this.listener = l;
        Request req = new Request.Builder().url(wsUrl).build();
        // The socket is assigned at once, but the handshake runs later on OkHttp's thread, so
        // onConnected fires only after auth_ok arrives, not when this method returns.
        socket = client.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {}

            @Override public void onMessage(WebSocket webSocket, String text) {
                try {
                    JsonObject msg = gson.fromJson(text, JsonObject.class);
                    // A message without a type becomes the empty string and matches none of the
                    // branches below.
                    String type = msg.has("type") ? msg.get("type").getAsString() : "";
                    if ("auth_required".equals(type)) {
                        JsonObject auth = new JsonObject();
                        auth.addProperty("type", "auth");
                        auth.addProperty("access_token", longLivedToken);
                        webSocket.send(gson.toJson(auth));
                    } else if ("auth_ok".equals(type)) {
                        // onConnected is reported before the subscription is sent, so the listener
                        // hears of the connection before any event can arrive.
                        if (listener != null) listener.onConnected();
                        JsonObject sub = new JsonObject();
                        sub.addProperty("id", ids.getAndIncrement());
                        sub.addProperty("type", "subscribe_events");
                        sub.addProperty("event_type", "state_changed");
                        webSocket.send(gson.toJson(sub));
                    } else if ("event".equals(type)) {
                        // The whole message text is passed as the payload; parsing the event is
                        // left to the listener.
                        if (listener != null) listener.onEvent("ha", "state_changed", text);
                    }
                } catch (Throwable ignored) {}
            }

            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (listener != null) listener.onDisconnected(t);
            }

            // An orderly close reports onDisconnected with null, while onFailure passes the cause,
            // letting the listener tell the two apart.
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                if (listener != null) listener.onDisconnected(null);
            }
        });
    }

    @Override
    public void disconnect(){
        // Code 1000 is the WebSocket protocol's normal-closure status.
        if (socket != null) socket.close(1000, "bye");
    }

    private void callService(String domain, String service, JsonObject data){
        JsonObject call = new JsonObject();
        call.addProperty("id", ids.getAndIncrement());
        call.addProperty("type", "call_service");
        call.addProperty("domain", domain);
        call.addProperty("service", service);
        call.add("service_data", data);
        if (socket != null) socket.send(gson.toJson(call));
    }

    @Override
    public void setSwitch(String targetId, boolean on){
        // An id without a dot yields the whole id as the domain, since split then returns a single
        // element.
        String domain = targetId.split("\\.")[0]; // "light.desk" → "light"
        JsonObject data = new JsonObject();
        data.addProperty("entity_id", targetId);
        callService(domain, on ? "turn_on" : "turn_off", data);
    }

    @Override
    public void setBrightness(String targetId, int percent){
        JsonObject data = new JsonObject();
        data.addProperty("entity_id", targetId);
        // Clamped to 0..100, so 150 is sent as 100 and -5 as 0.
        data.addProperty("brightness_pct", Math.max(0, Math.min(100, percent)));
        // The light domain is fixed here regardless of the id's prefix, unlike setSwitch, which
        // takes the domain from the id.
        callService("light", "turn_on", data);
    }

    @Override
    public void setRgb(String targetId, int r, int g, int b){
        JsonObject data = new JsonObject();
        data.addProperty("entity_id", targetId);
        int[] rgb = new int[]{clamp(r), clamp(g), clamp(b)};
        // Sends the clamped values as a JSON array, e.g. (300, 20, -1) becomes [255,20,0].
        data.add("rgb_color", new Gson().toJsonTree(rgb));
        callService("light", "turn_on", data);
    }

    private int clamp(int v){
        return Math.max(0, Math.min(255, v));
    }
}
