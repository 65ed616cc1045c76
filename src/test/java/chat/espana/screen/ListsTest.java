/*
 * Checks the drawer's favourites and blocked-user dialogs against a connected session. It first
 * shows each empty message, then fills both lists through the activity's own add and block calls,
 * and removes the entries again by swipe and by close button. After each removal it checks both
 * the rows on screen and what FavoriteList or IgnoreList loads from storage. Rows are read by
 * child index, so removing the first row moves the next one up to index 0. swipe and close both
 * idle afterwards so the list has settled before the next assertion reads it.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.texts;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.chat.ChatSession;
import chat.espana.chat.ChatSession.IrcClient;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J30: the drawer's favourites and blocked lists: empty message, sorted rows, a swipe or a row's close button removes. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** A finger swipe across the row at the position, from one side to the other. */
    private static void swipe(RecyclerView list, int position, int fromX, int toX) {
        View row = list.getChildAt(position);
        // The vertical midpoint of the row, kept for every event so the whole gesture stays inside
        // that one row.
        int y = row.getTop() + row.getHeight() / 2;
        // Every event shares the down time t. Event times step by 20 ms, and the up at t + 220
        // comes after the last move at t + 200.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps using integer division: swiping from 10 to 300, the first move is at
            // 10 + 290 * 1 / 10 = 39 and the tenth lands on 300.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
        // Gives the swipe-out and the adapter update time to finish before the caller reads the
        // rows.
        idle(1000);
    }

    /** Taps the close button of the row at the position. */
    private static void close(RecyclerView list, int position) {
        // The position is a visible child index, not an adapter position.
        list.getChildAt(position).findViewById(R.id.item_close).performClick();
        idle(1000);
    }

    @Test
    public void favouritesAndBlockedListsShowSortedAndSwipeRemoves() throws Exception {
        ChatSession s = ChatSession.connect(unique("lst"));
        IrcClient ana = new IrcClient(unique("ana"));
        View screen = s.activity.getWindow().getDecorView();
        s.nav(R.id.nav_favorites);
        // Before anything is added, each dialog shows only its empty-list message.
        assertTrue(texts(screen).contains(s.activity.getString(R.string.fav_list_empty)));
        s.nav(R.id.nav_blocks);
        assertTrue(texts(screen).contains(s.activity.getString(R.string.block_list_empty)));

        // What the user sheet's favourite and block items call.
        for (String nick : new String[]{"zeta", "alfa", "mike"}) {
            s.activity.addFavorite(nick);
        }
        // The second block uses ana's real nick in lower case, so ana is a live client that can
        // receive the blocked NOTICE checked next.
        s.activity.blockUser("c0de1", "pepe");
        s.activity.blockUser("c0de2", ana.nick.toLowerCase());
        ana.expect("NOTICE " + ana.nick + " :" + s.activity.getString(R.string.blocked_message));

        s.nav(R.id.nav_favorites);
        Dialog favourites = ShadowDialog.getLatestDialog();
        RecyclerView list = favourites.findViewById(R.id.fav_list);
        // The entries were added as zeta, alfa, mike but are shown upper-cased and sorted, and the
        // title counts them.
        assertEquals("Favoritos (3)\nALFA\nMIKE\nZETA\n", texts(favourites.findViewById(R.id.toolbar_title)) + texts(list));
        // A left-to-right swipe on row 0, which is ALFA, removes it.
        swipe(list, 0, 10, 300);
        assertEquals("MIKE\nZETA\n", texts(list));
        // Storage keeps insertion order minus the removed entry, so it is not sorted the way the
        // rows are.
        assertEquals(Arrays.asList("zeta", "mike"), new FavoriteList().load(s.activity));
        close(list, 0);
        close(list, 0);   // the row moved up by the first removal, not bound again
        assertEquals("", texts(list));
        assertTrue(new FavoriteList().load(s.activity).isEmpty());

        s.nav(R.id.nav_blocks);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.block_list);
        // The row order depends on how ana's generated nick sorts against PEPE, so pepe's index is
        // looked up first.
        int pepe = texts(list.getChildAt(0)).equals("PEPE\n") ? 0 : 1;
        swipe(list, pepe, 300, 10);
        assertEquals(ana.nick.toUpperCase() + "\n", texts(list));
        // IgnoreList maps each block code to the lower-cased nick.
        assertEquals(Collections.singletonMap("c0de2", ana.nick.toLowerCase()), new IgnoreList().load(s.activity));
        // Blocks pepe again so the close button can be tested on two rows.
        s.activity.blockUser("c0de1", "pepe");
        s.nav(R.id.nav_blocks);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.block_list);
        close(list, 0);
        close(list, 0);
        assertEquals("", texts(list));
        assertTrue(new IgnoreList().load(s.activity).isEmpty());
        s.close();
        ana.close();
    }
}
