/* Stand-in for Google Mobile Ads' native ad view (not served by Maven Central): a plain FrameLayout
 * holding its asset views; no ad ever loads, so none is ever bound. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;

    public NativeAdView(Context context) { super(context); }

    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Ignores the view, and setNativeAd ignores the ad, whereas the real view binds both.
     */
    public void setMediaView(MediaView view) {}

    public void setHeadlineView(View view) { headlineView = view; }

    public View getHeadlineView() { return headlineView; }

    public void setNativeAd(NativeAd ad) {}
}
