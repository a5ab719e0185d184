/*
 * Routes device commands to one of several DeviceLink providers keyed by lowercase scheme, and
 * merges their callbacks into a single listener. A target resolves in three steps: an explicit
 * "scheme:id" prefix first, then a registered alias, then the first scheme in the priority list
 * that has a registered provider. The resolved id goes to that provider unchanged. register,
 * setDefaultOrder and addAlias fill the tables that connect and the command methods read. connect
 * tags each provider's events with its scheme.
 */
package com.welrofen.app.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UniversalLink
 * - Routes commands (setSwitch/setBrightness/setRgb) to the right provider.
 * - Merges events from all connected providers into the single listener.
 * - Supports instance aliases to avoid name collisions across providers.
 */
public class UniversalLink implements DeviceLink {

    // Known scheme keys (lowercase)
    public static final String SCHEME_HA = "ha";             // Home Assistant
    public static final String SCHEME_BRIDGE = "bridge";     // MQTT bridge topic (e.g., CAdio bridge)
    public static final String SCHEME_LOCAL = "local";       // Local MQTT (e.g., Tasmota on LAN)

    /**
     * Keyed by lowercase scheme; registering the same scheme again replaces the earlier provider.
     */
    private final Map<String, DeviceLink> providers = new ConcurrentHashMap<>();
    /**
     * Defaults to local, bridge, ha until setDefaultOrder replaces the whole list.
     */
    private final List<String> priority = new ArrayList<>(Arrays.asList(SCHEME_LOCAL, SCHEME_BRIDGE, SCHEME_HA));
    /**
     * Alias names are stored lowercase so lookups ignore case; the scheme is lowercased too, but
     * the id keeps its case.
     */
    private final Map<String, Target> aliases = new ConcurrentHashMap<>();
    private Listener listener;

    public UniversalLink register(String scheme, DeviceLink link) {
        if (scheme != null && link != null) providers.put(scheme.toLowerCase(Locale.ROOT), link);
        return this;
    }

    /** Set the default provider order used when target has no scheme (e.g., "light.desk"). */
    public UniversalLink setDefaultOrder(String... order) {
        // Clearing first means a null or empty order leaves no default, so targets without a
        // scheme or alias then fail to resolve.
        priority.clear();
        // Null entries are skipped, and entries are lowercased but not trimmed, so " ha" would not
        // match a provider registered as "ha".
        if (order != null) for (String s : order) if (s != null) priority.add(s.toLowerCase(Locale.ROOT));
        return this;
    }

    /** Create an alias for a preferred instance (e.g., addAlias("desklight", "local", "light.desk_1")). */
    public UniversalLink addAlias(String name, String scheme, String id){
        if (name != null && scheme != null && id != null)
            aliases.put(name.toLowerCase(Locale.ROOT), new Target(scheme.toLowerCase(Locale.ROOT), id));
        return this;
    }

    @Override
    public void connect(Listener l) {
        this.listener = l;
        // Providers are connected one after another on the caller's thread. One that throws is
        // reported through onDisconnected, and the loop goes on with the rest.
        for (Map.Entry<String, DeviceLink> e : providers.entrySet()) {
            DeviceLink link = e.getValue();
            try {
                link.connect(new Listener() {
                    // With several providers the outer listener gets one onConnected per provider
                    // that connects, not one combined call.
                    @Override public void onConnected() { if (listener != null) listener.onConnected(); }
                    @Override public void onDisconnected(Throwable t) { if (listener != null) listener.onDisconnected(t); }
                    @Override public void onEvent(String source, String eventName, String payload) {
                        // The source becomes the scheme plus the provider's source, e.g. a bridge
                        // message arrives as "bridge:mqtt".
                        if (listener != null) listener.onEvent(e.getKey()+":"+source, eventName, payload);
                    }
                });
            } catch (Exception ex) {
                if (listener != null) listener.onDisconnected(ex);
            }
        }
    }

    @Override public void disconnect(){
        try {
            for (DeviceLink link : providers.values()) if (link != null) link.disconnect();
        } catch (Throwable ignored){}
    }

    // ==== Routing helpers ====

    private DeviceLink pick(String scheme) {
        // Lowercased again so a scheme from any caller matches the lowercase keys.
        return providers.get(scheme.toLowerCase(Locale.ROOT));
    }

    private Target resolve(String targetOrAlias) {
        if (targetOrAlias == null || targetOrAlias.isEmpty()) return null;
        // Trimming comes after the emptiness check, so "   " passes it, becomes an empty id, and
        // is routed by the default order.
        String t = targetOrAlias.trim();
        // explicit "scheme:id"
        int colon = t.indexOf(':');
        // colon > 0 requires a non-empty scheme: "local:light.desk" gives scheme local and id
        // light.desk, while ":x" falls through to the alias lookup. Only the first colon splits,
        // so the id may itself contain colons, and an unregistered scheme is caught later by pick.
        if (colon > 0) {
            String s = t.substring(0, colon).toLowerCase(Locale.ROOT);
            String id = t.substring(colon+1);
            return new Target(s, id);
        }
        // alias
        Target a = aliases.get(t.toLowerCase(Locale.ROOT));
        if (a != null) return a;
        // default order: first provider that exists; pass raw id
        for (String s : priority) if (providers.containsKey(s)) return new Target(s, t);
        return null;
    }

    // ==== Device commands ====

    @Override
    public void setSwitch(String targetOrAlias, boolean on) throws Exception {
        Target t = resolve(targetOrAlias);
        // Null means the target was empty or no provider in the default order exists; a resolved
        // but unregistered scheme is caught by the next check instead.
        if (t == null) throw new IllegalArgumentException("No provider available for target: " + targetOrAlias);
        DeviceLink p = pick(t.scheme);
        if (p == null) throw new IllegalStateException("Provider not registered: " + t.scheme);
        p.setSwitch(t.id, on);
    }

    @Override
    public void setBrightness(String targetOrAlias, int percent) throws Exception {
        Target t = resolve(targetOrAlias);
        if (t == null) throw new IllegalArgumentException("No provider available for target: " + targetOrAlias);
        DeviceLink p = pick(t.scheme);
        if (p == null) throw new IllegalStateException("Provider not registered: " + t.scheme);
        p.setBrightness(t.id, percent);
    }

    @Override
    public void setRgb(String targetOrAlias, int r, int g, int b) throws Exception {
        Target t = resolve(targetOrAlias);
        if (t == null) throw new IllegalArgumentException("No provider available for target: " + targetOrAlias);
        DeviceLink p = pick(t.scheme);
        if (p == null) throw new IllegalStateException("Provider not registered: " + t.scheme);
        p.setRgb(t.id, r, g, b);
    }

    // ==== internals ====
    public static final class Target {
        public final String scheme; public final String id;
        public Target(String s, String i){ scheme=s; id=i; }
    }
}
