/* Stand-in for Google Mobile Ads (not served by Maven Central): no ad ever loads. */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    /**
     * This builder has no setters, unlike the real one.
     */
    public static class Builder {
        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
