package chat.espana.screen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.core.ChatsiService;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * The chat screen as LoginActivity opens it (extra chat_start_service, state 3), with the service
 * the bind reaches, connected to the chat stand-in; plus a second IRC user and a bounded wait.
 */
final class ChatScreen {
    final ChatActivity activity;
    final ChatsiService service;
    final String nick;

    private ChatScreen(String nick) {
        this.nick = nick;
        Chatsi app = Chatsi.getInstance();
        app.setNick(nick);
        app.setConnectionState(3);
        app.setStartService(true);
        service = Robolectric.buildService(ChatsiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatsiService.class), service.onBind(null));
        activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("chat_start_service", true)).setup().get();
    }

    static String unique(String prefix) {
        return prefix + Integer.toString(new Random().nextInt(1 << 30), 36);
    }

    /** Opens the screen and waits for the server's welcome. */
    static ChatScreen open(String prefix) {
        ChatScreen screen = new ChatScreen(unique(prefix));
        waitFor(() -> Chatsi.getInstance().isConnected() && !screen.service.getListener().getNick().isEmpty());
        return screen;
    }

    /** Opens the drawer with the menu button and picks an item, as a user does. */
    void drawer(int item) {
        activity.findViewById(R.id.button_menu).performClick();
        ((NavigationView) activity.findViewById(R.id.main_menu)).getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    /** Joins a new channel as the room list does, then the other user joins it; returns its name. */
    String join(Irc other) throws Exception {
        String channel = "#" + unique("sala");
        activity.showToast(channel);
        waitFor(() -> service.getListener().getNames(channel) != null);
        other.send("JOIN " + channel);
        waitFor(() -> service.getListener().getNames(channel).length == 2);
        idle(600);
        return channel;
    }

    void close() {
        service.getListener().quit();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs posted work and waits (up to 10 s) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Every text shown in the view tree, one per line (snackbars, dialogs, rows). */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Waits until a page shows the text. */
    void await(String text) {
        waitFor(() -> texts(activity.findViewById(R.id.pager)).contains(text));
    }

    /** The shown row of the current page whose text contains the given text. */
    View row(String text) {
        RecyclerView page = (RecyclerView) ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(
                ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        for (int i = 0; i < page.getChildCount(); i++) {
            if (texts(page.getChildAt(i)).contains(text)) {
                return page.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A second user on the chat server, sending raw lines. */
    static final class Irc {
        final String nick;
        private final Socket socket;
        private final Writer out;
        private final BufferedReader in;

        Irc(String prefix) throws Exception {
            nick = unique(prefix);
            socket = new Socket("irc.chat.example", 6667);
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            send("NICK " + nick);
            send("USER " + nick + " 8 * :test");
            expect(" 001 ");
        }

        void send(String line) throws Exception {
            out.write(line + "\r\n");
            out.flush();
        }

        /** Reads until a line contains the text; returns it. */
        String expect(String text) throws Exception {
            socket.setSoTimeout(10000);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("PING")) {
                    send("PONG " + line.substring(5));
                } else if (line.contains(text)) {
                    return line;
                }
            }
            throw new AssertionError("no " + text);
        }

        void close() throws Exception {
            send("QUIT");
            socket.close();
        }
    }
}
