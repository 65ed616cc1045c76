// Stand-in for the Google Mobile Ads SDK (not served by the registry): it never has an ad.
package com.google.android.gms.ads;

/**
 * As in the SDK, every callback does nothing unless overridden.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
