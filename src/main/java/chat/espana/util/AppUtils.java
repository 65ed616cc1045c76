package chat.espana.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Small helpers shared by the screens and the service.
 */
public class AppUtils {

    /**
     * The code written when a user's own code is unknown; it cannot be blocked.
     */
    public static final String defaultCode = "*";

    public static boolean hasPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static Spanned fromHtmlCompat(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Drops the leading channel-status prefixes, e.g. "@+bob" gives "bob".
     */
    public static String stripPrefix(String nick) {
        return nick.replaceFirst("^[~&@%+]+", "");
    }

    public static String capitalizeFirst(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Inserts the text and a space at the cursor.
     */
    public static void insertAtCursor(String text, EditText editText) {
        editText.getText().insert(editText.getSelectionStart(), text + " ");
    }

    /** User info is "code:level" (e.g. "1a2b3c4d:1", level 1 = registered); the code is everything before the last ':'. */
    public static String extractCode(String info) {
        return info.substring(0, info.lastIndexOf(':'));
    }

    /** The level after the last ':' of the "code:level" user info. */
    public static int extractLevel(String info) {
        return Integer.parseInt(info.substring(info.lastIndexOf(':') + 1));
    }
}
