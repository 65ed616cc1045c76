// Stand-in for the Google Mobile Ads SDK (not served by the registry): it never has an ad.
package com.google.android.gms.ads;

/** Why no ad loaded; here always "no fill". */
public final class LoadAdError extends AdError {
}
