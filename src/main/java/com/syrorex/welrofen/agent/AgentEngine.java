package com.syrorex.welrofen.agent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Very small rule-based agent. It iterates through registered tools and lets
 * the first matching tool execute the request. Tools can be registered
 * dynamically via {@link #register}.
 */
public class AgentEngine {
    private final List<AgentTool> tools = new ArrayList<>();

    public AgentEngine register(AgentTool tool) {
        if (tool != null) tools.add(tool);
        return this;
    }

    /**
     * Null or blank text returns an empty, non-executed response. Tools are tried in registration
     * order, and the first whose canHandle is true wins.
     */
    public AgentResponse process(Context ctx, String text) {
        if (text == null) return new AgentResponse("", false);
        String t = text.trim();
        if (t.isEmpty()) return new AgentResponse("", false);

        for (AgentTool tool : tools) {
            try {
                if (tool.canHandle(t)) return tool.execute(ctx, t);
            } catch (Throwable th) {
                return new AgentResponse("Error: " + th.getMessage(), false);
            }
        }
        return new AgentResponse("I couldn't match a tool. Try: 'map London', 'https://…', 'play BBC', 'u lamp on'", false);
    }
}
