/*
 * Runs four startup steps when the application object is created: it builds the app-open ad
 * manager, installs the assistant overlay, refreshes billing, and reloads link settings from the
 * private "link_prefs" preferences. Each step has its own try block, so a throw in one skips only
 * that step and the rest still run.
 */
package com.syrorex.welrofen;

import android.app.Application;

import com.syrorex.welrofen.ads.AdsIds;
import com.syrorex.welrofen.ads.AppOpenManager;
import com.syrorex.welrofen.assistant.AssistantOverlay;
import com.syrorex.welrofen.monetization.BillingManager;
import com.welrofen.app.link.LinkBootstrap;

public class App extends Application {

    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // init app-open manager (safely)
        try {
            appOpenManager = new AppOpenManager(this, AdsIds.appOpen(this));
        } catch (Throwable ignored) {}

        // install assistant overlay safely
        try {
            AssistantOverlay.install(this);
        } catch (Throwable ignored) {}

        // refresh billing
        try {
            BillingManager.get(this).refresh();
        } catch (Throwable ignored) {}

        // bootstrap link settings (safe)
        try {
            LinkBootstrap.reloadFromPrefs(this, getSharedPreferences("link_prefs", MODE_PRIVATE));
        } catch (Throwable ignored) {}
    }
}
