// Stand-in for the Google Mobile Ads SDK (not served by the registry): it never has an ad.
package com.google.android.gms.ads;

public class AdError {
}
