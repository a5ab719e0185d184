package com.welrofen.app.link;

public interface DeviceLink {

    interface Listener {
        void onConnected();
        /**
         * In the providers here, t is null after an orderly close and holds the cause after a
         * failure.
         */
        void onDisconnected(Throwable t);
        // Unified event: source (provider), event name (topic or msg type), and raw payload
        void onEvent(String source, String event, String payload);
    }

    void connect(Listener l) throws Exception;
    void disconnect();

    // Common commands
    void setSwitch(String targetId, boolean on) throws Exception;
    void setBrightness(String targetId, int percent) throws Exception; // 0..100
    void setRgb(String targetId, int r, int g, int b) throws Exception; // 0..255
}
