package chat.espana.login;

import static chat.espana.login.LoginSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import chat.espana.R;
import chat.espana.activity.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and server answers the login jobs rest on: nick checks and the cuenta.php STATUS branches. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /** The suspended account of the stand-in, when it was started with one (stubs/run.sh does). */
    private static final String SUSPENDED = System.getenv("WEBSERVER_SUSPENDED") == null ? null
            : System.getenv("WEBSERVER_SUSPENDED").split(",")[0];

    @Test
    public void nickRules() throws Exception {
        LoginActivity a = launch();
        String blank = a.getString(R.string.validation_blank_nickname), small = a.getString(R.string.validation_short_nickname),
                bad = a.getString(R.string.validation_invalid_nickname), dash = a.getString(R.string.validation_dash_nickname);
        // nick typed -> snackbar; null: the rules pass and the unticked terms box asks for the age
        String[][] cases = {{"", blank}, {"   ", blank}, {"abc", small}, {" a b c ", small}, {"1abc", bad},
                {"ab.cd", bad}, {"ñandu", bad}, {"a_b-c_d", dash}, {"a___", dash}, {"a-b_cd", null},
                {" ab cd ", null}, {"x[]{}|^`\\", null}};
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.nick)).setText(c[0]);
            a.findViewById(R.id.conectar).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (c[1] == null) {
                assertEquals(c[0], a.getString(R.string.dialog_age_text), dialogText());
                press(DialogInterface.BUTTON_NEGATIVE);
            } else {
                assertTrue(c[0], shown(a, c[1]));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the snackbar goes
        }
    }

    /** Password box (AccountLoginTask): 1/3/5 lock the nick, 2/4/6 show their message and untick the box. */
    @Test
    public void passwordBoxStatusBranches() throws Exception {
        String success = RuntimeEnvironment.getApplication().getString(R.string.login_success);
        Object[][] cases = {{account("LgPerfilOff", "off"), PASS, success}, {account("LgSinPerfil", null), PASS, success},
                {account("LgPerfil", "usuario"), "otra1234", R.string.apache_account_response2},
                {freshNick(), PASS, R.string.apache_account_response4},
                {SUSPENDED == null ? null : account(SUSPENDED, null), PASS, R.string.apache_account_response6}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                continue;   // no suspended account on this stand-in
            }
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            LoginActivity a = launch();
            String message = c[2] instanceof String ? (String) c[2] : a.getString((Integer) c[2]);
            passwordLogin(a, (String) c[0], (String) c[1]);
            waitFor(() -> shown(a, message));
            boolean locked = message.equals(success);
            assertEquals(c[0] + "", locked ? View.VISIBLE : View.GONE, a.findViewById(R.id.close_sesion).getVisibility());
            assertEquals(locked, ((CheckBox) a.findViewById(R.id.check_pass)).isChecked());
            assertEquals(locked ? PASS : "", settings().getMyPass());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the snackbar goes, so the next is not queued
        }
    }

    /** Connect with a saved password (LoginAndConnectTask): 2/4/6 show their dialog and do not connect. */
    @Test
    public void savedPasswordStatusBranches() throws Exception {
        Object[][] cases = {{account("LgPerfil", "usuario"), "otra1234", R.string.apache_account_response2},
                {freshNick(), PASS, R.string.apache_account_response4},
                {SUSPENDED == null ? null : account(SUSPENDED, null), PASS, R.string.apache_account_response6}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                continue;
            }
            savedLogin((String) c[0], (String) c[1]);
            LoginActivity a = launch();
            a.findViewById(R.id.conectar).performClick();
            waitFor(() -> a.getString((Integer) c[2]).equals(dialogText()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
