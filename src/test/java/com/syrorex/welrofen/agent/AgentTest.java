/*
 * Drives the agent engine built by Agents.create() against a real activity and checks what each
 * command causes: messages on a local MQTT broker, frames on a local HomeAssistant socket, started
 * activity intents, or reply text. The device links live in LinkRegistry.get(). So the grammar
 * test must apply settings and wait for connections before sending device commands. The edge-case
 * test instead replaces every link with a recording proxy. Tools are tried in registration order,
 * and the first whose canHandle accepts the input runs.
 */
package com.syrorex.welrofen.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorex.welrofen.AppContentRegistry;
import com.syrorex.welrofen.DialerActivity;
import com.syrorex.welrofen.R;
import com.syrorex.welrofen.agent.tools.OpenWebTool;
import com.syrorex.welrofen.assistant.Agents;
import com.syrorex.welrofen.search.SearchActivity;
import com.welrofen.app.link.DeviceLink;
import com.welrofen.app.link.LinkRegistry;
import com.welrofen.app.link.Loopback;
import com.welrofen.app.settings.SettingsActivity;

import io.moquette.broker.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AiServer;
import standin.HomeAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    /** Each grammar form through the app's engine does its action. */
    @Test
    public void grammarListDoesEachAction() throws Exception {
        // Copy-on-write list, because the broker adds published messages from its own threads
        // while the test thread polls the list with containsAll.
        List<String> got = new CopyOnWriteArrayList<>();
        Server broker = Loopback.broker(got);
        // Port 0 is passed and the actual port is read back through ha.port(). "tok" must match
        // the ha_token preference written below.
        HomeAssistant ha = new HomeAssistant(0, "tok");
        ha.start();
        try {
            Activity a = Robolectric.setupActivity(AgentActivity.class);
            String mqtt = "tcp://127.0.0.1:" + broker.getPort();
            // commit() writes synchronously, so the preferences exist when "u apply" reads them.
            // Bridge and local both point at the same broker, which is why two connected clients
            // are awaited.
            a.getSharedPreferences("link_prefs", Context.MODE_PRIVATE).edit().putString("ha_token", "tok")
                    .putString("ha_ws_url", "ws://127.0.0.1:" + ha.port() + "/api/websocket")
                    .putBoolean("enable_bridge", true).putString("bridge_uri", mqtt)
                    .putBoolean("enable_local", true).putString("local_uri", mqtt).commit();
            AgentEngine e = Agents.create();
            assertEquals("Applied Universal settings.", e.process(a, "u apply").reply);
            // Device commands sent before both MQTT clients connect and the socket subscribes
            // would have no open link to go through, so this wait comes first.
            Loopback.await(() -> broker.listConnectedClients().size() == 2
                    && ha.received.toString().contains("subscribe_events"));
            for (String c : new String[]{"u lamp on", "bridge lamp 40", "local lamp rgb 1 2 300", "ha light.desk on"})
                assertTrue(c, e.process(a, c).toolExecuted);
            // Entries have the form topic, space, payload. The rgb command clamps its third value:
            // 300 arrives as 255 in "Color 1,2,255".
            Loopback.await(() -> got.containsAll(Arrays.asList("cmnd/lamp/POWER ON",
                    "cadio/devices/lamp/brightness/set 40", "cmnd/lamp/Color 1,2,255"))
                    && ha.received.toString().contains("\"service\":\"turn_on\",\"service_data\":{\"entity_id\":\"light.desk\"}"));

            // Each getNextStartedActivity call pops the oldest recorded intent, so every process
            // call below is checked before the next one runs.
            ShadowActivity s = shadowOf(a);
            e.process(a, "https://example.com/x");
            assertEquals("https://example.com/x", s.getNextStartedActivity().getDataString());
            e.process(a, "navigate Paris");
            assertTrue(s.getNextStartedActivity().getDataString().endsWith("q=Paris"));
            e.process(a, "play nasa");
            // "play" opens the first AppContentRegistry match for the query, so the expected URL
            // comes from the same search rather than being written out.
            assertEquals(AppContentRegistry.search(null, null, "nasa").get(0).url, s.getNextStartedActivity().getDataString());
            e.process(a, "settings");
            assertEquals(SettingsActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
            e.process(a, "search cats");
            Intent it = s.getNextStartedActivity();
            assertEquals(SearchActivity.class.getName() + " cats", it.getComponent().getClassName() + " " + it.getStringExtra("query"));
            e.process(a, "open dialer");
            assertEquals(DialerActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Cleanup order: the universal link is disconnected before the broker and server it
            // talks to are stopped.
            LinkRegistry.get().universal.disconnect();
            ha.stop();
            broker.stopServer();
        }
    }

    /** A message gets a reply line from the AI server; long-pressing it opens the report. */
    @Test
    public void chatReplyLineAndLongPressReport() throws Exception {
        AiServer ai = new AiServer(4010);
        ai.start();
        try {
            AgentActivity a = Robolectric.setupActivity(AgentActivity.class);
            ((EditText) a.findViewById(R.id.chat_input)).setText("hello world");
            a.findViewById(R.id.chat_send).performClick();
            ListView list = a.findViewById(R.id.chat_list);
            // Waits across threads because the AI reply arrives asynchronously. The reply is
            // expected in the third row, position 2.
            Loopback.await(() -> list.getCount() == 3);
            String reply = (String) list.getItemAtPosition(2);
            assertTrue(reply, reply.startsWith("\u2728 You asked about hello, world"));
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
            TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // substring(2) drops the sparkle character and the space after it, so the report
            // dialog shows the reply without that prefix.
            assertEquals(reply.substring(2), msg.getText().toString());
        } finally {
            ai.stop();
        }
    }

    /** Tools are tried in order, the first that matches wins ("u settings" is SettingsTool's, not
     *  IoTControlTool's); a tool that throws becomes an error reply; blank text runs nothing. */
    @Test
    public void toolOrderAndErrors() {
        Activity a = Robolectric.setupActivity(AgentActivity.class);
        // "u settings" would also fit the IoT grammar. The settings activity starting proves the
        // settings tool is registered ahead of the IoT tool.
        assertTrue(Agents.create().process(a, "u settings").toolExecuted);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AgentTool boom = new AgentTool() {
            @Override public boolean canHandle(String input) { return true; }
            @Override public AgentResponse execute(Context c, String input) { throw new IllegalStateException("boom " + input); }
        };
        // register returns the engine, so tools chain in priority order. boom accepts everything
        // and sits before OpenWebTool, so it always wins.
        AgentEngine e = new AgentEngine().register(boom).register(new OpenWebTool());
        AgentResponse r = e.process(a, "  https://example.com ");
        // The input reaches execute trimmed, and the thrown message becomes the reply after
        // "Error: ".
        assertEquals("Error: boom https://example.com", r.reply);
        // An error reply reports no tool executed. Whitespace-only input runs nothing, even though
        // boom's canHandle returns true.
        assertFalse(r.toolExecuted || e.process(a, " ").toolExecuted);
    }

    /** IoTControlTool: prefix and action ignore case, digits dim, rgb takes three numbers, short,
     *  malformed or unknown commands send nothing and report no success. */
    @Test
    public void iotGrammarEdgeCases() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implementing DeviceLink records each call as the method name plus its
        // argument array. It returns null, so nothing goes over the network.
        DeviceLink rec = (DeviceLink) Proxy.newProxyInstance(DeviceLink.class.getClassLoader(),
                new Class<?>[]{DeviceLink.class}, (p, m, args) -> {
                    calls.add(m.getName() + Arrays.toString(args));
                    return null;
                });
        LinkRegistry r = LinkRegistry.get();
        // All four link fields of the registry point at the recorder, so every prefix routes into
        // calls.
        r.universal = r.haLink = r.mqttBridge = r.mqttLocal = rec;
        AgentEngine e = Agents.create();
        Context c = RuntimeEnvironment.getApplication();
        // Prefix and action are both upper case here and still match, yielding setSwitch with
        // false.
        assertTrue(e.process(c, "HA light.k OFF").toolExecuted);
        e.process(c, "u lamp 150");
        e.process(c, "local lamp rgb 1 2 3");
        // A prefix and device with no action send nothing. The reply is the not-configured text
        // even though every link is set.
        assertEquals("Local MQTT not configured.", e.process(c, "local lamp").reply);
        assertEquals("Home Assistant not configured.", e.process(c, "ha light.k").reply);
        assertTrue(e.process(c, "bridge lamp rgb 1 x 3").reply.startsWith("IoT error: "));
        for (String unknown : new String[]{"u lamp blink", "ha light.k rgb 1 2", "bridge lamp dim", "local lamp rgb 1 2"})
            assertFalse(unknown, e.process(c, unknown).toolExecuted);
        // Only the three well-formed commands reached the links. The error, short and unknown
        // commands added nothing.
        assertEquals("[setSwitch[light.k, false], setBrightness[lamp, 150], setRgb[lamp, 1, 2, 3]]", calls.toString());
    }
}
