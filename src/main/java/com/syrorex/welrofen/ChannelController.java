package com.syrorex.welrofen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens a channel using PiP if possible. For external site URLs we use ExternalLinks.open.
 */
public final class ChannelController {

    private ChannelController() {}

    /**
     * Order matters. A media URL, or a link outside the own site, that some app can view is handed
     * off first. Other links outside the own site go to ExternalLinks, and own-site links open
     * WebViewActivity with PiP.
     */
    public static void openChannel(Context ctx, String title, String url) {
        if (url == null || url.trim().isEmpty()) return;

        final String safeTitle = (title == null || title.trim().isEmpty()) ? "" : title.trim();
        final String safeUrl = url.trim();

        // If it directly maps to a media URL and matches known video/audio, try external player
        if (tryOpenInExternalPlayer(ctx, safeUrl)) return;

        // Default fallback: treat as web page link and open externally via ExternalLinks
        if (!ExternalLinks.isOwnSite(safeUrl)) {
            ExternalLinks.open(ctx, safeUrl);
            return;
        }

        // If it's within the app site (own domain), open WebViewActivity with PiP enabled
        Intent i = new Intent(ctx, WebViewActivity.class);
        i.putExtra("title", safeTitle);
        i.putExtra("url", safeUrl);
        i.putExtra("pip", true);
        // NEW_TASK is needed because ctx may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when an activity resolved and was started. False lets openChannel fall
     * through.
     */
    private static boolean tryOpenInExternalPlayer(Context ctx, String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            String lower = url.toLowerCase();
            String mime = null;
            // Stream manifests match anywhere in the URL. File extensions must end it or be
            // followed by a query.
            if (lower.contains(".m3u8")) mime = "application/vnd.apple.mpegurl";
            else if (lower.contains(".mpd")) mime = "application/dash+xml";
            else if (lower.endsWith(".mp4") || lower.contains(".mp4?")) mime = "video/mp4";
            else if (lower.endsWith(".mkv") || lower.contains(".mkv?")) mime = "video/x-matroska";
            else if (lower.endsWith(".webm") || lower.contains(".webm?")) mime = "video/webm";
            else if (lower.endsWith(".avi") || lower.contains(".avi?")) mime = "video/x-msvideo";
            else if (lower.endsWith(".ts") || lower.contains(".ts?")) mime = "video/mp2t";
            else if (lower.endsWith(".mp3") || lower.contains(".mp3?")) mime = "audio/mpeg";
            else if (lower.endsWith(".aac") || lower.contains(".aac?")) mime = "audio/aac";
            else if (lower.endsWith(".flac") || lower.contains(".flac?")) mime = "audio/flac";
            else if (lower.endsWith(".ogg") || lower.contains(".ogg?")) mime = "audio/ogg";
            else if (lower.endsWith(".m4a") || lower.contains(".m4a?")) mime = "audio/mp4";
            else if (lower.endsWith(".m3u") || lower.contains(".m3u?")) mime = "audio/x-mpegurl";
            else if (lower.endsWith(".pls") || lower.contains(".pls?")) mime = "audio/x-scpls";

            Intent i = new Intent(Intent.ACTION_VIEW);
            // Without a known type, any app that handles the bare URI can match, such as a browser
            // for an https link, so an own-site link without one is left to WebViewActivity.
            if (!TextUtils.isEmpty(mime)) i.setDataAndType(uri, mime);
            else if (ExternalLinks.isOwnSite(url)) return false;
            else i.setData(uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(i);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
