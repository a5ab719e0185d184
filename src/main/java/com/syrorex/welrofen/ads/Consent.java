/*
 * Wraps User Messaging Platform consent calls and catches any Throwable, so a failure reads as no
 * consent, no privacy options required, or no action.
 */
package com.syrorex.welrofen.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class Consent {
    private Consent() {}

    public static boolean canRequestAds(Context ctx) {
        try { return UserMessagingPlatform.getConsentInformation(ctx).canRequestAds(); }
        catch (Throwable t) { return false; }
    }

    public static void gather(Activity a, Runnable ready) {
        try {
            ConsentInformation ci = UserMessagingPlatform.getConsentInformation(a);
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

            // The update callback shows a form only if one is required, and ready runs after the
            // form closes or after an update error, provided ads may be requested.
            ci.requestConsentInfoUpdate(a, params, () ->
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(a, loadAndShowError -> {
                        if (ci.canRequestAds()) ready.run();
                    }), formError -> { if (ci.canRequestAds()) ready.run(); });

            // The stored status is also checked at once, so ready can run here and again from a
            // callback. If consent is not yet known, only the callbacks can run it.
            if (ci.canRequestAds()) ready.run();
        } catch (Throwable t) {
            // NonFatal: environments không có GMS/Ads vẫn chạy được
        }
    }

    public static boolean privacyOptionsRequired(Context ctx) {
        try {
            return UserMessagingPlatform.getConsentInformation(ctx)
                    .getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        } catch (Throwable t) { return false; }
    }

    public static void showPrivacyOptions(Activity a) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(a, formError -> {});
        } catch (Throwable ignored) {}
    }
}
