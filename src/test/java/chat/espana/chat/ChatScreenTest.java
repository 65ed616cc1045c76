/*
 * Drives the chat activity through a ChatSession while IrcClient instances act as other users on
 * the same server, then checks both what the screen shows and the raw lines those clients receive.
 * The helpers build on each other: user() creates and tracks clients, connect() shows a channel
 * only once every member's code is known, openUsers(), rows(), filter() and sheet() open and read
 * the user-list fragment, and tab() and current() read the tabs list and the pager. The session
 * and every client made through user() are closed in tearDown, so each test must store its session
 * in the field and create clients through user().
 */
package chat.espana.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.espana.R;
import chat.espana.adapter.UserAdapter;
import chat.espana.chat.ChatSession.IrcClient;
import chat.espana.core.ChatsiUser;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen's user list, user sheet, report dialog, tabs list, commands and search button against the chat server. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * The nick that reports are sent to, read from the app's own resources, so a client given this
     * nick receives every report the app sends.
     */
    private static final String REPORTS = RuntimeEnvironment.getApplication().getString(R.string.report_target);
    private ChatSession session;
    /**
     * Each client made by user() is kept here so tearDown can close it even when a test fails
     * halfway.
     */
    private final List<IrcClient> others = new ArrayList<>();

    @After
    public void tearDown() {
        // The session is still null when a test fails before connecting or never connects.
        if (session != null) {
            session.close();
        }
        for (IrcClient other : others) {
            other.close();
        }
    }

    /** Another user, in the channel when one is given. */
    private IrcClient user(String nick, String channel) throws Exception {
        IrcClient other = new IrcClient(nick);
        others.add(other);
        if (channel != null) {
            other.send("JOIN " + channel);
            // The 366 reply ends the channel's name list, so the client is surely in the channel
            // before the session joins; without this wait the client could be missing from the
            // user list the test compares.
            other.expect(" 366 ");
        }
        return other;
    }

    /** Connects and shows the channel once the users' codes (WHO) are known. */
    private String connect(String prefix, String channel) {
        session = ChatSession.connect(ChatSession.unique(prefix), channel);
        session.show(channel);
        // A user's hostmask stays "*" until a WHO reply gives its code (Bea, kicked without one in
        // ChatRulesTest, shows ":*:"), so waiting here keeps rows and reports from being read
        // while codes are still unknown.
        session.until(() -> session.connection().getUsers(channel).stream().noneMatch(u -> u.getHostmask().equals("*")));
        return session.connection().getNick();
    }

    /** The rows of the fragment's list, laid out. */
    private List<View> items(String tag, int list) {
        session.pump();
        Fragment f = session.activity.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView view = f.getView().findViewById(list);
        // Nothing is drawn in the test, so the list is measured and laid out by hand; until then
        // getChildCount is 0. The 4000-pixel height lets every row of these short lists be
        // created.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            items.add(view.getChildAt(i));
        }
        return items;
    }

    /** The user list's rows: name and shown icons. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : items("fragment_userlist", R.id.user_list)) {
            // Each row becomes its name plus the visible icons, for example "@Ub1 reg fav" for an
            // operator who is also a favorite.
            rows.add(((TextView) row.findViewById(R.id.username)).getText()
                    + (row.findViewById(R.id.status).getVisibility() == View.VISIBLE ? " reg" : "")
                    + (row.findViewById(R.id.favorite).getVisibility() == View.VISIBLE ? " fav" : "")
                    + (row.findViewById(R.id.blocked).getVisibility() == View.VISIBLE ? " blocked" : ""));
        }
        return rows;
    }

    /** Taps the users button: the user list of the shown channel. */
    private List<String> openUsers() {
        session.activity.findViewById(R.id.button_users).performClick();
        // The button adds the fragment asynchronously, so its rows are read only once the tag is
        // found.
        session.until(() -> session.activity.getSupportFragmentManager().findFragmentByTag("fragment_userlist") != null);
        return rows();
    }

    /** Taps an item of the user list's popup menu. */
    private void filter(int id) throws Exception {
        Fragment f = session.activity.getSupportFragmentManager().findFragmentByTag("fragment_userlist");
        f.getView().findViewById(R.id.toolbar_menu).performClick();
        // The fragment's private popupMenu field is read by reflection, so renaming that field
        // breaks this helper. performIdentifierAction runs the item's action as a tap would,
        // without the menu being shown.
        Field popup = f.getClass().getDeclaredField("popupMenu");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(f)).getMenu().performIdentifierAction(id, 0);
        session.pump();
    }

    /** Taps the user's row in the list (the user sheet), then the sheet's item. */
    private void sheet(String nick, int item) {
        for (View row : items("fragment_userlist", R.id.user_list)) {
            // endsWith lets a plain nick match an operator's row shown as "@nick"; every row whose
            // name ends with the nick is clicked.
            if (((TextView) row.findViewById(R.id.username)).getText().toString().endsWith(nick)) {
                row.performClick();
            }
        }
        session.pump();
        // The newest dialog is the user sheet; its list holds the actions as text, so each entry
        // is compared with the resource string of the wanted action.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.nicknamemenu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((UserAdapter) menu.getAdapter()).getItem(i).equals(session.activity.getString(item))) {
                menu.performItemClick(null, i, 0);
            }
        }
        session.pump();
    }

    private EditText input() {
        return session.activity.findViewById(R.id.input);
    }

    private String string(int id) {
        return session.activity.getString(id);
    }

    /** J28: sorted users with icons, search, the filter, then each action of the user sheet. */
    @Test
    public void userList() throws Exception {
        String channel = ChatSession.unique("#ul");
        IrcClient op = user(ChatSession.unique("Ub"), channel);
        IrcClient plain = user(ChatSession.unique("Uc"), channel);
        String nick = connect("Ua", channel);
        // Operators come first with "@" and the reg icon, then the rest; the own nick (prefix Ua)
        // sorts before plain (prefix Uc).
        assertEquals(Arrays.asList("@" + op.nick + " reg", nick, plain.nick), openUsers());
        ((SearchView) session.activity.findViewById(R.id.search)).setQuery(plain.nick.toLowerCase(), true);
        session.until(() -> rows().equals(Arrays.asList(plain.nick)));

        sheet(plain.nick, R.string.user_block);
        // Blocking also sends the blocked notice to the user, which the client must receive.
        plain.expect("NOTICE " + plain.nick + " :" + string(R.string.blocked_message));
        openUsers();
        filter(R.id.userlist_blocks);
        // With the blocked filter only plain is left, now with the blocked icon.
        assertEquals(Arrays.asList(plain.nick + " blocked"), rows());
        sheet(plain.nick, R.string.user_unblock);
        assertFalse(IgnoreList.isIgnored(plain.nick, session.activity));

        openUsers();
        sheet(op.nick, R.string.user_favorite);
        openUsers();
        filter(R.id.userlist_favs);
        assertEquals(Arrays.asList("@" + op.nick + " reg fav"), rows());
        sheet(op.nick, R.string.user_unfavorite);
        assertFalse(FavoriteList.isFavorite(op.nick, session.activity));

        openUsers();
        sheet(op.nick, R.string.user_hidden);
        ((EditText) session.dialog().findViewById(R.id.reply)).setText("solo para ti");
        // The hidden message goes out as a NOTICE to the user, not as a PRIVMSG.
        session.tap(AlertDialog.BUTTON_POSITIVE);
        op.expect("NOTICE " + op.nick + " :solo para ti");
        openUsers();
        sheet(op.nick, R.string.user_reply);
        // Reply puts the nick and a space into the input without sending anything.
        assertEquals(op.nick + " ", input().getText().toString());
        openUsers();
        sheet(op.nick, R.string.user_profile);
        session.until(() -> session.screen().contains(string(R.string.apache_profile_response2)));
        openUsers();
        sheet(plain.nick, R.string.user_query);
        // Query opens a private page and switches to it, so the next typed line goes to plain as a
        // PRIVMSG.
        session.until(() -> current().equals(plain.nick));
        session.type("hola en privado");
        plain.expect("PRIVMSG " + plain.nick + " :hola en privado");
    }

    /** The popup filters: with nobody to show the list stays and a notice says so; registered means op or voice; all restores. */
    @Test
    public void userListFilters() throws Exception {
        String channel = ChatSession.unique("#uf");
        IrcClient op = user(ChatSession.unique("Fb"), channel);
        String nick = connect("Fa", channel);
        List<String> all = Arrays.asList("@" + op.nick + " reg", nick);
        assertEquals(all, openUsers());
        // Each pair is a filter with nobody to show and the notice it must display instead.
        int[][] empty = {{R.id.userlist_blocks, R.string.alert_noblock_online}, {R.id.userlist_favs, R.string.alert_nofav_online}};
        for (int[] c : empty) {
            filter(c[0]);
            assertTrue(session.screen().contains(string(c[1])));
            // Each notice must run out before the next filter, so that the second notice is shown
            // rather than queued.
            ChatSession.snackbarRunsOut();
            assertEquals(all, rows());
        }
        filter(R.id.userlist_regs);
        // Only the operator counts as registered here.
        assertEquals(all.subList(0, 1), rows());
        filter(R.id.userlist_all);
        assertEquals(all, rows());

        op.send("MODE " + channel + " -o " + op.nick);
        // After the operator drops its own op mode, the regs filter finds nobody; the notice shows
        // and the list keeps both rows, now sorted by name alone (Fa before Fb).
        session.until(() -> session.connection().getUsers(channel).stream().noneMatch(ChatsiUser::isOperator));
        openUsers();
        filter(R.id.userlist_regs);
        assertTrue(session.screen().contains(string(R.string.alert_noreg_online)));
        assertEquals(Arrays.asList(nick, op.nick), rows());
    }

    /** J39: a report from the user sheet reaches the report target; the nick cannot be reported again. */
    @Test
    public void report() throws Exception {
        String channel = ChatSession.unique("#rp");
        IrcClient bad = user(ChatSession.unique("Rb"), channel);
        // The report target joins no channel: reports reach it as private messages.
        IrcClient reports = user(REPORTS, null);
        connect("Ra", channel);
        openUsers();
        sheet(bad.nick, R.string.user_report);
        AlertDialog dialog = session.dialog();
        ((Spinner) dialog.findViewById(R.id.report_reason)).setSelection(4, false);
        ((EditText) dialog.findViewById(R.id.report_room)).setText(channel);
        ((EditText) dialog.findViewById(R.id.report_details)).setText("me insulta");
        // A report arrives as "<nick> <room> (<reason>) <details>"; reason 4 of the spinner
        // appears as "Acoso".
        dialog.findViewById(R.id.report_button).performClick();
        reports.expect("PRIVMSG " + REPORTS + " :" + bad.nick + " " + channel + " (Acoso) me insulta");
        assertEquals(string(R.string.report_alert_send), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The toast is cleared so the check below proves that the second attempt shows the toast
        // again.
        ShadowToast.reset();
        openUsers();
        sheet(bad.nick, R.string.user_report);
        assertEquals(string(R.string.report_alert_send), ShadowToast.getTextOfLatestToast());
        // A nick already reported gets only the toast: no report dialog opens.
        assertNull(session.dialog());
    }

    /** Report rules: details required, a room unless private (then "PV"), and reasons 0, 3, 8 only block. */
    @Test
    public void reportRules() throws Exception {
        IrcClient bad = user(ChatSession.unique("Qb"), null);
        IrcClient reports = user(REPORTS, null);
        session = ChatSession.connect(ChatSession.unique("Qa"));
        // For example, the third case has no room but is private, so the report names the room
        // "PV" and reason 1 shows as "Sexo"; cases 0, 3 and 8 block the user instead of reporting.
        Object[][] cases = {   // reason, room, private, details: the toast, the report or the block
                {4, "", false, "", string(R.string.report_alert_details)},
                {4, "", false, "algo", string(R.string.report_alert_room)},
                {1, "", true, "fotos", "PRIVMSG " + REPORTS + " :" + bad.nick + " PV (Sexo) fotos"},
                {0, "#x", false, "tacos", "NOTICE"}, {3, "#x", false, "amenaza", "NOTICE"}, {8, "#x", false, "flood", "NOTICE"},
        };
        for (Object[] c : cases) {
            // The dialog is opened directly, with the nick given for both arguments.
            session.activity.showReportDialog(bad.nick, bad.nick);
            AlertDialog dialog = session.dialog();
            ((Spinner) dialog.findViewById(R.id.report_reason)).setSelection((Integer) c[0], false);
            ((EditText) dialog.findViewById(R.id.report_room)).setText((String) c[1]);
            ((CheckBox) dialog.findViewById(R.id.report_pv)).setChecked((Boolean) c[2]);
            ((EditText) dialog.findViewById(R.id.report_details)).setText((String) c[3]);
            dialog.findViewById(R.id.report_button).performClick();
            session.pump();
            String expected = (String) c[4];
            if (expected.startsWith("PRIVMSG")) {
                reports.expect(expected);
            } else if (expected.equals("NOTICE")) {
                bad.expect("NOTICE " + bad.nick + " :" + string(R.string.blocked_message));
                assertTrue(IgnoreList.isIgnored(bad.nick, session.activity));
                // The block is undone so the next block case starts with the user not ignored;
                // otherwise isIgnored would already hold from the previous case.
                new IgnoreList().remove(session.activity, bad.nick);
            } else {
                assertEquals(expected, ShadowToast.getTextOfLatestToast());
                // A refused report leaves the dialog open with its toast.
                assertTrue(dialog.isShowing());
            }
        }
        // The PONG is awaited before counting, so the report target must by then hold exactly one
        // PRIVMSG, the private report; blocks and refused reports send none.
        reports.send("PING :fin");
        reports.expect("PONG");
        // The client's line list is read under its own lock while streamed.
        synchronized (reports.lines) {
            assertEquals(1, reports.lines.stream().filter(l -> l.contains(" PRIVMSG ")).count());
        }
    }

    /** The tabs list's rows, by their text. */
    private View tab(String title) {
        session.activity.findViewById(R.id.badge_content).performClick();
        session.until(() -> session.activity.getSupportFragmentManager().findFragmentByTag("fragment_tablist") != null);
        for (View row : items("fragment_tablist", R.id.tab_list)) {
            // Titles are compared lowercased, and the first row whose text starts with the title
            // is returned.
            if (((TextView) row.findViewById(R.id.tab_text)).getText().toString().toLowerCase().startsWith(title.toLowerCase())) {
                return row;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private String current() {
        // The title of the page the pager shows now.
        return session.pager().getPageData(((ViewPager) session.activity.findViewById(R.id.pager)).getCurrentItem()).getTitle();
    }

    /** J33: in the tabs list a tap switches page, a long press replies, deny closes a private chat, close parts a channel. */
    @Test
    public void tabs() throws Exception {
        String channel = ChatSession.unique("#tb");
        session = ChatSession.connect(ChatSession.unique("Ta"), channel);
        String nick = session.connection().getNick();
        IrcClient other = user(ChatSession.unique("Tb"), channel);
        IrcClient next = user(ChatSession.unique("Tc"), null);
        other.send("PRIVMSG " + nick + " :hola");
        session.until(() -> session.pager().indexOfName(other.nick) >= 0);
        next.send("PRIVMSG " + nick + " :buenas");
        session.until(() -> session.pager().indexOfName(next.nick) >= 0);
        // Starting from the server page makes the tap on the channel's tab an actual switch of
        // page.
        session.show("status");

        tab(channel).findViewById(R.id.tab_content).performClick();
        session.pump();
        assertEquals(channel, current());
        // A long press both switches to that private page and opens a reply dialog.
        tab(other.nick).findViewById(R.id.tab_content).performLongClick();
        session.until(() -> current().equals(other.nick));
        ((EditText) session.dialog().findViewById(R.id.reply)).setText("te contesto");
        session.tap(AlertDialog.BUTTON_POSITIVE);
        other.expect("PRIVMSG " + other.nick + " :te contesto");

        tab(other.nick).findViewById(R.id.tab_deny).performClick();
        session.pump();
        // Deny closes only that private chat, shows its notice with the nick, and leaves the other
        // private chat open.
        assertTrue(session.screen().contains(string(R.string.alert_query_deny) + " " + other.nick));
        assertEquals(-1, session.pager().indexOfName(other.nick));
        assertTrue(session.pager().indexOfName(next.nick) >= 0);
        // Closing a channel's tab parts the channel, which the other member sees as PART.
        tab(channel).findViewById(R.id.tab_close).performClick();
        other.expect("PART " + channel);
        assertEquals(-1, session.pager().indexOfName(channel));
    }

    /** J38: /enable only shows its notice; another slash line opens the raw command dialog, whose line reaches the server. */
    @Test
    public void commands() throws Exception {
        IrcClient other = user(ChatSession.unique("Eb"), null);
        session = ChatSession.connect(ChatSession.unique("Ea"));
        session.type("/enable");
        assertTrue(session.screen().contains("NickServ Activado!"));
        // /enable opens no dialog; it only shows its notice.
        assertNull(session.dialog());
        session.type("/comando");
        assertTrue(session.screen().contains(string(R.string.dialog_command_title)));
        ((EditText) session.dialog().findViewById(R.id.comando)).setText("/msg " + other.nick + " :hola que tal");
        session.tap(AlertDialog.BUTTON_POSITIVE);
        other.expect("PRIVMSG " + other.nick + " :hola que tal");
    }

    /** Send rules: plain text on the server tab stays unsent; the dialog's slash and msg rewrites, /nick sends nothing; private chats skip the channel checks. */
    @Test
    public void sendRules() throws Exception {
        IrcClient other = user(ChatSession.unique("Vb"), null);
        session = ChatSession.connect(ChatSession.unique("Va"));
        String nick = session.connection().getNick();
        session.type("hola servidor");
        // Plain text on the server page is neither sent nor cleared from the input.
        assertEquals("hola servidor", input().getText().toString());
        // A doubled slash, a /nick and a line without a slash; only the first and last must
        // arrive, and the nick check at the end shows /nick changed nothing.
        String[] commands = {"//msg " + other.nick + " uno", "/nick " + ChatSession.unique("Vn"), "privmsg " + other.nick + " :dos tres"};
        for (String command : commands) {
            // Any slash line other than /enable opens the raw command dialog.
            session.type("/x");
            ((EditText) session.dialog().findViewById(R.id.comando)).setText(command);
            session.tap(AlertDialog.BUTTON_POSITIVE);
        }
        other.expect("PRIVMSG " + other.nick + " :uno");
        other.expect("PRIVMSG " + other.nick + " :dos tres");
        other.send("PRIVMSG " + nick + " :llámame");
        session.until(() -> session.pager().indexOfName(other.nick) >= 0);
        session.show(other.nick);
        // A phone number, refused in channels, goes out unchanged in a private chat.
        session.type("al 612 34 56 78");
        other.expect("PRIVMSG " + other.nick + " :al 612 34 56 78");
        assertEquals(nick, session.connection().getNick());
    }

    /** J40: with the input empty the search button lists the room's names (a tap inserts one); with text it completes the nick. */
    @Test
    public void searchButton() throws Exception {
        String channel = ChatSession.unique("#sb");
        IrcClient other = user(ChatSession.unique("Wb"), channel);
        String nick = connect("Wa", channel);
        session.activity.findViewById(R.id.button_search).performClick();
        // The empty input lists the channel's two names: the operator and the own nick.
        assertTrue(session.screen().contains("2 " + string(R.string.results)));
        ListView names = session.dialog().findViewById(R.id.searchlist);
        assertEquals("@" + other.nick, names.getAdapter().getItem(0));
        assertEquals(nick, names.getAdapter().getItem(1));
        // Tapping the "@" entry inserts the nick without "@", followed by a space.
        names.performItemClick(null, 0, 0);
        assertEquals(other.nick + " ", input().getText().toString());
        // The last word is the first three letters of the nick, lowercased, with the cursor at the
        // end; the button replaces it with the full nick and a space.
        input().setText("hola " + other.nick.substring(0, 3).toLowerCase());
        input().setSelection(input().length());
        session.activity.findViewById(R.id.button_search).performClick();
        assertEquals("hola " + other.nick + " ", input().getText().toString());
        input().setText("");
        session.show("status");
        // On the server page there are no names to list, so no dialog opens.
        session.activity.findViewById(R.id.button_search).performClick();
        assertNull(session.dialog());
    }
}
