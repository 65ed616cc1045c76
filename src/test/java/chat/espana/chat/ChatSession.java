package chat.espana.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.adapter.ChatPagerAdapter;
import chat.espana.core.ChatsiService;
import chat.espana.core.Connection;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.ChannelList;
import chat.espana.util.DeviceFingerprint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the chat tests: ChatActivity started as the login screen starts it (extra
 * "chat_start_service"), bound to a real ChatsiService that connects to the chat server, and a raw
 * IRC client as another user. Started service intents reach the service as Android would pass them.
 */
public class ChatSession {

    public final Chatsi chatsi = (Chatsi) RuntimeEnvironment.getApplication();
    public final ServiceController<ChatsiService> controller = Robolectric.buildService(ChatsiService.class).create();
    public final ChatsiService service = controller.get();
    public ChatActivity activity;
    /** The session an IrcClient keeps running while it waits. */
    private static ChatSession active;

    /** A name no other run uses: prefix plus random digits. */
    public static String unique(String prefix) {
        return prefix + (100000 + new Random().nextInt(900000));
    }

    /**
     * Saves the channels as the app's joined channels, sets what LoginActivity.connectToChat sets
     * and starts ChatActivity with the intent it sends.
     */
    public static ChatSession connect(String nick, String... channels) {
        Chatsi chatsi = (Chatsi) RuntimeEnvironment.getApplication();
        for (String channel : channels) {
            new ChannelList().add(chatsi, channel.substring(1).toLowerCase());
        }
        DeviceFingerprint fp = new DeviceFingerprint(chatsi);
        chatsi.setNick(nick);
        chatsi.setLoginCode(fp.getLoginCode());
        chatsi.setDeviceSignature(fp.buildDeviceSignature());
        Intent intent = new Intent(chatsi, ChatActivity.class);
        if (chatsi.getConnectionState() == 0) {
            chatsi.setConnectionState(3);
            chatsi.setStartService(true);
            intent.putExtra("chat_start_service", true);
        }
        return start(intent, channels);
    }

    /** Starts ChatActivity with the intent, bound to the service; waits for the welcome (and the joins). */
    public static ChatSession start(Intent intent, String... channels) {
        ChatSession s = new ChatSession();
        active = s;
        shadowOf(s.chatsi).setComponentNameAndServiceForBindService(
                new ComponentName(s.chatsi, ChatsiService.class), s.service.onBind(null));
        s.activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        s.until(() -> s.has("status", "Bienvenido al chat"));
        for (String channel : channels) {
            s.until(() -> s.pager().indexOfName(channel) >= 0);
        }
        return s;
    }

    public Connection connection() {
        return service.getListener();
    }

    /** Runs posted work, passes started services to the service, keeps the clock with real time. */
    public void pump() {
        Intent started;
        while ((started = shadowOf(chatsi).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        if (shadowOf(chatsi).getNextStoppedService() != null) {
            controller.destroy();
        }
        idle(50);
    }

    /** Runs the main looper's work due within the time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the snackbar shown run out: one shown behind it waits in a queue that holds it weakly (a GC drops it). */
    public static void snackbarRunsOut() {
        idle(5000);
    }

    /** Pumps until the condition holds, up to 10 s; fails otherwise. */
    public void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(50);
                pump();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a line of the room contains the text. */
    public boolean has(String room, String text) {
        ChatRoom r = chatsi.getConversation(room);
        if (r != null) {
            for (ChatMessage m : new ArrayList<>(r.getMessages())) {
                if (m.getText().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ChatPagerAdapter pager() {
        return (ChatPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /** Shows the page of the room, as a tab tap does. */
    public void show(String room) {
        until(() -> pager().indexOfName(room) >= 0);   // a room's lines can come before its page
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(pager().indexOfName(room), false);
        pump();
    }

    /** Opens the drawer with the menu button and taps an item, as a user does. */
    public void nav(int id) {
        activity.findViewById(R.id.button_menu).performClick();
        ((NavigationView) activity.findViewById(R.id.main_menu)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    /** The dialog on screen (null when none). */
    public AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps a button of the dialog on screen. */
    public void tap(int which) {
        dialog().getButton(which).performClick();
        pump();
    }

    /** Joins a new channel as the room list does, then the other user joins it; returns its name. */
    public String join(IrcClient other) {
        String channel = unique("#sala");
        activity.joinChannel(channel);
        until(() -> connection().getNames(channel) != null);
        other.send("JOIN " + channel);
        until(() -> connection().getNames(channel).length == 2);
        idle(600);
        return channel;
    }

    /** Waits until a page shows the text. */
    public void await(String text) {
        until(() -> texts(activity.findViewById(R.id.pager)).contains(text));
    }

    /** The shown row of the current page whose text contains the given text. */
    public View row(String text) {
        ViewPager pager = activity.findViewById(R.id.pager);
        ViewGroup page = (ViewGroup) pager.getChildAt(pager.getCurrentItem());
        for (int i = 0; i < page.getChildCount(); i++) {
            if (texts(page.getChildAt(i)).contains(text)) {
                return page.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types the text in the input and taps send. */
    public void type(String text) {
        ((TextView) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.button_send).performClick();
        pump();
    }

    /** The text shown on the chat screen that contains part (null when none). */
    public CharSequence shown(String part) {
        for (CharSequence text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (text.toString().contains(part)) {
                return text;
            }
        }
        return null;
    }

    /** All texts shown on the chat screen (pages, snackbars) and in the latest dialog. */
    public String screen() {
        String texts = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts + texts(dialog.getWindow().getDecorView()) : texts;
    }

    /** Every text shown in the view tree, one per line (snackbars, dialogs, rows). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (CharSequence text : texts(view, new ArrayList<>())) {
            out.append(text).append('\n');
        }
        return out.toString();
    }

    private static List<CharSequence> texts(View view, List<CharSequence> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Breaks the connection's socket, as a lost network does. */
    public void dropConnection() throws Exception {
        Field reader = Connection.class.getDeclaredField("reader");
        reader.setAccessible(true);
        Field socket = reader.getType().getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(reader.get(connection()))).close();
    }

    /** Ends the connection (and the service's threads) without the screen's disconnect. */
    public void close() {
        active = null;
        connection().quit();
    }

    /** A plain IRC client on the chat server: another user. */
    public static class IrcClient {
        public final String nick;
        private final Socket socket;
        private final Writer out;
        public final List<String> lines = new ArrayList<>();
        private int seen;

        public IrcClient(String nick) throws Exception {
            this.nick = nick;
            socket = new Socket("irc.chat.example", 6667);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("PING ")) {
                            send("PONG " + line.substring(5));
                        }
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("NICK " + nick);
            send("USER " + nick + " 0 * :test user");
            expect(" 001 ");
        }

        public synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** Waits up to 10 s for a line, after the last one expected, that contains part; returns it. */
        public String expect(String part) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                synchronized (lines) {
                    for (; seen < lines.size(); seen++) {
                        if (lines.get(seen).contains(part)) {
                            return lines.get(seen++);
                        }
                    }
                }
                Thread.sleep(50);
                if (active != null && active.chatsi == RuntimeEnvironment.getApplication()) {
                    active.pump();
                }
            }
            throw new AssertionError("no line with " + part + " in " + lines);
        }

        public void close() {
            try {
                send("QUIT");
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
