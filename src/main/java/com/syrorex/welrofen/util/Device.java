/*
 * Reports whether the app runs on a television-style device: true when the UI mode type is
 * television or the leanback feature is present, and false if either check throws.
 */
package com.syrorex.welrofen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

// TV detection helper.
public final class Device {
    private Device() {}

    public static boolean isTv(Context ctx) {
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            if ((cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Throwable ignored) {}
        return false;
    }
}
