/* Stand-in for Google UMP consent (not served by Maven Central): consent never allows ad requests. */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
