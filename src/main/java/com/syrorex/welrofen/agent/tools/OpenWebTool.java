package com.syrorex.welrofen.agent.tools;

import android.content.Context;
import android.content.Intent;

import com.syrorex.welrofen.ExternalLinks;
import com.syrorex.welrofen.WebViewActivity;
import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;

/**
 * Opens http and https links, using the in-app WebViewActivity for the app's own site and
 * ExternalLinks for anything else.
 */
public class OpenWebTool implements AgentTool {
    @Override
    public boolean canHandle(String input) {
        // Unlike the other tools, this match is case-sensitive.
        return input.startsWith("http://") || input.startsWith("https://");
    }

    @Override
    public AgentResponse execute(Context ctx, String input) {
        if (ExternalLinks.isOwnSite(input)) {
            Intent it = new Intent(ctx, WebViewActivity.class);
            it.putExtra("url", input);
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity, and Android
            // requires the flag to start an activity from a non-Activity context.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } else {
            ExternalLinks.open(ctx, input);
        }
        return new AgentResponse("Opening web page…", true);
    }
}
