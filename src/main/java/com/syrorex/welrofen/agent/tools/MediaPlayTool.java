package com.syrorex.welrofen.agent.tools;

import android.content.Context;

import com.syrorex.welrofen.AppContentRegistry;
import com.syrorex.welrofen.ChannelController;
import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;

import java.util.List;

/**
 * Finds a channel by name for "play …" or "watch …" and opens the first match through
 * ChannelController.
 */
public class MediaPlayTool implements AgentTool {
    @Override
    public boolean canHandle(String input) {
        String t = input.toLowerCase();
        return t.startsWith("play ") || t.startsWith("watch ");
    }

    @Override
    public AgentResponse execute(Context ctx, String input) {
        String q = input;
        if (q.toLowerCase().startsWith("play ")) q = q.substring(5).trim();
        if (q.toLowerCase().startsWith("watch ")) q = q.substring(6).trim();
        if (q.isEmpty()) return new AgentResponse("What do you want to play?", false);

        // English live channels are searched first, so such a channel wins over any other match.
        List<AppContentRegistry.ContentLink> hits = AppContentRegistry.search("English", AppContentRegistry.Category.LIVE, q);
        // With no hit, the search is repeated with both filters null.
        if (hits == null || hits.isEmpty()) hits = AppContentRegistry.search(null, null, q);
        if (hits == null || hits.isEmpty()) {
            return new AgentResponse("No channel found for '" + q + "'", false);
        }
        // Only the first hit is used, for example "play BBC" opens whichever channel the search
        // lists first.
        AppContentRegistry.ContentLink c = hits.get(0);
        ChannelController.openChannel(ctx, c.title, c.url);
        return new AgentResponse("Playing " + c.title, true);
    }
}
