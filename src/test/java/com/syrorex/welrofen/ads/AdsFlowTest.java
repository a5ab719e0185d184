/*
 * Runs the ad flow under Robolectric, where no ad request ever loads. MainActivity must still
 * gather consent, keep its banner, drop an old interstitial and open a row without waiting for an
 * ad. Native, rewarded and app-open ads must fall back without showing anything. Static AdsManager
 * fields are seeded by reflection with no-op ad objects, so the tests can see that a failed load
 * clears them.
 */
package com.syrorex.welrofen.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.syrorex.welrofen.MainActivity;
import com.syrorex.welrofen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void mainScreenGathersConsentAndOpensRowWithoutAnAd() {
        // An unshown interstitial from before: the preload reaches the ads stand-in, whose failure clears it.
        ReflectionHelpers.setStaticField(AdsManager.class, "interstitial", new InterstitialAd() {
            @Override public void setFullScreenContentCallback(FullScreenContentCallback cb) { }
            @Override public void show(Activity activity) { }
        });
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // consent update, failed loads, list refresh
        // The banner view in the layout is an AdView, and consent permits ad requests once the
        // looper has run.
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
        assertTrue(Consent.canRequestAds(a));
        assertNull(ReflectionHelpers.getStaticField(AdsManager.class, "interstitial"));
        // Drains every intent started during setup, so the next one taken belongs to the row
        // click.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ListView list = a.findViewById(R.id.list);
        // Clicking the first row starts an activity at once instead of waiting for an
        // interstitial.
        list.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    @Test public void nativeRewardedAndAppOpenFallBackWhenNoAdLoads() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = c.get();
        // Consent is gathered with an empty callback, and the looper is idled so it settles before
        // any ad is requested.
        Consent.gather(a, () -> { });
        ShadowLooper.idleMainLooper();
        // Only constructed; the instance is not kept.
        new AppOpenManager(app, "app-open-unit");
        // An unshown rewarded ad from before: the load reaches the ads stand-in, whose failure clears it.
        ReflectionHelpers.setStaticField(AdsManager.class, "rewarded", new RewardedAd() {
            @Override public void show(Activity activity, OnUserEarnedRewardListener l) { }
        });
        AdsManager.preloadRewarded(a, "rewarded-unit");
        View root = NativeLoader.inflateAndLoad(a);
        ShadowLooper.idleMainLooper();
        // No native ad loaded, so the headline stays empty.
        assertEquals("", ((TextView) root.findViewById(R.id.ad_headline)).getText().toString());
        boolean[] unavailable = {false};
        // With no rewarded ad loaded, showRewarded calls onUnavailable before it returns and never
        // calls onReward. The assertion right after the call depends on that.
        AdsManager.showRewarded(a, new AdsManager.RewardListener() {
            @Override public void onReward(RewardItem item) { fail(); }
            @Override public void onUnavailable() { unavailable[0] = true; }
        });
        assertTrue(unavailable[0]);
        // After a pause and a resume, maybeShowAppOpen starts no activity, because no app-open ad
        // has loaded.
        c.pause().resume();
        AdsManager.maybeShowAppOpen(a);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
