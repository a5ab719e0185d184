/*
 * Matches a command string, case-insensitively, against fixed phrases and returns true when one
 * was handled. Layout phrases send a local ACTION_TOGGLE_LAYOUT broadcast, and mic phrases only
 * show a toast. An "open " or "play " prefix hands the rest of the text to ChannelController as
 * both the title and the URL.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

public final class CommandRouter {
    private CommandRouter(){}
    public static boolean handle(Context ctx, String command) {
        if (command == null) return false;
        String c = command.trim(); if (c.isEmpty()) return false;
        String lower = c.toLowerCase(Locale.US);
        if (lower.contains("switch layout") || lower.contains("layout overlay") || lower.contains("layout split")) {
            // If the broadcast throws, the method does not return here and falls through to the
            // later checks.
            try { LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACTION_TOGGLE_LAYOUT")); Toast.makeText(ctx, "Switching layout", Toast.LENGTH_SHORT).show(); return true; } catch (Throwable ignored) {}
        }
        // "unmute mic" also contains "mute mic", so it is checked first
        if (lower.contains("unmute mic") || lower.contains("un-mute mic")) { Toast.makeText(ctx, "Mic unmuted (demo)", Toast.LENGTH_SHORT).show(); return true; }
        if (lower.contains("mute mic")) { Toast.makeText(ctx, "Mic muted (demo)", Toast.LENGTH_SHORT).show(); return true; }
        if (lower.startsWith("open ") || lower.startsWith("play ")) {
            // The target is cut from the original text, so its case is kept: "Open Example.com"
            // gives "Example.com".
            String target = c.substring(c.indexOf(' ') + 1).trim();
            if (!TextUtils.isEmpty(target)) {
                if (!target.startsWith("http")) target = "https://" + target;
                // If openChannel throws, a plain VIEW intent for the URL is tried instead.
                try { ChannelController.openChannel(ctx, target, target); } catch (Throwable t) { try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); } catch (Throwable ignore) {} }
                return true;
            }
        }
        return false;
    }
}
