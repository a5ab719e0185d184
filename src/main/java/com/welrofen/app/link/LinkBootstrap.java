package com.welrofen.app.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.welrofen.app.link.topics.CadioBridgeTopics;
import com.welrofen.app.link.topics.EspHomeTopics;
import com.welrofen.app.link.topics.TasmotaTopics;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Builds and (auto)connects providers from SharedPreferences,
 * then installs a UniversalLink into LinkRegistry.
 */
public class LinkBootstrap {
    private static final String TAG = "LinkBootstrap";
    /**
     * A single thread runs connects one at a time, in the order the reloads were submitted.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * Opens a separate encrypted file named name + "_secure". If the keystore or crypto setup
     * throws, the plain fallback is returned.
     */
    public static SharedPreferences securePrefs(Context ctx, String name, SharedPreferences fallback) {
        try {
            String masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            return EncryptedSharedPreferences.create(
                    name + "_secure",
                    masterKey,
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Throwable t) {
            Log.w(TAG, "EncryptedSharedPreferences unavailable; falling back.", t);
            return fallback;
        }
    }

    /**
     * Reads plain, the "link_prefs" store that the settings screen writes. Expected prefs:
     *  - default_order: "local,bridge,ha"
     *  - enable_ha: true|false; ha_ws_url, ha_token
     *  - enable_bridge: true|false; bridge_uri, bridge_user, bridge_pass
     *  - enable_local: true|false; local_uri, local_user, local_pass, local_topic_map ("tasmota"|"esphome")
     *  - aliases_json (optional): JSON object as string: {"desklight":"local:light.desk_1", ...}
     */
    public static void reloadFromPrefs(Context ctx, SharedPreferences plain) {
        final SharedPreferences p = plain;

        // Home Assistant is on by default. Bridge and local are off until enabled.
        boolean enableHa = p.getBoolean("enable_ha", true);
        boolean enableBridge = p.getBoolean("enable_bridge", false);
        boolean enableLocal = p.getBoolean("enable_local", false);

        final UniversalLink link = new UniversalLink();
        DeviceLink ha = null, bridge = null, local = null;

        // HA
        if (enableHa) {
            String uri = p.getString("ha_ws_url", "ws://homeassistant.local:8123/api/websocket");
            String token = p.getString("ha_token", "");
            // An enabled Home Assistant entry without a token is not registered.
            if (token != null && !token.isEmpty())
                link.register(UniversalLink.SCHEME_HA, ha = new HomeAssistantLink(uri, token));
        }

        // MQTT bridge
        if (enableBridge) {
            String uri = p.getString("bridge_uri", "tcp://192.168.1.10:1883");
            String user = p.getString("bridge_user", null);
            String pass = p.getString("bridge_pass", null);
            // Null user or password makes MqttLink connect without credentials.
            link.register(UniversalLink.SCHEME_BRIDGE, bridge = new MqttLink(uri, user, pass, new CadioBridgeTopics()));
        }

        // Local MQTT
        if (enableLocal) {
            String uri = p.getString("local_uri", "tcp://192.168.1.10:1883");
            String user = p.getString("local_user", null);
            String pass = p.getString("local_pass", null);
            String mapSel = p.getString("local_topic_map", "tasmota");
            // Any value other than "esphome", in any case, selects Tasmota topics.
            MqttLink.TopicMap map = "esphome".equalsIgnoreCase(mapSel) ? new EspHomeTopics() : new TasmotaTopics();
            link.register(UniversalLink.SCHEME_LOCAL, local = new MqttLink(uri, user, pass, map));
        }

        // Default order
        String order = p.getString("default_order", "local,bridge,ha");
        if (order != null) {
            // Entries are trimmed here and lowercased by setDefaultOrder. Names with no registered
            // provider are skipped when resolving.
            String[] parts = order.split(",");
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
            link.setDefaultOrder(parts);
        }

        // Optional aliases
        try {
            // Malformed JSON stops alias loading, but aliases added before the failure stay. A
            // value like "local:light.desk_1" gives scheme "local" and id "light.desk_1". Values
            // without a colon, or starting with one, are skipped.
            String aliasesJson = p.getString("aliases_json", "{}");
            JSONObject jo = new JSONObject(aliasesJson);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String alias = it.next();
                String val = jo.getString(alias);
                int colon = val.indexOf(':');
                if (colon > 0) {
                    String scheme = val.substring(0, colon);
                    String id = val.substring(colon + 1);
                    link.addAlias(alias, scheme, id);
                }
            }
        } catch (Exception ignored) {}

        // Installed before connecting, so callers see the new link at once even while its
        // providers are still connecting. The link it replaces is disconnected first.
        final DeviceLink previous = LinkRegistry.get().universal;
        LinkRegistry.get().universal = link;
        LinkRegistry.get().haLink = ha; LinkRegistry.get().mqttBridge = bridge; LinkRegistry.get().mqttLocal = local;

        // Connect asynchronously.
        EXEC.execute(() -> {
            try {
                if (previous != null) previous.disconnect();
                // Connected with no listener, so provider events go nowhere. Each provider's
                // exception is caught inside UniversalLink.connect, so one failing provider does
                // not stop the others.
                link.connect(null);
            } catch (Throwable t) {
                Log.e(TAG, "connect failed", t);
            }
        });
    }
}
