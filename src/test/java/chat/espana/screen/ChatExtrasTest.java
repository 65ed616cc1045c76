/*
 * Tests three chat-screen extras on a connected ChatSession: the emoji keyboard popup, the
 * three-step showcase tutorial, and the ad-ready path when no ad has loaded. showcase() finds a
 * tutorial step laid directly on the decor view. settle() pumps the drawer's scrolling, because
 * nothing draws frames here. Each test closes its session at the end.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.texts;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.chat.ChatSession;
import chat.espana.core.AdReceiver;
import chat.espana.showcaseview.ShowcaseView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J41 emoji keyboard, J44 first-chat tutorial, J45 the ad path with the ads stand-in (no ad). */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasTest {

    private static ShowcaseView showcase(ChatActivity activity) {
        // Idles for 300 ms first, so a step that is posted after the previous click is attached
        // before the search; a null result means no step is on screen.
        idle(300);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The drawer slides on the frames a device draws; Robolectric draws none. */
    private static void settle(DrawerLayout drawer) {
        // Ten rounds of 50 ms idle, each followed by computeScroll, give 500 ms of drawer motion
        // in all.
        for (int i = 0; i < 10; i++) {
            idle(50);
            drawer.computeScroll();
        }
    }

    @Test
    public void emojiKeyboardTogglesAndInserts() {
        ChatSession s = ChatSession.connect(unique("emo"));
        View button = s.activity.findViewById(R.id.button_emoticon);
        // The emoji button starts disabled just after connecting; only after 2 s of looper time
        // does the click open the keyboard.
        assertFalse(button.isEnabled());
        idle(2000);
        button.performClick();
        PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keyboard.isShowing() && button.isSelected());
        GridView grid = (GridView) keyboard.getContentView();
        // Clicking grid positions 0 and 1 appends their characters to the input in click order,
        // which the next check compares as one string.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("\uD83D\uDE00\uD83D\uDE01", ((TextView) s.activity.findViewById(R.id.input)).getText().toString());
        // A long click on send closes the popup and deselects the emoji button.
        s.activity.findViewById(R.id.button_send).performLongClick();
        assertFalse(keyboard.isShowing() || button.isSelected());
        s.close();
    }

    @Test
    public void tutorialShowsThreeStepsOnce() {
        ChatSession s = ChatSession.connect(unique("tut"));
        // Each step must show its own text, and clicking the third child of its first child moves
        // on to the next step.
        for (int text : new int[]{R.string.tutorial_chat_1, R.string.tutorial_chat_2, R.string.tutorial_chat_3}) {
            ShowcaseView step = showcase(s.activity);
            assertTrue(texts(step).contains(s.activity.getString(text)));
            ((ViewGroup) step.getChildAt(0)).getChildAt(2).performClick();
        }
        assertNull(showcase(s.activity));
        // A new ChatActivity in the same process shows no step, so the tutorial's seen state is
        // kept beyond the first activity instance.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class,
                new Intent(s.activity, ChatActivity.class)).setup().get();
        assertNull(showcase(again));
        s.close();
    }

    @Test
    public void readyAdWithNoAdLetsTheActionGoOn() throws Exception {
        ChatSession s = ChatSession.connect(unique("ads"));
        // The service's ad timer tick, 14 minutes in: the ad is due and the screen is told.
        Field ready = s.service.getClass().getDeclaredField("adReady");
        ready.setAccessible(true);
        ready.set(s.service, true);
        s.service.sendBroadcast(AdReceiver.buildAdIntent(AdReceiver.BROAD_AD_READY, true));
        idle(100);

        DrawerLayout drawer = s.activity.findViewById(R.id.drawer_chat);
        s.activity.findViewById(R.id.button_menu).performClick();
        settle(drawer);
        // With an ad due, the menu button shows the wait dialog carrying alert_ad instead of
        // opening the drawer.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing() && texts(wait.getWindow().getDecorView())
                .contains(s.activity.getString(R.string.alert_ad)));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // After 3.6 s the wait ends: the dialog is gone, the ready flag is cleared and no ad is
        // held, so the next menu click opens the drawer as usual.
        idle(3600);
        assertFalse(wait.isShowing() || s.service.isAdReady());
        assertNull(s.service.getAd());
        s.activity.findViewById(R.id.button_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        s.close();
    }
}
