/*
 * Keeps one loaded interstitial, rewarded and app-open ad in static fields and shows each at most
 * once. Preload methods fill a field from the load callback only when consent allows requests and
 * a unit id is given. Show methods copy the field, clear it and show the copy, so another preload
 * is needed before the next show. Interstitial and app-open shows are rate-limited by
 * elapsed-realtime cooldowns scaled by the monetization multiplier, and setSuppressAppOpen blocks
 * app-open shows. Play Services and SDK errors are caught so the app goes on without ads.
 */
package com.syrorex.welrofen.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.syrorex.welrofen.monetization.Analytics;
import com.syrorex.welrofen.monetization.Monetization;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Central ads helper:
 * - MobileAds.initialize chỉ khi canRequestAds() == true
 * - Không crash nếu thiếu Play Services/khởi tạo lỗi
 * - Chống hiện ad chồng bằng suppressAppOpen
 * - Có cooldown để tránh hiện quá dày
 */
public final class AdsManager {

    private AdsManager() {}

    private static final String TAG = "AdsManager";

    // Interstitial
    private static InterstitialAd interstitial;
    /**
     * Zero until the first dismissal, so the first check compares time since boot against the
     * cooldown.
     */
    private static final AtomicLong lastInterstitialAt = new AtomicLong(0L);
    /**
     * Multiplied by Monetization.getAdIntervalMultiplier at each check; a multiplier of 1.5 gives
     * 135000 ms.
     */
    private static final long INTERSTITIAL_BASE_MS   = 90_000L; // base cooldown

    // Rewarded
    private static RewardedAd rewarded;

    // App Open
    private static AppOpenAd appOpen;
    private static final AtomicLong lastAppOpenAt = new AtomicLong(0L);
    private static final long APPOPEN_BASE_MS = 120_000L;

    // Khi true thì không show app-open đè
    private static volatile boolean suppressAppOpen = false;
    /**
     * The field is volatile, so a value set on one thread is seen by the next maybeShowAppOpen
     * call on another.
     */
    public static void setSuppressAppOpen(boolean s) { suppressAppOpen = s; }

    // Đảm bảo chỉ init Ads 1 lần
    private static final AtomicBoolean inited = new AtomicBoolean(false);

    /** Init Ads chỉ khi consent OK. */
    public static void initIfValid(Activity a) {
        // Consent is checked before the flag, so a call made before consent leaves inited false
        // and a later call can still initialize.
        if (!Consent.canRequestAds(a)) return;
        if (inited.get()) return; // đã init

        try {
            // Kiểm tra Play Services
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a);
            if (code != ConnectionResult.SUCCESS) {
                Log.w(TAG, "Skipping MobileAds init: Play Services not available (code=" + code + ")");
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Play Services check failed, skipping ads init");
            return;
        }
        try {
            // Set before initialize, so later calls return early even if initialize throws.
            inited.set(true); // set true trước để tránh double init
            MobileAds.initialize(a, status -> Log.i(TAG, "MobileAds init"));
        } catch (Throwable ignored) {}
    }

    /**
     * Banner: chỉ load nếu có consent. Nếu lỗi, ẩn AdView luôn (không chiếm layout).
     */
    public static void loadBanner(AdView adView) {
        if (adView == null || !Consent.canRequestAds(adView.getContext())) return;
        try {
            // chặn khi không có GMS
            Context ctx = adView.getContext();
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) != ConnectionResult.SUCCESS) {
                adView.setVisibility(View.GONE);
                return;
            }
            // When the context is not an Activity, impressions are logged with an unknown user
            // state.
            Activity activity = (ctx instanceof Activity) ? (Activity) ctx : null; // tham chiếu cục bộ
            adView.setAdListener(new AdListener() {
                @Override public void onAdImpression() {
                    try {
                        if (activity != null) {
                            Analytics.log("ad_impression{" + Monetization.getUserState(activity) + "}", "type=banner");
                        } else {
                            Analytics.log("ad_impression{unknown}", "type=banner");
                        }
                    } catch (Throwable ignore) {}
                }
                @Override public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    adView.setVisibility(View.GONE); // ẩn nếu lỗi
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
            // Made visible as soon as the request starts; the listener hides it again if loading
            // fails.
            adView.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            try { adView.setVisibility(View.GONE); } catch (Throwable ignore) {}
        }
    }

    public static void preloadInterstitial(@NonNull Activity a, String unitId) {
        if (TextUtils.isEmpty(unitId) || !Consent.canRequestAds(a)) return;
        InterstitialAd.load(a, unitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    // A later load replaces any unshown ad, and a failed load drops the one held.
                    @Override public void onAdLoaded(@NonNull InterstitialAd ad) { interstitial = ad; }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError e) { interstitial = null; }
                });
    }

    /** Hiện interstitial nếu đủ cooldown; sau đó chạy next. */
    public static void showInterstitialOr(@NonNull Activity a, @NonNull Runnable next) {
        long now = SystemClock.elapsedRealtime();
        long scaledCooldown = (long)(INTERSTITIAL_BASE_MS * Monetization.getAdIntervalMultiplier(a));
        boolean cooldownOk = (now - lastInterstitialAt.get()) > scaledCooldown;

        // With no loaded ad, or before the cooldown has passed, next runs at once and nothing is
        // shown.
        if (interstitial == null || !cooldownOk) { next.run(); return; }

        InterstitialAd local = interstitial;
        // The field is cleared before showing, so a second call during the show finds no ad and
        // runs its own next.
        interstitial = null;
        local.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() {
                Analytics.log("ad_impression{" + Monetization.getUserState(a) + "}", "type=interstitial");
            }
            @Override public void onAdDismissedFullScreenContent() {
                // The cooldown starts only on dismissal; a failed show runs next without starting
                // it.
                lastInterstitialAt.set(SystemClock.elapsedRealtime());
                next.run();
            }
            @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) { next.run(); }
        });
        // If show throws, next still runs so the caller's flow continues.
        try { local.show(a); } catch (Throwable ignored) { next.run(); }
    }

    // ---------- Rewarded ----------
    public static void preloadRewarded(@NonNull Activity a, String unitId) {
        if (TextUtils.isEmpty(unitId) || !Consent.canRequestAds(a)) return;
        RewardedAd.load(a, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdLoaded(@NonNull RewardedAd ad) { rewarded = ad; }
            @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) { rewarded = null; }
        });
    }

    public interface RewardListener { void onReward(RewardItem item); void onUnavailable(); }
    public static void showRewarded(@NonNull Activity a, @NonNull RewardListener cb) {
        RewardedAd local = rewarded;
        // Cleared before the null check, so each call consumes the held ad whether or not it is
        // shown.
        rewarded = null;
        if (local == null) { cb.onUnavailable(); return; }
        // onReward is passed as the earned-reward listener, and a show that throws reports the ad
        // as unavailable.
        try { local.show(a, cb::onReward); } catch (Throwable t) { cb.onUnavailable(); }
    }

    // ---------- App Open ----------
    public static void preloadAppOpen(@NonNull Activity a, String unitId) {
        if (TextUtils.isEmpty(unitId) || !Consent.canRequestAds(a)) return;
        AppOpenAd.load(a, unitId, new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull AppOpenAd ad) { appOpen = ad; }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) { appOpen = null; }
                });
    }

    /** Không hiện khi đang bị chặn (suppressAppOpen) và có cooldown. */
    public static void maybeShowAppOpen(@NonNull Activity a) {
        if (suppressAppOpen) return; // đang bị chặn -> bỏ qua
        long now = SystemClock.elapsedRealtime();
        long scaledCooldown = (long)(APPOPEN_BASE_MS * Monetization.getAdIntervalMultiplier(a));
        // Uses >=, while the interstitial check uses a strict >. With a multiplier of 1, a show
        // needs 120000 ms since the last dismissal.
        boolean cooldownOk = (now - lastAppOpenAt.get()) >= scaledCooldown;

        // Unlike showInterstitialOr there is no continuation to run, so a skipped show just
        // returns.
        if (appOpen == null || !cooldownOk) return;

        AppOpenAd local = appOpen;
        appOpen = null;
        local.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() {
                Analytics.log("ad_impression{" + Monetization.getUserState(a) + "}", "type=app_open");
            }
            // Only dismissal starts the cooldown, and nothing here preloads the next app-open ad.
            @Override public void onAdDismissedFullScreenContent() { lastAppOpenAt.set(SystemClock.elapsedRealtime()); }
        });
        try { local.show(a); } catch (Throwable ignored) {}
    }
}
