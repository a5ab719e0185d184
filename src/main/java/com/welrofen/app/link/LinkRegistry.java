package com.welrofen.app.link;

public class LinkRegistry {
    private static LinkRegistry instance;

    /**
     * Created on first call.
     */
    public static LinkRegistry get() { if (instance == null) instance = new LinkRegistry(); return instance; }

    // Registered providers
    public DeviceLink haLink;       // may be null if not configured
    public DeviceLink mqttBridge;   // may be null if not configured
    public DeviceLink mqttLocal;    // may be null if not configured

    // Unified router (auto-built)
    public DeviceLink universal;    // <- UniversalLink
}
