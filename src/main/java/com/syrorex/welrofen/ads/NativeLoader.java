/*
 * Returns the inflated view before any ad has arrived. The loader callback later fills the
 * headline and binds the ad, and a failed load leaves the view unfilled.
 */
package com.syrorex.welrofen.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrorex.welrofen.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

/** Inflates the native ad layout, starts loading an ad into it and returns the root view. */
public final class NativeLoader {
    private NativeLoader() {}

    /**
     * The layout is inflated with no parent, so the caller must attach the returned root, and
     * layout parameters on the XML root element are not applied.
     */
    public static View inflateAndLoad(Activity a) {
        // layout file should include media + headline IDs matching below
        View root = LayoutInflater.from(a).inflate(R.layout.view_native_ad, null);

        NativeAdView adView = root.findViewById(R.id.native_ad_view);
        MediaView mediaView = root.findViewById(R.id.ad_media);
        TextView headline = root.findViewById(R.id.ad_headline);

        // Media and headline views are registered before the load starts, so the ad binds to them
        // when it arrives.
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headline);

        String unitId = AdsIds.nativeUnit(a);

        new AdLoader.Builder(a, unitId)
                .forNativeAd(nativeAd -> {
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                    // The headline text is set first, then setNativeAd attaches the ad to the
                    // view.
                    adView.setNativeAd(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build()
                .loadAd(new AdRequest.Builder().build());

        return root;
    }
}
