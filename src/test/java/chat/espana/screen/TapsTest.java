/*
 * Checks what taps on another user's lines in a channel do. A long press on a plain line puts the
 * nick into the input, and a long press on a line with a web address opens a dialog whose first
 * button starts a view intent. With copy-on-long-press turned on, the same long press copies the
 * line instead. A tap on a notice opens a reply dialog that sends a NOTICE back and shows it as a
 * line.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.texts;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import chat.espana.R;
import chat.espana.chat.ChatSession;
import chat.espana.chat.ChatSession.IrcClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J42: taps on another user's lines in a channel: link dialog, nick inserted or line copied, notice. */
@RunWith(RobolectricTestRunner.class)
public class TapsTest {

    @Test
    public void messageTapsOpenLinkDialogInsertOrCopyAndNotice() throws Exception {
        IrcClient ana = new IrcClient(unique("ana"));
        String nick = unique("tap");
        ChatSession s = ChatSession.connect(nick);
        String channel = s.join(ana);
        TextView input = s.activity.findViewById(R.id.input);
        ClipboardManager clipboard = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ana.send("PRIVMSG " + channel + " :hola a todos");
        ana.send("PRIVMSG " + channel + " :mira www.ejemplo.com/x ya");
        ana.send("NOTICE " + nick + " :te aviso");
        // Ana's lines arrive in the order sent, so waiting for the last one means all three rows
        // exist.
        s.await("te aviso");

        s.row("hola a todos").performLongClick();
        // The nick is inserted with a trailing space.
        assertEquals(ana.nick + " ", input.getText().toString());

        s.row("ejemplo").performLongClick();
        Dialog link = ShadowDialog.getLatestDialog();
        // The dialog shows the nick, then the whole line.
        assertTrue(texts(link.getWindow().getDecorView()).startsWith(ana.nick + "\nmira www.ejemplo.com/x ya\n"));
        link.findViewById(android.R.id.button1).performClick();
        idle(100);
        Intent open = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.ejemplo.com/x", open.getAction() + " " + open.getDataString());

        // apply updates the in-memory preferences at once, so the next long press already copies.
        PreferenceManager.getDefaultSharedPreferences(s.activity).edit()
                .putBoolean(s.activity.getString(R.string.key_copy_long), true).apply();
        s.row("hola a todos").performLongClick();
        // The copied text is the nick, a spaced colon, and the message.
        assertEquals(ana.nick + " : hola a todos", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copiado al portapapeles", ShadowToast.getTextOfLatestToast());

        // A short tap on a notice opens the reply dialog.
        s.row("te aviso").performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).startsWith(s.activity.getString(R.string.send_notice)));
        ((TextView) notice.findViewById(R.id.reply)).setText("recibido");
        notice.findViewById(android.R.id.button1).performClick();
        idle(300);
        // expect returns ana's raw received line, whose ending is the NOTICE with the reply.
        assertTrue(ana.expect("recibido").endsWith(" NOTICE " + ana.nick + " :recibido"));
        // The sent notice is shown as a line giving the user's nick, then ana's, then the text.
        assertTrue(texts(s.row("recibido")).contains(nick + ": " + ana.nick + ": recibido"));
        s.close();
        ana.close();
    }
}
