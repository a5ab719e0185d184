/* Stand-in for Google Mobile Ads' banner view (not served by Maven Central): a plain FrameLayout;
 * no ad ever loads, loadAd reports a LoadAdError to the listener, posted on the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    /**
     * Unlike the real banner, it never fetches or shows an ad; it only posts the failure.
     */
    public void loadAd(AdRequest request) {
        AdListener cb = listener;
        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onAdFailedToLoad(new LoadAdError()));
    }
}
