/*
 * AgentEngine runs execute on the first tool whose canHandle accepts.
 */
package com.syrorex.welrofen.agent;

import android.content.Context;

public interface AgentTool {
    boolean canHandle(String input);
    AgentResponse execute(Context ctx, String input);
}
