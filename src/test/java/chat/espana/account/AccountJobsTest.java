/*
 * Runs one test per account job, each on a fresh AccountScreen that launches the app, presses the
 * account button and builds CuentaActivity from the intent sent with request 1235. Fragments are
 * reached by tag and awaited until resumed, while dialogs and snackbars are awaited by their
 * string resources. Outcomes are checked both on screen and by posting straight to cuenta.php for
 * its STATUS. Tests that change or delete an account create their own with nick(...). Tests that
 * leave state as they found it use shared(), which carries profile P (Chile, Talca, Mujer, 30,
 * hola, En Pareja, feliz).
 */
package chat.espana.account;

import static chat.espana.account.AccountScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import chat.espana.R;
import chat.espana.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The account screen's jobs (J11–J21), one test each, through CuentaActivity as LoginActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The view must exist and be a TextView. Otherwise this throws a NullPointerException or a
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void logInShowsProfile() throws Exception {   // J11
        String nick = shared();
        AccountScreen s = new AccountScreen();
        // Each expected text below comes from profile P, as account() stores it for the shared
        // nick.
        View v = s.login(nick, "secret1", "FRAGMENT_ACCOUNT");
        // The nick is shown upper-cased.
        assertEquals(nick.toUpperCase(), text(v, R.id.profile_nick));
        assertEquals("Edad: 30, Sexo: Mujer", text(v, R.id.profile_gender));
        assertEquals("Ubicación: Chile Talca", text(v, R.id.profile_ubication));
        assertEquals("Estado: En pareja", text(v, R.id.profile_dating));
        assertEquals("hola", text(v, R.id.profile_comments));
        // The leading space is part of the expected text.
        assertEquals(" 0 días", text(v, R.id.profile_time));
        // The emoticon is checked by the drawable resource it was created from, which for the mood
        // "feliz" is i_feliz.
        assertEquals(R.drawable.i_feliz, Shadows.shadowOf(((ImageView) v.findViewById(R.id.profile_emoticon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void register() throws Exception {   // J12
        String nick = nick("reg");
        AccountScreen s = new AccountScreen();
        s.click(s.shown("FRAGMENT_LOGIN"), R.id.signup);
        View v = s.shown("FRAGMENT_REGISTER");
        // The register fragment sets the toolbar title to the login_signin string.
        assertEquals(s.cuenta.getString(R.string.login_signin), s.title());
        s.click(v, R.id.proceed);
        s.type(v, R.id.reg_nick, nick);
        s.type(v, R.id.reg_clave, "secret1");
        s.type(v, R.id.reg_correo, nick + "@gmail.com");
        s.type(v, R.id.reg_correo2, nick + "@gmail.com");
        s.click(v, R.id.register);
        awaitDialog(s.cuenta, R.string.profile_register_success);
        accept();
        s.shown("FRAGMENT_LOGIN");
        // STATUS 5 shows that the account exists with its password but has no profile yet.
        assertEquals(5, post("/app/cuenta.php", "nombre", nick, "clave", "secret1"));   // registered, no profile yet
    }

    @Test
    public void recoverPassword() throws Exception {   // J13
        String nick = shared();
        AccountScreen s = new AccountScreen();
        s.click(s.shown("FRAGMENT_LOGIN"), R.id.recover);
        View v = s.shown("FRAGMENT_RECOVER");
        s.type(v, R.id.reg_nick, nick);
        s.type(v, R.id.reg_correo, nick + "@gmail.com");
        s.type(v, R.id.reg_correo2, nick + "@gmail.com");
        // The addresses match the shared account's registered e-mail, so recovery succeeds. In
        // AccountChecksTest, a different address gets STATUS 0 instead.
        s.click(v, R.id.recover);
        awaitDialog(s.cuenta, R.string.profile_recover_success);
        accept();
        s.shown("FRAGMENT_LOGIN");
    }

    @Test
    public void createProfile() throws Exception {   // J14: cuenta STATUS 5 opens profile creation
        String nick = nick("new");
        // The account is created without a profile, so the login answer is STATUS 5 and the
        // welcome dialog leads to profile creation.
        account(nick, "secret1", false);
        AccountScreen s = new AccountScreen();
        s.login(nick, "secret1", null);
        awaitDialog(s.cuenta, R.string.profile_welcome);
        accept();
        View v = s.shown("FRAGMENT_NEW");
        // Back is refused here: the screen shows profile_need_create and stays on the new-profile
        // fragment.
        s.cuenta.onBackPressed();   // no way back before the profile exists
        s.awaitSnackbar(R.string.profile_need_create);
        ((Spinner) v.findViewById(R.id.edit_pais)).setSelection(14);   // España
        s.type(v, R.id.edit_ciudad, "Cádiz");
        // Only the country and city are set; the other fields keep their defaults. The account
        // view that follows shows the saved location.
        s.click(v, R.id.edit_button1);
        v = s.shown("FRAGMENT_ACCOUNT");
        assertEquals("Ubicación: España Cádiz", text(v, R.id.profile_ubication));
    }

    @Test
    public void editProfile() throws Exception {   // J15
        String nick = nick("edit");
        account(nick, "secret1", true);
        AccountScreen s = new AccountScreen();
        s.login(nick, "secret1", "FRAGMENT_ACCOUNT");
        s.menu(0);
        View v = s.shown("FRAGMENT_EDIT");
        int[] spinners = {R.id.edit_pais, R.id.edit_sexo, R.id.edit_edad, R.id.edit_estado, R.id.edit_emoticon};
        // The spinners must open on the positions that hold profile P's stored values.
        int[] saved = {6, 2, 12, 3, 9};   // Chile, Mujer, 30, En Pareja, feliz
        int[] next = {20, 1, 2, 1, 14};   // Mexico, Hombre, 20, Soltero/a, timido
        for (int i = 0; i < spinners.length; i++) {
            // Each spinner's saved position is checked before it is changed to the new one.
            assertEquals(saved[i], ((Spinner) v.findViewById(spinners[i])).getSelectedItemPosition());
            ((Spinner) v.findViewById(spinners[i])).setSelection(next[i]);
        }
        assertEquals("Talca", text(v, R.id.edit_ciudad));
        assertEquals("hola", text(v, R.id.edit_comentarios));
        s.type(v, R.id.edit_ciudad, "Puebla");
        s.click(v, R.id.edit_button2);   // saved, then the profile is loaded again
        v = s.shown("FRAGMENT_ACCOUNT");
        // The new positions 1 and 2 in the sex and age spinners come back from the server as
        // "Hombre" and 20 once the profile is reloaded.
        assertEquals("Edad: 20, Sexo: Hombre", text(v, R.id.profile_gender));
        assertEquals("Ubicación: México Puebla", text(v, R.id.profile_ubication));
        assertEquals("Estado: Soltero/a", text(v, R.id.profile_dating));
    }

    @Test
    public void changePassword() throws Exception {   // J18
        String nick = nick("pass");
        account(nick, "secret1", true);
        AccountScreen s = new AccountScreen();
        s.login(nick, "secret1", "FRAGMENT_ACCOUNT");
        s.menu(2);
        View v = s.shown("FRAGMENT_SECURITY");
        // The security view shows the current password in plain text.
        assertEquals("Contraseña: secret1", text(v, R.id.pass_text));
        s.click(v, R.id.checkBoxClave);
        s.type(v, R.id.edit_clave, "otra22");
        s.type(v, R.id.edit_clave2, "otra22");
        s.click(v, R.id.cambiar_clave);
        awaitDialog(s.cuenta, R.string.profile_change_pass_succes);
        // The success dialog ends with the new password.
        assertTrue(dialogText().endsWith(": otra22"));
        accept();
        // Accepting the dialog finishes the screen with the logout flag set.
        assertTrue(s.result().getBooleanExtra("chat_profile_logout", false));
        // The new password logs in (STATUS 1) and the old one is refused (STATUS 2).
        assertEquals(1, post("/app/cuenta.php", "nombre", nick, "clave", "otra22"));
        assertEquals(2, post("/app/cuenta.php", "nombre", nick, "clave", "secret1"));
    }

    @Test
    public void disableAndEnableProfile() throws Exception {   // J19 (leaves the shared account enabled)
        AccountScreen s = new AccountScreen();
        s.login(shared(), "secret1", "FRAGMENT_ACCOUNT");
        // The loop disables the profile, then enables it again, so the shared account ends up
        // enabled for the other tests.
        for (boolean on : new boolean[]{false, true}) {
            s.menu(2);
            View v = s.shown("FRAGMENT_SECURITY");
            // The toggle is checked while the profile is enabled. On the first pass (on = false)
            // it must be checked; after disabling, the second pass must find it unchecked.
            assertEquals(!on, ((ToggleButton) v.findViewById(R.id.status_toggle)).isChecked());
            s.click(v, R.id.status_toggle);
            assertTrue(dialogText().contains(s.cuenta.getString(on ? R.string.profile_enabled : R.string.profile_disabled)));
            accept();
            // After the dialog is accepted, the account fragment must be resumed again before the
            // menu is opened on the next pass.
            await(() -> s.fragment("FRAGMENT_ACCOUNT") != null && s.fragment("FRAGMENT_ACCOUNT").isResumed());
            if (!on)
                s.awaitSnackbar(R.string.profile_you_disabled);
        }
        assertEquals(1, post("/app/cuenta.php", "nombre", shared(), "clave", "secret1"));
    }

    @Test
    public void deleteAccount() throws Exception {   // J20
        String nick = nick("del");
        account(nick, "secret1", true);
        AccountScreen s = new AccountScreen();
        s.login(nick, "secret1", "FRAGMENT_ACCOUNT");
        s.menu(2);
        s.click(s.shown("FRAGMENT_SECURITY"), R.id.borrar_cuenta);
        String shown = dialogText();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.delete_code)).setText(shown.substring(shown.lastIndexOf(' ') + 1));
        accept();
        // After a confirmed delete, the screen finishes on its own.
        await(s.cuenta::isFinishing);
        assertTrue(s.result().getBooleanExtra("chat_profile_logout", false));
        // STATUS 4 shows that the account no longer exists.
        assertEquals(4, post("/app/cuenta.php", "nombre", nick, "clave", "secret1"));
    }

    @Test
    public void logOutFromMenu() throws Exception {   // J21
        AccountScreen s = new AccountScreen();
        s.login(shared(), "secret1", "FRAGMENT_ACCOUNT");
        // Menu entry 3 logs out at once and finishes with RESULT_OK.
        s.menu(3);
        Intent result = s.result();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(s.cuenta).getResultCode());
        assertTrue(result.getBooleanExtra("chat_profile_logout", false));
    }

    @Test
    public void backNavigation() throws Exception {
        AccountScreen t = new AccountScreen();   // from the login view it just closes
        t.shown("FRAGMENT_LOGIN");
        t.cuenta.onBackPressed();
        assertTrue(t.cuenta.isFinishing());
        // Leaving from the login view sets no result intent, so the caller gets no logout flag.
        assertNull(Shadows.shadowOf(t.cuenta).getResultIntent());

        AccountScreen s = new AccountScreen();
        // Both the sign-up and the recover views must return to the login view through
        // toolbar_back.
        for (int button : new int[]{R.id.signup, R.id.recover}) {
            s.click(s.shown("FRAGMENT_LOGIN"), button);
            s.shown(button == R.id.signup ? "FRAGMENT_REGISTER" : "FRAGMENT_RECOVER");
            s.click(s.cuenta.getWindow().getDecorView(), R.id.toolbar_back);
        }
        s.login(shared(), "secret1", "FRAGMENT_ACCOUNT");
        // Menu entries 0 (edit) and 2 (security) each return to the account view on back.
        for (int item : new int[]{0, 2}) {
            s.menu(item);
            s.shown(item == 0 ? "FRAGMENT_EDIT" : "FRAGMENT_SECURITY");
            s.cuenta.onBackPressed();
            s.shown("FRAGMENT_ACCOUNT");
        }
        s.cuenta.onBackPressed();   // the profile view closes the screen without logging out
        assertTrue(s.cuenta.isFinishing());
        // The result code is RESULT_OK even though the logout flag is false.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(s.cuenta).getResultCode());
        assertFalse(s.result().getBooleanExtra("chat_profile_logout", false));

        // The saved credentials make the new screen start a login on its own.
        AppSettings prefs = new AppSettings(s.cuenta);   // a saved login: back before its answer closes the screen
        prefs.setAuth(true);
        prefs.setMyNick(shared());
        prefs.setMyPass("secret1");
        // With AsyncTasks held on a paused executor, the saved-login request has not run when back
        // is pressed.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());   // its request has not returned yet
        AccountScreen u = new AccountScreen();
        // Back must close the screen while the saved login is still waiting for its answer.
        u.click(u.cuenta.getWindow().getDecorView(), R.id.toolbar_back);
        assertTrue(u.cuenta.isFinishing());

    }
}
