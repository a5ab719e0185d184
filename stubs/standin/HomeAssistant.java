// Stand-in for a Home Assistant server's WebSocket API at /api/websocket, the part that
// HomeAssistantLink speaks: auth_required on connect, auth answered by auth_ok or auth_invalid,
// subscribe_events answered by a result, call_service answered by a result and a state_changed
// event carrying the state the call set. Java-WebSocket does the framing. Listens on 127.0.0.1.
// Run: java standin.HomeAssistant 8123 TOKEN
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class HomeAssistant extends WebSocketServer {
    /** Every message received, as sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Entity id -> {entity_id, state, attributes}. */
    private final Map<String, JsonObject> states = new ConcurrentHashMap<>();
    private final String token;
    private final Map<WebSocket, Boolean> authed = new ConcurrentHashMap<>();
    private final Map<WebSocket, Integer> subscriptions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private static final Gson GSON = new Gson();

    public HomeAssistant(int port, String token) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.token = token;
        setReuseAddr(true);
    }

    /** Starts and waits until the port is bound. */
    @Override public void start() {
        super.start();
        try { started.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public int port() { return getPort(); }

    @Override public void stop() {
        try { super.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
        // Real Home Assistant answers other paths with HTTP 404, whereas here the WebSocket opens
        // and is then closed.
        if (!"/api/websocket".equals(hs.getResourceDescriptor())) { conn.close(CloseFrame.POLICY_VALIDATION, "Not found"); return; }
        conn.send("{\"type\":\"auth_required\",\"ha_version\":\"standin\"}");
    }

    @Override public void onMessage(WebSocket conn, String text) {
        received.add(text);
        JsonObject m = GSON.fromJson(text, JsonObject.class);
        String type = m.has("type") ? m.get("type").getAsString() : "";
        if (!authed.containsKey(conn)) {
            if (type.equals("auth") && m.has("access_token") && token.equals(m.get("access_token").getAsString())) {
                authed.put(conn, true);
                conn.send("{\"type\":\"auth_ok\",\"ha_version\":\"standin\"}");
            } else {
                conn.send("{\"type\":\"auth_invalid\",\"message\":\"Invalid access token or password\"}");
                conn.close();
            }
            return;
        }
        // Ids are not checked here: a missing id becomes 0 and repeats are accepted, whereas real
        // Home Assistant rejects ids that do not increase.
        int id = m.has("id") ? m.get("id").getAsInt() : 0;
        if (type.equals("subscribe_events")) {
            // Only one subscription is kept per connection: a second subscribe_events replaces the
            // id and event_type is ignored, whereas real Home Assistant keeps each subscription
            // and filters by event type.
            subscriptions.put(conn, id);
            conn.send(result(id, null));
        } else if (type.equals("call_service")) {
            JsonObject data = m.has("service_data") ? m.getAsJsonObject("service_data") : new JsonObject();
            String domain = m.has("domain") ? m.get("domain").getAsString() : "";
            String service = m.has("service") ? m.get("service").getAsString() : "";
            if (!data.has("entity_id")) { conn.send(result(id, "entity_id is required")); return; }
            if (!service.matches("turn_on|turn_off|toggle")) {
                conn.send(result(id, "Service " + domain + "." + service + " not found."));
                return;
            }
            String entity = data.get("entity_id").getAsString();
            // An unknown entity is created by its first call, which real Home Assistant does not
            // do, and states here lack last_changed, last_updated and context.
            JsonObject old = states.get(entity), now = old == null ? new JsonObject() : old.deepCopy();
            if (old == null) { now.addProperty("entity_id", entity); now.add("attributes", new JsonObject()); }
            boolean on = service.equals("toggle") ? old == null || !"on".equals(old.get("state").getAsString())
                    : service.equals("turn_on");
            now.addProperty("state", on ? "on" : "off");
            JsonObject attrs = now.getAsJsonObject("attributes");
            if (data.has("brightness_pct"))
                attrs.addProperty("brightness", Math.round(data.get("brightness_pct").getAsInt() * 255 / 100.0));
            if (data.has("rgb_color")) attrs.add("rgb_color", data.get("rgb_color"));
            states.put(entity, now);
            conn.send(result(id, null));
            JsonObject ev = new JsonObject(), body = new JsonObject(), d = new JsonObject();
            d.addProperty("entity_id", entity);
            d.add("old_state", old);
            d.add("new_state", now);
            body.addProperty("event_type", "state_changed");
            body.add("data", d);
            ev.addProperty("type", "event");
            ev.add("event", body);
            for (Map.Entry<WebSocket, Integer> s : subscriptions.entrySet()) {
                ev.addProperty("id", s.getValue());
                if (s.getKey().isOpen()) s.getKey().send(GSON.toJson(ev));
            }
        } else {
            conn.send(result(id, "Unknown command: " + type));
        }
    }

    /** A result message: success when error is null. */
    private static String result(int id, String error) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("type", "result");
        r.addProperty("success", error == null);
        if (error != null) {
            JsonObject e = new JsonObject();
            e.addProperty("code", "invalid_format");
            e.addProperty("message", error);
            r.add("error", e);
        }
        return GSON.toJson(r);
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        authed.remove(conn);
        subscriptions.remove(conn);
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }

    public static void main(String[] args) {
        HomeAssistant s = new HomeAssistant(args.length > 0 ? Integer.parseInt(args[0]) : 8123,
                args.length > 1 ? args[1] : "standin-token");
        s.start();
        System.out.println("Home Assistant stand-in on ws://127.0.0.1:" + s.port() + "/api/websocket");
    }
}
