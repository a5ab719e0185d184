/* Stand-in for Google Mobile Ads (not served by Maven Central): no ad ever loads; each load
 * reports a LoadAdError to its callback, posted on the main looper as the real SDK does. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) { this.listener = listener; }

    /**
     * Unlike the real loader, it never fetches an ad: it only posts onAdFailedToLoad, and a
     * native-ad listener never fires.
     */
    public void loadAd(AdRequest request) {
        AdListener cb = listener;
        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onAdFailedToLoad(new LoadAdError()));
    }

    public static class Builder {
        private AdListener listener;

        public Builder(Context context, String adUnitId) {}

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { return this; }

        public Builder withAdListener(AdListener l) { listener = l; return this; }

        public Builder withNativeAdOptions(NativeAdOptions o) { return this; }

        public AdLoader build() { return new AdLoader(listener); }
    }
}
