package chat.espana.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import chat.espana.R;

/**
 * The device's IRC identity: a stable ident and a real name describing the device.
 */
public class DeviceFingerprint {

    private final Context context;

    public DeviceFingerprint(Context context) {
        this.context = context;
    }

    /**
     * Up to 8 hex digits hashed from the device's ANDROID_ID and model, the same on every run.
     */
    public String getLoginCode() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Integer.toHexString((androidId + Build.MODEL).hashCode());
    }

    /**
     * E.g. "Google Pixel 5 / Android 13".
     */
    public String buildDeviceSignature() {
        return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
    }

    public static String getTerms(Context context) {
        return context.getString(R.string.terms_text);
    }
}
