/*
 * Drives LinkSettingsFragment as a user would: it types connection settings, adds two aliases,
 * presses Apply & Connect twice, and clicks each alias's power preference. It then checks on a
 * Loopback broker and a local HomeAssistant server that the commands arrived. The helpers type,
 * click and addAlias go through the preferences' change listeners, titles and dialogs rather than
 * writing stored values.
 */
package com.welrofen.app.link;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import com.welrofen.app.settings.LinkSettingsFragment;
import com.welrofen.app.settings.SettingsActivity;

import io.moquette.broker.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HomeAssistant;

@RunWith(RobolectricTestRunner.class)
public class LinkSettingsTest {

    /** Settings typed in SettingsActivity, aliases added, Apply & Connect (twice); each
     *  alias's power switch reaches the broker (local MQTT) or Home Assistant. */
    @Test
    public void typedSettingsApplyAndQuickSwitchesReachBrokerAndHomeAssistant() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Every publish the broker receives lands in got as topic and payload.
        Server broker = Loopback.broker(got);
        HomeAssistant ha = new HomeAssistant(0, "tok");
        ha.start();
        try {
            LinkSettingsFragment f = (LinkSettingsFragment) Robolectric.setupActivity(SettingsActivity.class)
                    .getSupportFragmentManager().getFragments().get(0);
            type(f, "ha_ws_url", "ws://127.0.0.1:" + ha.port() + "/api/websocket");
            type(f, "ha_token", "tok");
            type(f, "local_uri", "tcp://127.0.0.1:" + broker.getPort());
            f.findPreference("enable_local").performClick();
            addAlias(f, "lamp", "local:lamp");
            addAlias(f, "desk", "ha:light.desk");
            click(f, "Apply & Connect");
            // Both links are up once the broker holds one client and the HomeAssistant server has
            // seen the subscription.
            Loopback.await(() -> broker.listConnectedClients().size() == 1
                    && ha.received.toString().contains("subscribe_events"));
            // Applying again lets the previous link go: its client leaves the broker.
            DeviceLink previous = LinkRegistry.get().mqttLocal;
            click(f, "Apply & Connect");
            // Re-applying must build a new local link and let the old one go, leaving one client
            // on the broker and the old link unable to publish.
            Loopback.await(() -> LinkRegistry.get().mqttLocal != previous
                    && broker.listConnectedClients().size() == 1 && !published(previous));

            // Each alias gets an op:<name>:power preference. lamp must reach the broker as POWER
            // ON, and desk must become a light turn_on call.
            f.findPreference("op:lamp:power").performClick();
            f.findPreference("op:desk:power").performClick();
            Loopback.await(() -> got.contains("cmnd/lamp/POWER ON") && ha.received.toString()
                    .contains("\"domain\":\"light\",\"service\":\"turn_on\",\"service_data\":{\"entity_id\":\"light.desk\"}"));
        } finally {
            LinkRegistry.get().universal.disconnect();
            ha.stop();
            broker.stopServer();
        }
    }

    private static boolean published(DeviceLink link) {
        // While the old link is still connected, each probe really publishes lamp off. The later
        // check uses contains, so these extra messages do no harm.
        try { link.setSwitch("lamp", false); return true; } catch (Exception notConnected) { return false; }
    }

    private static void type(LinkSettingsFragment f, String key, String text) {
        EditTextPreference p = f.findPreference(key);
        // Sets the text only if the change listener accepts it, as the preference's own edit
        // would.
        if (p.callChangeListener(text)) p.setText(text);
    }

    private static void click(LinkSettingsFragment f, String title) {
        PreferenceScreen s = f.getPreferenceScreen();
        // Titles are CharSequence, so contentEquals is used. Every preference with that title is
        // clicked, then posted work runs.
        for (int i = 0; i < s.getPreferenceCount(); i++)
            if (title.contentEquals(s.getPreference(i).getTitle())) s.getPreference(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void addAlias(LinkSettingsFragment f, String name, String target) {
        click(f, "Add alias");
        Dialog d = ShadowDialog.getLatestDialog();
        // The first EditText in view order is the alias name and the second is its target.
        List<EditText> in = Loopback.views(d.getWindow().getDecorView(), EditText.class);
        in.get(0).setText(name);
        in.get(1).setText(target);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
