/*
 * Shared helpers for the link tests: an in-memory Moquette broker that logs publishes, a wait that
 * drives the main looper, and a recursive view search.
 */
package com.welrofen.app.link;

import android.view.View;
import android.view.ViewGroup;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Test helpers: an embedded MQTT broker on a free loopback port, waiting, and view lookup. */
public final class Loopback {
    /** Starts a broker; every publish lands in got as "topic payload". */
    public static Server broker(List<String> got) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        // Port 0 has the broker bind any free port; callers read it back with getPort.
        p.setProperty("port", "0");
        p.setProperty("persistence_enabled", "false");
        // Anonymous clients are allowed, since the links under test may connect with no
        // credentials.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("telemetry_enabled", "false");
        Server s = new Server();
        s.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override public String getID() { return "test"; }
            @Override public void onSessionLoopError(Throwable t) {}
            // Runs for each publish the broker accepts; the payload is decoded as UTF-8 before the
            // default handling.
            @Override public void onPublish(InterceptPublishMessage m) {
                got.add(m.getTopicName() + " " + m.getPayload().toString(StandardCharsets.UTF_8));
                super.onPublish(m);
            }
        }));
        return s;
    }

    /** Runs the main looper until c holds (10 s at most). */
    public static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. The condition is checked first, so one already
        // true returns at once, and a final false fails the test.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Searches depth-first, parent before children, so results follow view tree order.
     * LinkSettingsTest relies on that order to tell the alias name field from its target.
     */
    public static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
