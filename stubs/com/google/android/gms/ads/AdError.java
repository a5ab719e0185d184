/* Stand-in for Google Mobile Ads (not served by Maven Central): no ad ever loads. */
package com.google.android.gms.ads;

/**
 * Has no code, message or domain here, unlike the real AdError.
 */
public class AdError {}
