/*
 * Loads a small site icon for a page URL into an ImageView and caches decoded icons in memory by
 * lowercased host, so all pages of one site share an icon. loadInto runs on the main thread. It
 * shows a placeholder, tags the view with the URL, serves a cache hit at once, or else submits a
 * download to a three-thread pool. The worker tries candidate URLs in order, upscales small
 * results, caches them, and posts back to the main thread, where the view's tag decides whether
 * the icon still applies.
 */
package com.syrorex.welrofen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple website logo (approx favicon/icon) fetcher with memory cache.
 * Strategy:
 * 1. Try /favicon.ico directly.
 * 2. Fallback to Google favicon services, then DuckDuckGo.
 * 3. Store result in LRU memory cache (size-limited by bitmap bytes).
 * Call {@link #loadInto(ImageView, String)} from main thread; network work is done internally.
 */
public final class IconFetcher {

    private static final int TIMEOUT_MS = 10000;
    private static final int TARGET_MIN_PX = 64; // stretched if smaller than this
    /**
     * Created lazily inside the synchronized get(), so concurrent first calls share one instance.
     */
    private static IconFetcher INSTANCE;

    public static synchronized IconFetcher get() {
        if (INSTANCE == null) INSTANCE = new IconFetcher();
        return INSTANCE;
    }

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor;
    private final Handler main;

    private IconFetcher() {
        // Cache capacity is in KiB: a 256 MiB heap gives 262144 / 16 = 16384, capped to 4096,
        // while a 32 MiB heap gives 2048.
        int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        int cacheKiB = Math.min(maxMem / 16, 4096); // ~6% of heap, max 4 MiB
        cache = new LruCache<String, Bitmap>(cacheKiB) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Each entry weighs its pixel bytes in KiB, so a 64x64 ARGB_8888 icon costs
                // 64*64*4/1024 = 16; an icon under 1024 bytes counts as 0.
                return value.getByteCount() / 1024;
            }
        };
        executor = Executors.newFixedThreadPool(3);
        main = new Handler(Looper.getMainLooper());
    }

    /**
     * Load favicon for a URL into target ImageView (shows placeholder then swaps if success).
     */
    public void loadInto(ImageView target, String pageUrl) {
        target.setImageResource(R.drawable.ic_link_placeholder);
        // A recycled view that is rebound to another URL gets a new tag, so a late result for the
        // old URL is dropped by the check in the posted callback.
        target.setTag(pageUrl); // guard for recycling
        if (pageUrl == null || pageUrl.isEmpty()) return;
        String host = safeHost(pageUrl);
        if (host == null) return;
        String hostKey = host.toLowerCase();
        Bitmap cached = cache.get(hostKey);
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            return;
        }
        executor.submit(() -> {
            Bitmap b = downloadIcon(host, pageUrl);
            if (b != null) {
                Bitmap normalized = normalizeBitmap(b);
                // The downloaded bitmap is freed only when normalization produced a new one; when
                // it comes back unchanged, it is the bitmap being cached and must stay alive.
                if (normalized != b) {
                    b.recycle();
                }
                cache.put(hostKey, normalized);
                main.post(() -> {
                    if (Objects.equals(target.getTag(), pageUrl)) {
                        target.setImageBitmap(normalized);
                    }
                });
            }
        });
    }

    private static String safeHost(String pageUrl) {
        try {
            Uri u = Uri.parse(pageUrl);
            return u.getHost();
        } catch (Throwable ignore) { return null; }
    }

    private Bitmap downloadIcon(String host, String originalPageUrl) {
        // 1. direct /favicon.ico
        List<String> candidates = new ArrayList<>();
        // The direct favicon path is tried only when an origin can be built. The three service
        // URLs always follow it, and the first candidate that decodes wins.
        String origin = originOf(originalPageUrl);
        if (origin != null) {
            candidates.add(origin + "/favicon.ico");
        }
        // 2. Google favicon service (128 px)
        candidates.add("https://t2.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&size=128&url=" + host);
        // 3. Google s2 fallback
        candidates.add("https://www.google.com/s2/favicons?sz=128&domain_url=" + host);
        // 4. DuckDuckGo favicons proxy as last resort
        candidates.add("https://icons.duckduckgo.com/ip3/" + host + ".ico");
        for (String c : candidates) {
            Bitmap b = tryFetchBitmap(c);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Returns origin like "https://example.com" or with non-standard port ":8080" preserved.
     */
    private static String originOf(String pageUrl) {
        try {
            Uri u = Uri.parse(pageUrl);
            String scheme = u.getScheme() != null ? u.getScheme() : "https";
            String host = u.getHost();
            if (host == null) return null;
            int port = u.getPort();
            if (port > 0 && port != 80 && port != 443) {
                return scheme + "://" + host + ":" + port;
            }
            return scheme + "://" + host;
        } catch (Throwable t) { return null; }
    }

    private static Bitmap tryFetchBitmap(String urlStr) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) WelroFen");
            conn.connect();
            int code = conn.getResponseCode();
            // A non-2xx status counts as a miss so the next candidate is tried; an undecodable
            // body also yields null. The finally block closes the stream and disconnects on every
            // path.
            if (code < 200 || code >= 300) return null;
            in = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable ignore) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            if (conn != null) conn.disconnect();
        }
    }

    private static Bitmap normalizeBitmap(Bitmap src) {
        if (src.getConfig() != Bitmap.Config.ARGB_8888) {
            src = src.copy(Bitmap.Config.ARGB_8888, false);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int min = Math.min(w, h);
        // Icons are only ever upscaled. A 32x16 icon has min 16 and scale 64/16 = 4, giving
        // 128x64; a 100x80 icon has min 80, which equals targetMin, so it is returned as is.
        int targetMin = Math.max(TARGET_MIN_PX, min);
        if (min == targetMin) return src; // big enough
        float scale = (float) targetMin / min;
        int newW = Math.round(w * scale);
        int newH = Math.round(h * scale);
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }
}
