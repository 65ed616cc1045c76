/*
 * Passes the timer's ad-ready signal from the service to an AutoScrollable. It reacts only to
 * BROAD_AD_READY intents, such as those built by buildAdIntent, and hands the boolean stored under
 * AD_BOOLEAN to onAdReady.
 */
package chat.espana.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards the ready flag from the service's ad timer to onAdReady.
 */
public class AdReceiver extends BroadcastReceiver {

    public static final String BROAD_AD_READY = "broadcast.ad.ready";
    public static final String AD_BOOLEAN = "broadcast.ad.timer";

    private final AutoScrollable ads;

    public AdReceiver(AutoScrollable ads) {
        this.ads = ads;
    }

    public static Intent buildAdIntent(String action, boolean started) {
        Intent intent = new Intent(action);
        intent.putExtra(AD_BOOLEAN, started);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() == null) {
            return;
        }
        // Intents with no extras are dropped before the action is checked, so a ready signal must
        // carry at least one extra to reach onAdReady.
        if(intent.getExtras() == null) {
            return;
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if(action.equals(BROAD_AD_READY)) {
            // Bundle.getBoolean yields false when AD_BOOLEAN is absent but other extras exist.
            ads.onAdReady(extras.getBoolean(AD_BOOLEAN));
        }
    }
}
