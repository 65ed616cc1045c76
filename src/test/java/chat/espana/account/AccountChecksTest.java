/*
 * Drives the account screen's forms through AccountScreen and checks which message each bad input
 * or server STATUS produces. The helper refused types one row of values into a form, presses its
 * button and waits for a snackbar carrying the expected string. Rows that break a local rule never
 * reach the server. Rows that pass locally go out as HTTP posts, so those checks depend on the
 * server's STATUS codes. Tests reuse the shared account, and post() confirms afterwards that
 * nothing on the server changed.
 */
package chat.espana.account;

import static chat.espana.account.AccountScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.view.View;
import android.widget.EditText;

import chat.espana.R;
import chat.espana.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account screen's form checks and its answers to cuenta.php's STATUS codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {

    /** Fills the form {@code ids} with {@code values}, presses {@code button}, expects the snackbar {@code message}. */
    private static void refused(AccountScreen s, View v, int[] ids, int button, Object[][] cases) throws Exception {
        // Each case row holds the expected string resource first, then one value per id in the
        // same order. A row shorter than ids.length + 1 throws ArrayIndexOutOfBoundsException.
        for (Object[] c : cases) {
            for (int i = 0; i < ids.length; i++)
                s.type(v, ids[i], (String) c[i + 1]);
            s.click(v, button);
            // awaitSnackbar matches only a snackbar it has not seen before, so two rows that
            // expect the same message are still told apart.
            s.awaitSnackbar((Integer) c[0]);
        }
    }

    @Test
    public void loginRegisterRecoverFormChecks() throws Exception {
        AccountScreen s = new AccountScreen();
        // An empty nick and a blank password must each be refused on the login form.
        refused(s, s.shown("FRAGMENT_LOGIN"), new int[]{R.id.nick, R.id.pass}, R.id.login, new Object[][]{
                {R.string.profile_invalid_data, "", "secret1"},
                {R.string.profile_invalid_data, "abcdef", " "},
        });

        // nick("") returns six random letters, so the address is new on each run. The same address
        // fills both e-mail fields, so only the field under test breaks a rule.
        String mail = "zz" + nick("") + "@gmail.com";
        s.click(s.shown("FRAGMENT_LOGIN"), R.id.signup);
        View v = s.shown("FRAGMENT_REGISTER");
        // The register fragment's proceed button is pressed before the fields are typed, as the
        // register test in AccountJobsTest also does.
        s.click(v, R.id.proceed);
        // Every row but the last breaks exactly one local rule while its other values are valid.
        // The last row is valid locally but uses the already registered shared nick, so the
        // refusal comes back from the server.
        refused(s, v, new int[]{R.id.reg_nick, R.id.reg_clave, R.id.reg_correo, R.id.reg_correo2}, R.id.register, new Object[][]{
                {R.string.validation_blank_nickname, " ", "secret1", mail, mail},
                {R.string.validation_short_nickname, "abc", "secret1", mail, mail},
                {R.string.validation_invalid_nickname, "4abcd", "secret1", mail, mail},
                {R.string.validation_dash_nickname, "a_b-c_d", "secret1", mail, mail},
                {R.string.validation_password_empty, "abcdef", "", mail, mail},
                {R.string.validation_password_short, "abcdef", "12345", mail, mail},
                {R.string.validation_email_empty, "abcdef", "secret1", "", mail},
                {R.string.validation_email_invalid, "abcdef", "secret1", "a@b", mail},
                {R.string.validation_email_gmail, "abcdef", "secret1", "a@yahoo.com", mail},
                {R.string.validation_email_nomatch, "abcdef", "secret1", mail, "x" + mail},
                {R.string.apache_register_response2, shared(), "secret1", mail, mail},   // the stand-in's answer
        });

        // toolbar_back is looked up from the window's decor view, which covers the whole screen
        // rather than only the fragment's view. Pressing it returns to the login fragment.
        s.click(s.cuenta.getWindow().getDecorView(), R.id.toolbar_back);
        s.click(s.shown("FRAGMENT_LOGIN"), R.id.recover);
        v = s.shown("FRAGMENT_RECOVER");
        // The recover form has no password field, so each row carries a nick and two e-mail
        // addresses. In the last row the shared nick's registered address is nick + "@gmail.com",
        // which differs from the "zz" address typed here.
        refused(s, v, new int[]{R.id.reg_nick, R.id.reg_correo, R.id.reg_correo2}, R.id.recover, new Object[][]{
                {R.string.validation_short_nickname, "abc", mail, mail},
                {R.string.validation_invalid_nickname, "4abcd", mail, mail},
                {R.string.validation_email_empty, "abcdef", " ", mail},
                {R.string.validation_email_invalid, "abcdef", "a@b", mail},
                {R.string.validation_email_nomatch, "abcdef", mail, ""},
                {R.string.alert_invalid_data, shared(), mail, mail},   // not the account's e-mail: lost_pass STATUS 0
        });
    }

    @Test
    public void securityFormChecks() throws Exception {
        // The security view is entry 2 of the account menu, and reaching it requires a successful
        // login.
        AccountScreen s = new AccountScreen();
        s.login(shared(), "secret1", "FRAGMENT_ACCOUNT");
        s.menu(2);
        View v = s.shown("FRAGMENT_SECURITY");
        // checkBoxClave is ticked before the password fields are filled, as changePassword does.
        s.click(v, R.id.checkBoxClave);
        refused(s, v, new int[]{R.id.edit_clave, R.id.edit_clave2}, R.id.cambiar_clave, new Object[][]{
                {R.string.validation_password_empty, " ", ""},
                {R.string.validation_password_short, "abcd", "abcd"},
                {R.string.validation_password_invalid, "abc.def", "abc.def"},
                {R.string.validation_password_nomatch, "abcdef", "abcdeg"},
        });
        // The delete dialog asks for a code. The test expects "0" to be refused as that code.
        s.click(v, R.id.borrar_cuenta);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.delete_code)).setText("0");
        accept();
        s.awaitSnackbar(R.string.profile_delete_code_error);
        // The shared account still logs in with its old password, so none of the refused inputs
        // changed the password or removed the account.
        assertEquals(1, post("/app/cuenta.php", "nombre", shared(), "clave", "secret1"));   // nothing changed
    }

    @Test
    public void loginStatusAnswers() throws Exception {
        AccountScreen s = new AccountScreen();
        // Passing null as the next fragment skips the wait for a new fragment, because the login
        // view stays on screen.
        s.login(shared(), "wrong1", null);   // STATUS 2: refused, the screen stays
        s.awaitSnackbar(R.string.apache_account_response2);
        // nick("none") is a random nick that was never registered, so the server answers that the
        // account does not exist.
        s.login(nick("none"), "secret1", null);   // STATUS 4: told, then logged out
        awaitDialog(s.cuenta, R.string.apache_account_response4);
        accept();
        // result() also hands the screen's result intent to LoginActivity, as the system would on
        // return.
        assertTrue(s.result().getBooleanExtra("chat_profile_logout", false));
    }

    /**
     * STATUS 6. An account is suspended only by the stand-in's start (WEBSERVER_SUSPENDED, which
     * stubs/run.sh sets to "suspendido"); against a stand-in started otherwise this test is skipped.
     */
    @Test
    public void suspendedAccount() throws Exception {
        // The registration's STATUS is not checked, so a rerun against an already registered
        // "suspendido" account still goes on.
        post("/app/reg_data.php", "nombre", "suspendido", "clave", "clave123", "correo", "suspendido@gmail.com", "correo2", "suspendido@gmail.com");
        // Any answer other than 6 skips the rest of the test instead of failing it.
        assumeTrue(post("/app/cuenta.php", "nombre", "suspendido", "clave", "clave123") == 6);
        AccountScreen s = new AccountScreen();   // typed login: refused, the screen stays
        s.login("suspendido", "clave123", null);
        s.awaitSnackbar(R.string.apache_account_response6);
        assertTrue(!s.cuenta.isFinishing());

        // The credentials are written to the app's saved settings, so the next AccountScreen logs
        // in with them without any typing.
        AppSettings prefs = new AppSettings(s.cuenta);   // saved login: refused and logged out
        prefs.setAuth(true);
        prefs.setMyNick("suspendido");
        prefs.setMyPass("clave123");
        AccountScreen t = new AccountScreen();
        // Nothing is clicked on the second screen; it must finish on its own once the saved login
        // is refused.
        await(t.cuenta::isFinishing);
        assertTrue(t.result().getBooleanExtra("chat_profile_logout", false));
    }
}
