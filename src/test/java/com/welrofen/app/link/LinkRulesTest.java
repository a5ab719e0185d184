/*
 * Tests UniversalLink's routing of device ids to registered providers, and MqttLink's publishing
 * over a real embedded Moquette broker. Routing is checked with Rec providers that only record
 * calls: an explicit provider prefix wins, then an alias, then the default order. The MQTT tests
 * start a broker on a free loopback port, connect links through it, and read back what they
 * publish as listener events, including after the broker restarts.
 */
package com.welrofen.app.link;

import static org.junit.Assert.*;

import com.welrofen.app.link.topics.CadioBridgeTopics;
import com.welrofen.app.link.topics.TasmotaTopics;

import io.moquette.broker.Server;
import io.moquette.broker.config.FluentConfig;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LinkRulesTest {

    /** Records what UniversalLink hands each provider. */
    static class Rec implements DeviceLink {
        final List<String> calls = new ArrayList<>();
        public void connect(Listener l) {}
        public void disconnect() {}
        public void setSwitch(String id, boolean on) { calls.add(id + "=" + on); }
        public void setBrightness(String id, int p) { calls.add(id + "%" + p); }
        public void setRgb(String id, int r, int g, int b) { calls.add(id + "#" + r); }
    }

    @Test
    public void universalLinkResolvesSchemeThenAliasThenOrder() throws Exception {
        Rec ha = new Rec(), local = new Rec();
        UniversalLink u = new UniversalLink().register("HA", ha).register("local", local)
                .addAlias("Desk", "HA", "light.desk_1");
        // A prefix before the colon picks the provider and is stripped, so HA gets light.x.
        u.setSwitch("HA:light.x", true);
        // desk matches the alias Desk despite the case difference and becomes HA's light.desk_1.
        u.setBrightness("desk", 40);
        // lamp has no prefix or alias. Before any default order is set, it went to local, not to
        // HA, the first registered.
        u.setRgb("lamp", 1, 2, 3);
        assertEquals(List.of("light.x=true", "light.desk_1%40"), ha.calls);
        assertEquals(List.of("lamp#1"), local.calls);
        // bridge is not registered, so lamp now falls through to HA.
        u.setDefaultOrder("bridge", "HA");
        u.setSwitch("lamp", false);
        assertEquals("lamp=false", ha.calls.get(2));

        // An unregistered prefix throws IllegalStateException naming it.
        try { u.setSwitch("zz:lamp", true); fail(); }
        catch (IllegalStateException e) { assertEquals("Provider not registered: zz", e.getMessage()); }
        // With an empty default order, an id with neither prefix nor alias throws
        // IllegalArgumentException, and so does a null id.
        u.setDefaultOrder();
        try { u.setBrightness("lamp", 1); fail(); } catch (IllegalArgumentException expected) {}
        try { u.setRgb(null, 1, 1, 1); fail(); } catch (IllegalArgumentException expected) {}
        u.setSwitch("desk", true); // aliases still resolve with no default order
        assertEquals("light.desk_1=true", ha.calls.get(3));
    }

    @Test
    public void mqttLinksPublishClampedValuesOnTheirTopics() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port for the broker.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Server broker = new Server();
        broker.startServer(new FluentConfig().host("127.0.0.1").port(port)
                .disablePersistence().disableTelemetry().build());
        String uri = "tcp://127.0.0.1:" + port;
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The local link passes null credentials and the bridge passes empty strings; both connect
        // to this broker.
        UniversalLink u = new UniversalLink()
                .register("local", new MqttLink(uri, null, null, new TasmotaTopics()))
                .register("bridge", new MqttLink(uri, "", "", new CadioBridgeTopics()));
        try {
            u.connect(new DeviceLink.Listener() {
                public void onConnected() {}
                public void onDisconnected(Throwable t) {}
                public void onEvent(String src, String ev, String p) { events.add(src + " " + ev + " " + p); }
            });
            // Unprefixed lamp goes to local here. Expected: brightness 150 clamps to 100, -5
            // clamps to 0, and colour 300,-5,128 becomes 255,0,128, each on its provider's topic,
            // with the source read as provider:mqtt.
            u.setSwitch("lamp", true);
            u.setBrightness("lamp", 150);
            u.setBrightness("lamp", -5);
            u.setRgb("bridge:lamp", 300, -5, 128);
            Set<String> want = new HashSet<>(List.of(
                    "local:mqtt cmnd/lamp/POWER ON",
                    "local:mqtt cmnd/lamp/Dimmer 100",
                    "local:mqtt cmnd/lamp/Dimmer 0",
                    "bridge:mqtt cadio/devices/lamp/rgb/set 255,0,128"));
            // Publishes from two clients may arrive in any order, so expected events are removed
            // from a set for at most 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (!want.isEmpty() && System.currentTimeMillis() < end) {
                String e = events.poll(200, TimeUnit.MILLISECONDS);
                if (e != null) want.remove(e);
            }
            assertEquals(Set.of(), want);
        } finally {
            u.disconnect();
            broker.stopServer();
        }
        // After disconnect, a switch call throws Paho's MqttException with the
        // client-not-connected reason.
        try { u.setSwitch("lamp", true); fail(); }
        catch (MqttException e) { assertEquals(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED, e.getReasonCode()); }
    }

    /** After the broker drops and comes back, the automatic reconnect subscribes again. */
    @Test
    public void mqttLinkReceivesEventsAgainAfterReconnect() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Server broker = new Server();
        broker.startServer(new FluentConfig().host("127.0.0.1").port(port).disablePersistence().disableTelemetry().build());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        MqttLink link = new MqttLink("tcp://127.0.0.1:" + port, null, null, new TasmotaTopics());
        try {
            link.connect(new DeviceLink.Listener() {
                public void onConnected() {}
                public void onDisconnected(Throwable t) { events.add("lost"); }
                public void onEvent(String src, String ev, String p) { events.add(ev + " " + p); }
            });
            // Stopping the broker must report the loss to the listener within 10 s.
            broker.stopServer();
            assertEquals("lost", events.poll(10, TimeUnit.SECONDS));
            // A new Server on the same port lets the link's automatic reconnect find it. Assigning
            // it to broker lets finally stop it.
            broker = new Server();
            broker.startServer(new FluentConfig().host("127.0.0.1").port(port).disablePersistence().disableTelemetry().build());
            String got = null;
            for (int i = 0; i < 20 && got == null; i++) {
                // Until the link reconnects, setSwitch throws and is retried, for up to 20 rounds
                // of 500 ms. The event only comes back once the topic is subscribed again.
                try { link.setSwitch("lamp", true); } catch (MqttException notYetReconnected) {}
                got = events.poll(500, TimeUnit.MILLISECONDS);
            }
            assertEquals("cmnd/lamp/POWER ON", got);
        } finally {
            link.disconnect();
            broker.stopServer();
        }
    }
}
