/*
 * Reads the app and ad unit IDs from string resources, with one static accessor per resource, all
 * going through safe.
 */
package com.syrorex.welrofen.ads;

import android.content.Context;

import androidx.annotation.StringRes;

import com.syrorex.welrofen.R;

/** Reads ad unit IDs from strings. */
public final class AdsIds {
    private AdsIds() {}
    /**
     * Returns the trimmed string, or an empty string if the lookup throws, so callers never get
     * null. The preload methods in AdsManager skip loading when the id is empty.
     */
    private static String safe(Context c, @StringRes int id) {
        try { String s = c.getString(id); return s == null ? "" : s.trim(); }
        catch (Exception e) { return ""; }
    }
    public static String appId(Context c)                 { return safe(c, R.string.admob_app_id); }
    public static String bannerPrimary(Context c)         { return safe(c, R.string.ad_unit_banner_primary); }
    public static String bannerSecondary(Context c)       { return safe(c, R.string.ad_unit_banner_secondary); }
    public static String interstitialPrimary(Context c)   { return safe(c, R.string.ad_unit_interstitial_primary); }
    public static String interstitialSecondary(Context c) { return safe(c, R.string.ad_unit_interstitial_secondary); }
    public static String rewarded(Context c)              { return safe(c, R.string.ad_unit_rewarded); }
    public static String appOpen(Context c)               { return safe(c, R.string.ad_unit_app_open); }
    public static String nativeUnit(Context c)            { return safe(c, R.string.admob_native_unit); }
}
