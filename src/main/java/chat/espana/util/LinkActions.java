package chat.espana.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chat.espana.R;
import chat.espana.core.ServiceBinder;
import chat.espana.emoji.EmojiEditText;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;

/**
 * Actions on tapped messages (links, copying) and nick completion in the input.
 */
public class LinkActions {

    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(https?://|www\\.)\\S+");

    private final Activity activity;

    public LinkActions(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first http(s):// or www. link in the text, or null.
     */
    public static String extractUrl(String text) {
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Copies the text; notify shows a toast.
     */
    public static void copyToClipboard(String text, Context context, boolean notify) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        if (notify) {
            Toast.makeText(context, "Copiado al portapapeles", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the sender and the message, with buttons to open or copy the link.
     */
    public void showLinkDialog(final String url, String nick, String message) {
        new MaterialAlertDialogBuilder(activity, UiUtils.getNormalDialogTheme(new AppSettings(activity).isDarkTheme()))
                .setTitle(nick)
                .setMessage(message)
                .setPositiveButton("Abrir enlace", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url.contains("://") ? url : "http://" + url))))
                .setNeutralButton("Copiar enlace", (dialog, which) -> copyToClipboard(url, activity, true))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Completes the last word of the input with the first nick of the room starting with it.
     */
    public void completeMention(EmojiEditText input, ChatRoom room, ServiceBinder binder) {
        String text = input.getText().toString();
        int start = text.lastIndexOf(' ') + 1;
        String word = text.substring(start).toLowerCase();
        String[] names = binder.getService().getListener().getNames(room.getTitle());
        for (int i = 0; names != null && i < names.length; i++) {
            String nick = AppUtils.stripPrefix(names[i]);
            if (nick.toLowerCase().startsWith(word)) {
                input.getText().replace(start, text.length(), nick + " ");
                input.setSelection(input.getText().length());
                return;
            }
        }
    }
}
