/*
 * Checks HomeAssistantLink's WebSocket handshake against a local HomeAssistant server, recording
 * both what the server received and what the listener saw.
 */
package com.welrofen.app.link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HomeAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeAssistantLinkTest {

    /** The token goes out on auth_required; auth_invalid never reports a connection, auth_ok
     *  does, then subscribes (id 1); a service call (id 2) comes back as a state_changed event. */
    @Test
    public void handshakeConnectsOnlyOnAuthOk() throws Exception {
        // Port 0 lets the server take a free port, which is read back through port() to build the
        // URL.
        HomeAssistant ha = new HomeAssistant(0, "tok");
        ha.start();
        List<String> seen = new CopyOnWriteArrayList<>();
        DeviceLink.Listener l = new DeviceLink.Listener() {
            @Override public void onConnected() { seen.add("connected"); }
            @Override public void onDisconnected(Throwable t) { }
            @Override public void onEvent(String source, String event, String payload) {
                seen.add(source + " " + event + " " + payload);
            }
        };
        String url = "ws://127.0.0.1:" + ha.port() + "/api/websocket";
        try {
            new HomeAssistantLink(url, "wrong").connect(l);
            // Waiting for the wrong token's auth to arrive fixes the order of messages in received
            // before the good link connects.
            Loopback.await(() -> ha.received.size() == 1);
            HomeAssistantLink ok = new HomeAssistantLink(url, "tok");
            ok.connect(l);
            // Three messages: both auths, then the good link's subscription with id 1.
            Loopback.await(() -> ha.received.size() == 3);
            ok.setSwitch("switch.fan", true);
            // Two entries are expected: connected, from the good link only, then the state_changed
            // event caused by the switch call.
            Loopback.await(() -> seen.size() == 2);
            assertEquals("[{\"type\":\"auth\",\"access_token\":\"wrong\"}, {\"type\":\"auth\",\"access_token\":\"tok\"}, "
                    + "{\"id\":1,\"type\":\"subscribe_events\",\"event_type\":\"state_changed\"}, "
                    + "{\"id\":2,\"type\":\"call_service\",\"domain\":\"switch\",\"service\":\"turn_on\","
                    + "\"service_data\":{\"entity_id\":\"switch.fan\"}}]", ha.received.toString());
            assertEquals("connected", seen.get(0));
            // The event payload must report the switch as on.
            assertTrue(seen.get(1).startsWith("ha state_changed {") && seen.get(1).contains("\"state\":\"on\""));
        } finally {
            ha.stop();
        }
    }
}
