/*
 * Filters a link list on a new background thread and delivers the result on the main looper. Only
 * non-null links whose url parses as http or https with a host are kept, and only the first link
 * per url.
 */
package com.syrorex.welrofen;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Drops links that are not http(s) URLs with a host, and repeated urls, off the main thread. */
public final class UrlFilter {
    private UrlFilter() {}

    public interface Callback { void onResult(List<AppContentRegistry.ContentLink> items); }

    /** The callback gets a new mutable list on the main thread; the first link of each url stays. */
    public static void filterValidDistinct(List<AppContentRegistry.ContentLink> links, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // The input list is read on the worker thread, so the caller must not change it until the
        // callback runs.
        new Thread(() -> {
            List<AppContentRegistry.ContentLink> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (AppContentRegistry.ContentLink l : links) {
                if (l != null && isWebUrl(l.url) && seen.add(l.url)) out.add(l);
            }
            main.post(() -> callback.onResult(out));
        }, "url-filter").start();
    }

    private static boolean isWebUrl(String url) {
        if (url == null) return false;
        try {
            URI u = new URI(url);
            String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            return (s.equals("http") || s.equals("https")) && u.getHost() != null && !u.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
