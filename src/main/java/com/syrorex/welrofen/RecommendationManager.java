package com.syrorex.welrofen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Very lightweight local ranker. Produces a score per URL using:
 *  - click count (frequency)
 *  - recency (time since last click)
 */
public final class RecommendationManager {

    /**
     * Clicks are kept in one private preferences file as per-URL count and last-click time, with
     * the URL appended as-is to the key prefix.
     */
    private static final String PREF = "rec_v1";
    private static final String KEY_COUNT_PREFIX = "c_";  // c_<url>
    private static final String KEY_TIME_PREFIX  = "t_";  // t_<url>

    private RecommendationManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Store a click event for the given URL. */
    public static void recordClick(Context ctx, String url) {
        SharedPreferences sp = prefs(ctx);
        String ckey = KEY_COUNT_PREFIX + url;
        String tkey = KEY_TIME_PREFIX  + url;
        // A first click for a URL starts from the default 0, so its count becomes 1.
        int count = sp.getInt(ckey, 0) + 1;
        long now = System.currentTimeMillis();
        sp.edit()
          .putInt(ckey, count)
          .putLong(tkey, now)
          .apply();
    }

    /**
     * Compute a score in [0..N) where higher is better.
     * Combines frequency and recency (exponential decay over ~3 days).
     */
    public static double getScore(Context ctx, String url) {
        SharedPreferences sp = prefs(ctx);
        String ckey = KEY_COUNT_PREFIX + url;
        String tkey = KEY_TIME_PREFIX  + url;
        int count = sp.getInt(ckey, 0);
        if (count == 0) return 0.0;

        long last = sp.getLong(tkey, 0L);
        // A clock that went back gives a negative difference, which is clamped to 1 ms so the
        // decay stays just under 1.
        long age = Math.max(1L, System.currentTimeMillis() - last);
        // decay time constant in ms
        final double TIME_CONSTANT_MS = 1000.0 * 60 * 60 * 24 * 3; // 3 days
        // This is exp(-age/3 days). For example, 4 clicks with the last one 3 days ago gives decay
        // ≈ 0.37 and score ≈ 4 × 0.81 ≈ 3.24. Scores always stay between 0.7×count and count.
        double decay = Math.exp(-age / TIME_CONSTANT_MS);
        // Count weighted by recency: 70% fixed, 30% decaying
        return count * (decay * 0.3 + 0.7);
    }
}
