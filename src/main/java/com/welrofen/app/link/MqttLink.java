/*
 * Connects to an MQTT broker with the Paho client, subscribes to every topic and reports each
 * message to the listener as source "mqtt" with its topic and UTF-8 payload. Commands get their
 * topic from the supplied TopicMap and are published as plain text at QoS 0 without retain. A
 * successful connect must come before any command, because pub throws when the client is missing
 * or not connected. Calling connect again first tears down the previous client.
 */
package com.welrofen.app.link;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Generic MQTT link that can subscribe to # and publish commands using a TopicMap.
 * Use for local Tasmota/ESPHome and/or CAdio bridge.
 */
public class MqttLink implements DeviceLink {
    private final String brokerUri;   // e.g., tcp://192.168.1.50:1883
    private final String username;
    private final String password;
    private final TopicMap topics;
    private MqttClient client;
    private Listener listener;

    /**
     * Supplies only topics; the payloads are fixed by this class as ON/OFF, a number from 0 to
     * 100, or "r,g,b", so an implementation must pick topics that accept those forms.
     */
    public interface TopicMap {
        String cmdSwitch(String targetId, boolean on);
        String cmdBrightness(String targetId, int percent);
        String cmdRgb(String targetId, int r, int g, int b);
    }

    public MqttLink(String brokerUri, String username, String password, TopicMap topics){
        this.brokerUri = brokerUri;
        this.username = username;
        this.password = password;
        this.topics = topics;
    }

    @Override
    public void connect(Listener l) throws MqttException {
        this.listener = l;
        disconnect(); // releases the client of an earlier connect
        // A random UUID suffix gives each new client its own id, so a later connect or another
        // instance does not reuse an id on the broker.
        String clientId = "WelroFen-" + UUID.randomUUID();
        // Session state is kept in memory only, which matches the clean session and QoS 0 used
        // here: nothing needs to outlive the process.
        client = new MqttClient(brokerUri, clientId, new MemoryPersistence());
        MqttConnectOptions opts = new MqttConnectOptions();
        // Paho reconnects on its own after a lost connection; connectComplete below restores the
        // subscription when it does.
        opts.setAutomaticReconnect(true);
        opts.setCleanSession(true);
        opts.setKeepAliveInterval(30);
        if (username != null && !username.isEmpty()) opts.setUserName(username);
        if (password != null && !password.isEmpty()) opts.setPassword(password.toCharArray());

        client.setCallback(new MqttCallbackExtended() {
            // An automatic reconnect starts a clean session, so "#" is subscribed again.
            @Override public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) try { client.subscribe("#", 0); } catch (Exception ignored) {}
            }
            // Lost connections reach the listener even though automatic reconnect may restore
            // them, and a later reconnect does not call onConnected again.
            @Override public void connectionLost(Throwable cause) { if (listener != null) listener.onDisconnected(cause); }
            @Override public void messageArrived(String topic, MqttMessage message) {
                if (listener != null) {
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    listener.onEvent("mqtt", topic, payload);
                }
            }
            @Override public void deliveryComplete(IMqttDeliveryToken token) {}
        });

        // A failed connect or subscribe closes the client and is thrown; onConnected fires only
        // once both have succeeded.
        try {
            client.connect(opts);
            // Subscribing to "#" delivers every topic on the broker, so the listener sees all
            // device traffic, not only replies to this link's commands.
            client.subscribe("#", 0);
        } catch (MqttException e) {
            disconnect();
            throw e;
        }
        if (listener != null) listener.onConnected();
    }

    @Override
    public void disconnect(){
        // Disconnect and close are guarded separately, so a failed disconnect still closes the
        // client, and both are skipped when no client exists yet.
        try { if (client != null && client.isConnected()) client.disconnect(); } catch (Exception ignored) {}
        try { if (client != null) client.close(); } catch (Exception ignored) {}
    }

    private void pub(String topic, String payload) throws MqttException {
        if (client == null || !client.isConnected()) throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    @Override
    public void setSwitch(String targetId, boolean on) throws MqttException {
        String topic = topics.cmdSwitch(targetId, on);
        pub(topic, on ? "ON" : "OFF");
    }

    @Override
    public void setBrightness(String targetId, int percent) throws MqttException {
        // Clamped before the topic is built, so the TopicMap and the payload see the same value:
        // 120 is passed to cmdBrightness and published as "100".
        int v = Math.max(0, Math.min(100, percent));
        String topic = topics.cmdBrightness(targetId, v);
        pub(topic, String.valueOf(v));
    }

    @Override
    public void setRgb(String targetId, int r, int g, int b) throws MqttException {
        int rr = clamp255(r), gg = clamp255(g), bb = clamp255(b);
        String topic = topics.cmdRgb(targetId, rr, gg, bb);
        // E.g. (10, 300, -4) is published as "10,255,0".
        pub(topic, rr + "," + gg + "," + bb);
    }

    private int clamp255(int x){ return Math.max(0, Math.min(255, x)); }
}
