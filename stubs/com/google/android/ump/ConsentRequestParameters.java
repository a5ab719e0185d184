/* Stand-in for Google UMP consent (not served by Maven Central): consent is not required (see ConsentInformation). */
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * This builder has no setters, unlike the real one.
     */
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
