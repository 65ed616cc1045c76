package chat.espana.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import chat.espana.R;
import chat.espana.adapter.RoomListAdapter;
import chat.espana.chat.ChatSession.IrcClient;
import chat.espana.prefs.ChannelList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs through ChatActivity and ChatsiService against the chat server, with a second user. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private ChatSession session;
    private IrcClient other;

    @After
    public void tearDown() {
        if (session != null) {
            session.close();
        }
        if (other != null) {
            other.close();
        }
    }

    /** J23: connecting line, welcome, saved channel rejoined, foreground notification. */
    @Test
    public void connect() throws Exception {
        String channel = ChatSession.unique("#cj");
        other = new IrcClient(ChatSession.unique("Cb"));
        other.send("JOIN " + channel);
        String nick = ChatSession.unique("Ca");
        session = ChatSession.connect(nick, channel);
        other.expect(":" + nick + "!");
        assertTrue(session.has("status", "Conectando con el servidor"));
        Notification n = shadowOf(session.service).getLastForegroundNotification();
        assertEquals("Conectado al chat", n.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(session.screen().contains("Welcome to the Internet Relay Network " + nick));
    }

    /** Whether the text from start to end is shown bold. */
    private static boolean bold(Spanned row, int start, int end) {
        for (CharacterStyle style : row.getSpans(start, end, CharacterStyle.class)) {
            if (row.getSpanStart(style) <= start && row.getSpanEnd(style) >= end && style.getUnderlying() instanceof StyleSpan
                    && ((StyleSpan) style.getUnderlying()).getStyle() == Typeface.BOLD) {
                return true;
            }
        }
        return false;
    }

    /** J24: a message each way; IRC bold shown as bold (each of two runs), without its control codes. */
    @Test
    public void channelMessages() throws Exception {
        String channel = ChatSession.unique("#cm");
        other = new IrcClient(ChatSession.unique("Mb"));
        other.send("JOIN " + channel);
        session = ChatSession.connect(ChatSession.unique("Ma"), channel);
        session.show(channel);
        session.type("hola a todos");
        other.expect("PRIVMSG " + channel + " :hola a todos");
        other.send("PRIVMSG " + channel + " :\u0002negrita\u0002 normal \u0002otra\u0002");
        session.until(() -> session.shown(other.nick + "  negrita normal otra") != null);
        Spanned row = (Spanned) session.shown(other.nick + "  negrita normal otra");
        int start = row.toString().indexOf("negrita");
        int second = row.toString().indexOf("otra");
        assertTrue(bold(row, start, start + 7) && bold(row, second, second + 4));
        assertFalse(bold(row, start + 8, start + 14));
        assertTrue(session.shown("hola a todos") != null);
    }

    /** J25: the room list shows the channel; a tap joins it; a typed name joins another. */
    @Test
    public void roomListAndJoin() throws Exception {
        String listed = ChatSession.unique("#rl");
        String typed = ChatSession.unique("#rt");
        other = new IrcClient(ChatSession.unique("Rb"));
        other.send("JOIN " + listed);
        other.send("JOIN " + typed);
        session = ChatSession.connect(ChatSession.unique("Ra"));
        session.nav(R.id.nav_channellist);
        ListView rooms = session.activity.findViewById(R.id.chanList);
        session.until(() -> rooms.getAdapter().getCount() > 0 && session.screen().contains(listed.substring(1).toUpperCase()));
        int position = 0;
        while (!((RoomListAdapter) rooms.getAdapter()).getRoomName(position).equals(listed)) {
            position++;
        }
        rooms.performItemClick(null, position, 0);
        session.until(() -> session.pager().indexOfName(listed) >= 0);
        other.expect("JOIN :" + listed);
        session.nav(R.id.nav_channellist);
        ((EditText) session.activity.findViewById(R.id.nameChannel)).setText(typed.substring(1));
        session.activity.findViewById(R.id.joinChannel).performClick();
        session.until(() -> session.pager().indexOfName(typed) >= 0);
        other.expect("JOIN :" + typed);
    }

    /** J26: closing a channel's page asks, then parts it and forgets it. */
    @Test
    public void closeChannel() throws Exception {
        String channel = ChatSession.unique("#cc");
        other = new IrcClient(ChatSession.unique("Xb"));
        other.send("JOIN " + channel);
        String nick = ChatSession.unique("Xa");
        session = ChatSession.connect(nick, channel);
        session.show(channel);
        session.activity.findViewById(R.id.button_close).performClick();
        assertTrue(session.screen().contains("¿Quieres salir de esta sala?"));
        session.tap(AlertDialog.BUTTON_POSITIVE);
        other.expect(":" + nick + "!");
        other.expect("PART " + channel);
        assertEquals(-1, session.pager().indexOfName(channel));
        assertFalse(new ChannelList().load(session.chatsi).contains(channel.substring(1)));
    }

    /** J27: a private chat request accepted and answered, one denied, then refused while queries are blocked. */
    @Test
    public void privateChats() throws Exception {
        String nick = ChatSession.unique("Pa");
        other = new IrcClient(ChatSession.unique("Pb"));
        session = ChatSession.connect(nick);
        other.send("PRIVMSG " + nick + " :hola privado");
        session.until(() -> session.has(other.nick, "hola privado"));
        session.show(other.nick);
        session.activity.findViewById(R.id.request_accept).performClick();
        session.pump();
        assertTrue(session.screen().contains(session.activity.getString(R.string.alert_query_accept) + " " + other.nick));
        ChatSession.snackbarRunsOut();
        session.type("hola de vuelta");
        other.expect("PRIVMSG " + other.nick + " :hola de vuelta");

        session.activity.findViewById(R.id.button_close).performClick();
        assertEquals(-1, session.pager().indexOfName(other.nick));
        other.send("PRIVMSG " + nick + " :otra vez");
        session.until(() -> session.has(other.nick, "otra vez"));
        session.show(other.nick);
        session.activity.findViewById(R.id.request_cancel).performClick();
        session.pump();
        assertTrue(session.screen().contains(session.activity.getString(R.string.alert_query_deny) + " " + other.nick));
        assertEquals(-1, session.pager().indexOfName(other.nick));

        PreferenceManager.getDefaultSharedPreferences(session.activity).edit().putBoolean("query", true).commit();
        other.send("PRIVMSG " + nick + " :bloqueado");
        other.send("NOTICE " + nick + " :fin");
        session.until(() -> session.screen().contains(other.nick + ": fin"));
        assertNull(session.chatsi.getConversation(other.nick));
    }

    /** J31: a new nick from the drawer's dialog (after check.php) reaches the server and the channel. */
    @Test
    public void changeNick() throws Exception {
        String channel = ChatSession.unique("#cn");
        other = new IrcClient(ChatSession.unique("Nb"));
        other.send("JOIN " + channel);
        String nick = ChatSession.unique("Na");
        String newNick = ChatSession.unique("Nn");
        session = ChatSession.connect(nick, channel);
        session.nav(R.id.nav_changenick);
        ((EditText) session.dialog().findViewById(R.id.nicktext)).setText(newNick);
        session.dialog().findViewById(R.id.nickchange).performClick();
        other.expect(":" + nick + "!");
        other.expect("NICK :" + newNick);
        session.until(() -> newNick.equals(session.connection().getNick()) && session.has(channel, nick + " ahora es " + newNick));
    }

    /** Sends every socket through a proxy that is not there: the chat server cannot be reached. */
    private static final ProxySelector UNREACHABLE = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    /** J32: a lost connection retries; a failed retry shows the dialog: accept reconnects, cancel closes; then log in again and disconnect. */
    @Test
    public void lostConnectionAndDisconnect() throws Exception {
        String nick = ChatSession.unique("La");
        session = ChatSession.connect(nick);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            ProxySelector proxies = ProxySelector.getDefault();
            ProxySelector.setDefault(UNREACHABLE);
            try {
                session.dropConnection();
                session.until(() -> session.has("status", "Conexión perdida. Reconectando"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
                session.until(() -> session.screen().contains("Se ha perdido la conexión con el chat"));
            } finally {
                ProxySelector.setDefault(proxies);
            }
            assertTrue(session.has("status", "No se pudo conectar"));
            session.chatsi.getConversation("status").clearMessages();
            session.tap(which);
            session.until(() -> which == AlertDialog.BUTTON_NEGATIVE || session.has("status", "Bienvenido al chat"));
        }
        session.until(() -> session.activity.isFinishing());
        session = ChatSession.connect(nick);
        other = new IrcClient(ChatSession.unique("Lb"));
        other.send("ISON " + nick);
        other.expect(" 303 " + other.nick + " :" + nick);
        session.nav(R.id.nav_disconnect);
        session.tap(AlertDialog.BUTTON_POSITIVE);
        session.until(() -> session.activity.isFinishing());
        other.send("ISON " + nick);
        other.expect(" 303 " + other.nick + " :");
    }

    /** J34: a mention on another page: notification and counter; both cleared once the page is seen. */
    @Test
    public void mentions() throws Exception {
        String channel = ChatSession.unique("#mt");
        other = new IrcClient(ChatSession.unique("Tb"));
        other.send("JOIN " + channel);
        String nick = ChatSession.unique("Ta");
        session = ChatSession.connect(nick, channel);
        session.show("status");
        other.send("PRIVMSG " + channel + " :oye " + nick + " mira");
        View alerts = session.activity.findViewById(R.id.alerts);
        NotificationManager nm = (NotificationManager) session.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        session.until(() -> alerts.getVisibility() == View.VISIBLE);
        assertEquals(other.nick + ": oye " + nick + " mira",
                shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        session.show(channel);
        session.until(() -> alerts.getVisibility() == View.GONE);
        assertNull(shadowOf(nm).getNotification(2));
    }

    /** J35: nick in use (at login, then when changed), kicked (a user's notice right after lands in the status room), banned, G-lined by an operator. */
    @Test
    public void serverEvents() throws Exception {
        String channel = ChatSession.unique("#se");
        other = new IrcClient(ChatSession.unique("Sb"));
        other.send("JOIN " + channel);
        session = ChatSession.connect(other.nick, channel);
        String nick = session.connection().getNick();
        assertTrue(nick, nick.matches("Invitado\\d+"));
        session.join(other);
        session.show(channel);
        other.send("KICK " + channel + " " + nick + " :fuera");
        session.until(() -> session.screen().contains("Te han echado de la sala " + channel.substring(1).toUpperCase() + ": fuera"));
        assertEquals(-1, session.pager().indexOfName(channel));
        session.tap(AlertDialog.BUTTON_POSITIVE);
        other.send("NOTICE " + nick + " :aviso");
        session.until(() -> session.has("status", other.nick + ": aviso"));
        session.show("status");
        session.await(other.nick + ": aviso");

        other.send("MODE " + channel + " +b " + nick + "!*@*");
        session.nav(R.id.nav_channellist);
        ((EditText) session.activity.findViewById(R.id.nameChannel)).setText(channel);
        session.activity.findViewById(R.id.joinChannel).performClick();
        session.until(() -> session.screen().contains("Tienes prohibida la entrada en la sala: " + channel.substring(1).toUpperCase()));
        session.tap(AlertDialog.BUTTON_POSITIVE);

        session.nav(R.id.nav_changenick);
        ((EditText) session.dialog().findViewById(R.id.nicktext)).setText(other.nick);
        session.dialog().findViewById(R.id.nickchange).performClick();
        session.until(() -> "Nickname already in use".equals(ShadowToast.getTextOfLatestToast()));

        other.send("OPER oper operpass");
        other.send("GLINE " + nick + "!*@* 30 :por pruebas");
        session.until(() -> session.screen().contains("Motivo: G-Line by \"" + other.nick + "\": \"por pruebas\""));
        other.send("GLINE " + nick + "!*@*");
        session.tap(AlertDialog.BUTTON_POSITIVE);
        session.until(() -> session.activity.isFinishing());
    }

    /** J43: the Disconnect action of the foreground notification (the app in the background) asks, then quits; the wake lock goes with the service. */
    @Test
    public void notificationDisconnect() throws Exception {
        String nick = ChatSession.unique("Da");
        other = new IrcClient(ChatSession.unique("Db"));
        session = ChatSession.connect(nick);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(session.activity);   // the app in the background
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shadowOf(session.service).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        session.pump();
        assertTrue(session.screen().contains("¿Quieres desconectarte del chat?"));
        session.tap(AlertDialog.BUTTON_POSITIVE);
        session.until(() -> session.activity.isFinishing());
        other.send("ISON " + nick);
        other.expect(" 303 " + other.nick + " :");
        session.pump();   // hands the stop on to the service, so onDestroy runs
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());   // released with the stopped service
    }
}
