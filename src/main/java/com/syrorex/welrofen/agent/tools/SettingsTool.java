package com.syrorex.welrofen.agent.tools;

import android.content.Context;
import android.content.Intent;

import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;
import com.welrofen.app.link.LinkBootstrap;
import com.welrofen.app.settings.SettingsActivity;

/**
 * Handles a few exact settings phrases by opening SettingsActivity, or by reloading the device
 * links for "u apply".
 */
public class SettingsTool implements AgentTool {

    @Override
    public boolean canHandle(String input) {
        String t = input.toLowerCase();
        // The match is on the whole input and ignores case. "u settings" and "u apply" also start
        // with "u ", so IoTControlTool accepts them as well, and registration order decides which
        // tool runs.
        return t.equals("settings")
                || t.equals("open settings")
                || t.equals("universal settings")
                || t.equals("u settings")
                || t.equals("u apply");
    }

    @Override
    public AgentResponse execute(Context ctx, String input) {
        // Quick apply via agent
        if (input.toLowerCase().equals("u apply")) {
            // Rebuilds the device links from the "link_prefs" preferences without opening any
            // screen.
            LinkBootstrap.reloadFromPrefs(ctx, ctx.getSharedPreferences("link_prefs", Context.MODE_PRIVATE));
            return new AgentResponse("Applied Universal settings.", true);
        }

        try {
            Intent it = new Intent(ctx, SettingsActivity.class);
            ctx.startActivity(it);
            return new AgentResponse("Opening settings…", true);
        } catch (Throwable t) {
            return new AgentResponse("Cannot open settings: " + t.getMessage(), false);
        }
    }
}
