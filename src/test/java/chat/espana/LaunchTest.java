/*
 * Checks that starting the app as a launcher would ends on LoginActivity, running under the Chatsi
 * Application, with the login screen's main controls visible.
 */
package chat.espana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import chat.espana.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher, as the manifest names it, opens the login screen under the app's Application. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        // StartApp.launch starts the manifest's launcher activity, then starts the activity that
        // one opened, so the splash step is passed through.
        Activity activity = StartApp.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof Chatsi);
        assertTrue(activity instanceof LoginActivity);
        // If any of these ids is missing from the layout, findViewById returns null and the loop
        // fails with a NullPointerException rather than an assertion.
        for (int id : new int[]{R.id.nick, R.id.check_terms, R.id.check_pass, R.id.conectar, R.id.menu, R.id.change_theme}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
