package com.syrorex.welrofen.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Registers itself for activity callbacks on creation and tries to show its own cached app-open ad
 * on every activity resume. The cache is separate from AdsManager's.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private final Application app;
    private AppOpenAd appOpenAd = null;
    private long loadTime = 0;
    private final String adUnitId;
    private Activity currentActivity; // Activity hiện tại

    // Cờ theo dõi việc đang hiển thị quảng cáo.
    private boolean isShowing = false;

    public AppOpenManager(Application app, String adUnitId) {
        this.app = app;
        this.adUnitId = adUnitId;
        app.registerActivityLifecycleCallbacks(this);
        loadAd();
    }

    private void loadAd() {
        // Nothing loads without a unit id or consent. An unexpired cached ad is not reloaded.
        if (adUnitId == null || adUnitId.isEmpty() || !Consent.canRequestAds(app)) return;
        if (isAdAvailable()) return;

        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(app, adUnitId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        // Wall-clock time, the same clock isAdAvailable compares against.
                        loadTime = (new Date()).getTime();
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        appOpenAd = null;
                    }
                });
    }

    private boolean isAdAvailable() {
        // 4 * 3_600_000 = 14,400,000 ms, which still fits in an int.
        return appOpenAd != null && (new Date().getTime() - loadTime) < (4 * 3_600_000); // hết hạn sau 4 giờ
    }

    public void showAdIfAvailable() {
        // Chỉ hiển thị nếu không có quảng cáo nào đang hiện, quảng cáo đã sẵn sàng và có Activity.
        if (!isShowing && isAdAvailable() && currentActivity != null) {
            // Set before show, so a resume during the ad cannot start a second one.
            isShowing = true; // Đánh dấu là đang hiển thị
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    isShowing = false; // Quảng cáo đã đóng, có thể hiển thị lần sau.
                    loadAd(); // Tải quảng cáo mới cho lần sau.
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // The failed ad is dropped, so loadAd fetches a new one.
                    appOpenAd = null;
                    isShowing = false; // Lỗi, đặt lại cờ.
                    loadAd(); // Thử tải lại.
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cờ isShowing đã được đặt là true ở trên.
                }
            });
            appOpenAd.show(currentActivity);
        }
    }

    // --- Lifecycle Callbacks ---

    @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }
    @Override public void onActivityDestroyed(@NonNull Activity activity) { }
    @Override public void onActivityPaused(@NonNull Activity activity) { }
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
    @Override public void onActivityStopped(@NonNull Activity activity) { }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Lưu lại Activity hiện tại mỗi khi nó bắt đầu.
        currentActivity = activity;
    }

    /**
     * Runs on every resume, including moves between this app's own activities.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        showAdIfAvailable(); // Sử dụng showAdIfAvailable
    }
}
