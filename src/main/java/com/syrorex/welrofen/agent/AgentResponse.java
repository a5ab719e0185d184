/*
 * Result of one agent request: the reply text, plus whether a tool acted.
 */
package com.syrorex.welrofen.agent;

public class AgentResponse {
    public final String reply;
    public final boolean toolExecuted;

    public AgentResponse(String reply, boolean toolExecuted) {
        this.reply = reply;
        this.toolExecuted = toolExecuted;
    }
}
