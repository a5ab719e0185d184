/*
 * Opens a map search for "map …" or "navigate …" requests, or for a plain "lat, lon" pair.
 */
package com.syrorex.welrofen.agent.tools;

import android.content.Context;

import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;
import com.syrorex.welrofen.maps.MapRouter;

public class MapSearchTool implements AgentTool {
    @Override
    public boolean canHandle(String input) {
        String t = input.toLowerCase();
        // Coordinates such as "51.5, -0.12" are matched and passed to MapRouter unchanged.
        return t.startsWith("map ") || t.startsWith("navigate ") || input.matches("^-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?$");
    }

    @Override
    public AgentResponse execute(Context ctx, String input) {
        String q = input;
        // "map London" becomes "London"; the two strips run in turn, so "map navigate X" becomes
        // "X".
        if (q.toLowerCase().startsWith("map ")) q = q.substring(4).trim();
        if (q.toLowerCase().startsWith("navigate ")) q = q.substring(9).trim();
        if (q.isEmpty()) return new AgentResponse("Where do you want to go?", false);
        MapRouter.openSearch(ctx, q);
        return new AgentResponse("Opening maps for: " + q, true);
    }
}
