/*
 * Opens the help page from the drawer, checks the page it loads, then does a pull to refresh and
 * closes it. Robolectric's web view fetches nothing, so the test fetches the loaded URL itself
 * with OkHttp. It then calls the client's page-finished callback itself, and reaches the end of
 * the spinner's animation by reflection. Back pops the help fragment.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.espana.R;
import chat.espana.chat.ChatSession;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J37: the drawer's help item opens the help page from the web stand-in, with pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpPageLoadsAndPullRefreshes() throws Exception {
        ChatSession s = ChatSession.connect(unique("hlp"));
        s.nav(R.id.nav_help);
        View page = s.activity.getSupportFragmentManager().findFragmentByTag("fragment_help").getView();
        WebView web = page.findViewById(R.id.webview);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe);
        String url = shadowOf(web).getLastLoadedUrl();
        // The spinner is on from the moment the load starts, and stays on until the page-finished
        // call below.
        assertTrue(swipe.isRefreshing());

        // What the web view fetches (Robolectric's web view loads nothing), then its page-finished call.
        try (Response help = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("https://www.helpdesk.example/help/index.php?lang=es", url);
            assertTrue(help.isSuccessful() && help.body().string().contains("<h2>Ayuda</h2>"));
        }
        // The page-finished call turns the spinner off and makes the web view visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Pull down: the spinner's animation ends (a device calls View.onAnimationEnd; Robolectric
        // runs view animations without it) and the page reloads.
        long t = SystemClock.uptimeMillis();
        // A touch down at y 10, moves in 20-pixel steps down to 400 and an up make a drag long
        // enough for the layout to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Child 1 of the layout is the view whose animation has to end before the reload; the
        // check below counts exactly one reload.
        animationEnd.invoke(swipe.getChildAt(1));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(swipe.isRefreshing());

        page.findViewById(R.id.toolbar_back).performClick();
        idle(500);
        // Back removes the help fragment, leaving the fragment manager empty.
        assertTrue(s.activity.getSupportFragmentManager().getFragments().isEmpty());
        s.close();
    }
}
