/*
 * Builds the AgentEngine with seven tools and defines the two navigation tools kept here, plus the
 * per-install video chat room name. SearchTool and OpenPageTool each claim input by a
 * case-insensitive prefix in canHandle. In execute they strip that prefix and start an activity or
 * open a link in a new task, answering with an empty reply. videoChatRoom stores its random id in
 * preferences on first use, so later calls and the "open video chat" command reach the same room.
 */
package com.syrorex.welrofen.assistant;

import android.content.Context;
import android.content.Intent;

import com.syrorex.welrofen.DialerActivity;
import com.syrorex.welrofen.ExternalLinks;
import com.syrorex.welrofen.MapActivity;
import com.syrorex.welrofen.agent.AgentEngine;
import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;
import com.syrorex.welrofen.agent.tools.IoTControlTool;
import com.syrorex.welrofen.agent.tools.MapSearchTool;
import com.syrorex.welrofen.agent.tools.MediaPlayTool;
import com.syrorex.welrofen.agent.tools.OpenWebTool;
import com.syrorex.welrofen.agent.tools.SettingsTool;
import com.syrorex.welrofen.hologram.HologramControlActivity;
import com.syrorex.welrofen.search.SearchActivity;

import java.util.Locale;

/** Factory for the AgentEngine with the Android-side tools registered. */
public final class Agents {
    private Agents() {}

    /** This install's video chat room: "WelroFen-" and a random id kept in preferences, so that
     *  no one else can guess it. */
    public static String videoChatRoom(Context ctx) {
        android.content.SharedPreferences p = ctx.getSharedPreferences("video_chat", Context.MODE_PRIVATE);
        String id = p.getString("room", null);
        // On the first call a UUID with its dashes removed (32 hex characters) is stored with
        // apply and used at once; later calls read the stored value.
        if (id == null) p.edit().putString("room", id = java.util.UUID.randomUUID().toString().replace("-", "")).apply();
        return "WelroFen-" + id;
    }

    public static AgentEngine create() {
        // Each register call returns the engine, so the tools are chained in this order onto one
        // new instance per call.
        return new AgentEngine()
                .register(new OpenWebTool())
                .register(new MapSearchTool())
                .register(new MediaPlayTool())
                .register(new SettingsTool())
                .register(new IoTControlTool())
                .register(new SearchTool())
                .register(new OpenPageTool());
    }

    /** "search <terms>" → open the Search page with the terms pre-filled. */
    static final class SearchTool implements AgentTool {
        @Override public boolean canHandle(String input) {
            // Lower-casing with Locale.ROOT keeps the prefix test independent of the device
            // language, so "Search news" matches too.
            return input.toLowerCase(Locale.ROOT).startsWith("search ");
        }
        @Override public AgentResponse execute(Context ctx, String input) {
            // 7 is the length of "search "; the rest keeps its original case, e.g. "Search  Red
            // Shoes" gives the query "Red Shoes".
            String q = input.substring(7).trim();
            Intent it = new Intent(ctx, SearchActivity.class).putExtra("query", q);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires NEW_TASK.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return new AgentResponse("", true);
        }
    }

    /** "open <page>" navigates to the matching Maria.TV screen. */
    static final class OpenPageTool implements AgentTool {
        @Override public boolean canHandle(String input) {
            return input.toLowerCase(Locale.ROOT).startsWith("open ");
        }
        @Override public AgentResponse execute(Context ctx, String input) {
            // 5 is the length of "open "; the name is trimmed and lower-cased, so "Open AI Studio"
            // selects "ai studio".
            String page = input.substring(5).trim().toLowerCase(Locale.ROOT);
            Class<?> target;
            switch (page) {
                case "video chat":
                    // Video chat opens this install's Jitsi Meet room.
                    ExternalLinks.open(ctx, "https://meet.jit.si/" + videoChatRoom(ctx));
                    return new AgentResponse("", true);
                case "cinema link":
                    target = com.syrorex.welrofen.cinema.CinemaLinkActivity.class; break;
                // Camera and health monitor open the same screen, as do ai studio and ai below.
                case "camera": case "health monitor":
                    target = com.syrorex.welrofen.CameraHealthActivity.class; break;
                case "dialer": target = DialerActivity.class; break;
                case "dashboard":
                    target = com.syrorex.welrofen.dashboard.DashboardActivity.class; break;
                case "ai studio": case "ai": target = com.syrorex.welrofen.ai.AiStudioActivity.class; break;
                case "hologram": target = HologramControlActivity.class; break;
                case "map": target = MapActivity.class; break;
                case "subscription":
                    target = com.syrorex.welrofen.monetization.UpgradeActivity.class; break;
                case "help": target = com.syrorex.welrofen.help.HelpActivity.class; break;
                case "home": target = com.syrorex.welrofen.MainActivity.class; break;
                // An unknown page name returns a false response and starts nothing.
                default: return new AgentResponse("", false);
            }
            Intent it = new Intent(ctx, target);
            // NEW_TASK is set for the same reason as in SearchTool.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return new AgentResponse("", true);
        }
    }
}
