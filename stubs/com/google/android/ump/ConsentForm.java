/* Stand-in for Google UMP consent (not served by Maven Central): consent never allows ad requests. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
