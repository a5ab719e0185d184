package com.syrorex.welrofen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Locale;

/**
 * Centralized helper for opening external URLs inside a Chrome Custom Tab with fallback.
 * Also tells whether a URL belongs to the app's own site.
 */
public final class ExternalLinks {
    private ExternalLinks() {}

    /** Returns true when url host is the app's own site or one of its subdomains */
    public static boolean isOwnSite(String url) {
        try {
            Uri u = Uri.parse(url);
            String h = u.getHost();
            if (h == null) return false;
            h = h.toLowerCase(Locale.ROOT);
            return h.equals("ownsite.example") || h.endsWith(".ownsite.example");
        } catch (Throwable ignore) { return false; }
    }

    /** Opens a URL in a Chrome Custom Tab if possible, else an external browser. */
    public static void open(Context ctx, String url) {
        // Null or blank URLs are ignored without feedback.
        if (url == null || url.trim().isEmpty()) return;
        Uri uri = Uri.parse(url.trim());
        try {
            CustomTabsIntent cct = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build();
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) {
                cct.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            cct.launchUrl(ctx, uri);
        } catch (Throwable t) {
            // Any Custom Tab failure falls back to a plain VIEW intent. Here only
            // ActivityNotFoundException is caught; other exceptions propagate.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                if (!(ctx instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ctx, R.string.no_browser, Toast.LENGTH_LONG).show();
            }
        }
    }
}
