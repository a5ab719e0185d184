/* Stand-in for Google Mobile Ads (not served by Maven Central): no ad ever loads. */
package com.google.android.gms.ads;

/** What every load reports: no ad. */
public class LoadAdError extends AdError {}
