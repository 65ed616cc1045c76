/*
 * Changes the first four settings rows and checks their effect on the live chat. Font size and
 * emoji size are set on seek bars, and the next two rows are clicked, each confirmed by an
 * on-screen message. After the settings fragment closes, the input and an incoming channel line
 * use the new font size, and the line's emoji span uses the new emoji size. A private message then
 * opens no conversation, and the mention notification has default priority. The test relies on
 * rows 0 to 3 keeping this order.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.texts;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.chat.ChatSession;
import chat.espana.chat.ChatSession.IrcClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: the drawer's settings: font and emoji size change the text, block queries and notifications take effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Drags the row's seek bar to the value (the bar counts from the preference's minimum, 10). */
    private static void drag(View row, int value) {
        SeekBar bar = row.findViewById(R.id.seekbar);
        // The bar counts from 10, so a value of 30 becomes progress 20.
        bar.setProgress(value - 10);
        // Android's setProgress reports fromUser as false, so the listener is called directly with
        // true to run the path a finger drag takes.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value - 10, true);
    }

    @Test
    public void settingsChangeTextSizesAndBlockQueriesAndNotifications() throws Exception {
        IrcClient ana = new IrcClient(unique("ana"));
        String nick = unique("set");
        ChatSession s = ChatSession.connect(nick);
        String channel = s.join(ana);

        s.nav(R.id.nav_settings);
        View settings = s.activity.getSupportFragmentManager().findFragmentByTag("fragment_settings").getView();
        RecyclerView rows = settings.findViewById(R.id.recycler_view);
        drag(rows.getChildAt(0), 30);
        drag(rows.getChildAt(1), 40);
        View screen = s.activity.getWindow().getDecorView();
        idle(100);
        // The row labels already show the new values.
        assertTrue(texts(rows).startsWith("Tamaño de letra: 30\nTamaño de emojis: 40\n"));
        rows.getChildAt(2).performClick();
        idle(100);
        assertTrue(texts(screen).contains(s.activity.getString(R.string.settings_query_blocked)));
        // Lets the snackbar time out before the next row's message is looked for.
        ChatSession.snackbarRunsOut();
        rows.getChildAt(3).performClick();
        idle(100);
        assertTrue(texts(screen).contains(s.activity.getString(R.string.settings_disabled_notification)));
        settings.findViewById(R.id.toolbar_close).performClick();
        idle(500);
        // Closing the fragment applies the font size to the input.
        assertEquals(30f, ((TextView) s.activity.findViewById(R.id.input)).getTextSize(), 0.01);

        ana.send("PRIVMSG " + nick + " :hola en privado");
        // The line holds an emoji and the user's nick, so it counts as a mention.
        ana.send("PRIVMSG " + channel + " :hola \uD83D\uDE00 " + nick);
        s.await("hola \uD83D\uDE00");
        TextView line = (TextView) s.row("hola \uD83D\uDE00");
        assertEquals(30f, line.getTextSize(), 0.01);
        AbsoluteSizeSpan[] emoji = ((Spanned) line.getText()).getSpans(0, line.length(), AbsoluteSizeSpan.class);
        // The last AbsoluteSizeSpan on the line is the emoji's and carries the emoji size, 40.
        assertEquals(40, emoji[emoji.length - 1].getSize());
        // With queries blocked, ana's private message creates no conversation.
        assertNull(Chatsi.getInstance().getConversation(ana.nick));
        // Notification id 2 is read as the mention.
        Notification mention = shadowOf((NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(Notification.PRIORITY_DEFAULT, mention.priority);
        s.close();
        ana.close();
    }
}
