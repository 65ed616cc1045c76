/*
 * Drives the login screen through its jobs as a user would, under Robolectric. Each test seeds
 * preferences through LoginSupport, launches LoginActivity, and clicks its views or dialog
 * buttons. It then pumps the main looper until a background task's effect appears: a saved nick, a
 * dialog text, a snackbar or a started intent. The tests share process-wide state: the default
 * preferences behind settings(), the Chatsi singleton and AppCompatDelegate's night mode. A change
 * that would outlive its test has to be undone there, as j7 does. The server-backed jobs need
 * accounts made with account() and a reachable chat server.
 */
package chat.espana.login;

import static chat.espana.login.LoginSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.activity.CuentaActivity;
import chat.espana.activity.LoginActivity;
import chat.espana.core.ChatsiService;
import chat.espana.core.ServerReceiver;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The login screen's jobs J2–J10, each run as a user runs it, against the running stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Moves the paused main looper's clock forward by the given time and runs the posts that fall
     * due in it, so idle(5000) lets anything posted with a delay of up to 5 s run.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Nick locked with the close-session button shown, or free with it gone. */
    private static void assertLocked(LoginActivity a, boolean locked) {
        // The three checks form one state: locked means a disabled nick field, a VISIBLE
        // close-session button and isAuth true, and unlocked flips all three, so a screen that is
        // only half reset fails here.
        assertEquals(!locked, a.findViewById(R.id.nick).isEnabled());
        assertEquals(locked ? View.VISIBLE : View.GONE, a.findViewById(R.id.close_sesion).getVisibility());
        assertEquals(locked, settings().isAuth());
    }

    @Test
    public void j2GuestConnect() throws Exception {
        // With the terms already accepted, connecting skips the age dialog that an unticked terms
        // box brings up (see LoginRulesTest.nickRules).
        settings().setMyTerms(true);
        LoginActivity a = launch();
        // A random nick is not registered, so the connect goes through as a guest instead of
        // ending in the registered-nick dialog.
        String nick = freshNick();
        ((EditText) a.findViewById(R.id.nick)).setText(nick);
        a.findViewById(R.id.conectar).performClick();
        // The saved nick shows the connect task has finished; the 5 s idle after it lets that
        // task's delayed posts run before the started intent is read.
        waitFor(() -> nick.equals(settings().getMyNick()));
        idle(5000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("chat_start_service", false));
        assertEquals(nick, Chatsi.getInstance().getNick());
        assertTrue(a.isFinishing());
    }

    @Test
    public void j3RegisteredNickWithoutPassword() throws Exception {
        // An account with a profile in status usuario makes the nick registered; typing it without
        // a password ends in that dialog, and even 5 s later no activity has been started.
        String nick = account("LgPerfil", "usuario");
        settings().setMyTerms(true);
        LoginActivity a = launch();
        ((EditText) a.findViewById(R.id.nick)).setText(nick);
        a.findViewById(R.id.conectar).performClick();
        waitFor(() -> a.getString(R.string.login_nick_registered).equals(dialogText()));
        idle(5000);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void j4PasswordBox() throws Exception {
        String nick = account("LgPerfil", "usuario");
        LoginActivity a = launch();
        passwordLogin(a, nick, PASS);
        waitFor(() -> shown(a, a.getString(R.string.login_success)));
        assertLocked(a, true);
        // A successful password login stores the typed password in the preferences, which j5 and
        // j10 then reuse through savedLogin.
        assertEquals(PASS, settings().getMyPass());
    }

    @Test
    public void j5ConnectWithSavedPassword() throws Exception {
        savedLogin(account("LgPerfil", "usuario"), PASS);
        LoginActivity a = launch();
        a.findViewById(R.id.conectar).performClick();
        // The Chatsi nick being set marks the end of the login task; the idle that follows lets it
        // post the ChatActivity start.
        waitFor(() -> Chatsi.getInstance().getNick() != null);
        idle(5000);
        // The started ChatActivity binds the service and has it connect, as in the app.
        ChatsiService service = Robolectric.buildService(ChatsiService.class).create().get();
        // Any bindService to ChatsiService now returns this service's binder, so the ChatActivity
        // built next talks to the service instance the test holds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ChatsiService.class), service.onBind(null));
        Robolectric.buildActivity(ChatActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // ngircd has no NickServ: each GHOST/IDENTIFY line that reached it comes back as 401.
        waitFor(() -> toasts().size() >= 2);
        // The service's listener is stopped before asserting, so the connection does not outlive
        // the test.
        service.getListener().quit();
        // Exactly two toasts are expected, one for each line sent, both with the same server text.
        assertEquals("[No such nick or channel name, No such nick or channel name]", toasts().toString());
    }

    private static List<String> toasts() {
        // The broadcast list holds everything the application sent in this test, in order; only
        // server toasts are kept, and each is mapped to its first string extra.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(ServerReceiver.BROAD_SERVER_TOAST))
                .map(i -> i.getStringExtra(ServerReceiver.BROAD_STRING_ONE)).collect(Collectors.toList());
    }

    @Test
    public void j6AgeAndTermsDialogs() throws Exception {
        LoginActivity a = launch();
        CheckBox terms = a.findViewById(R.id.check_terms);
        // Ticking the box first shows the age dialog; accepting it opens a second dialog with the
        // terms text, and only accepting that one ticks the box and saves the terms.
        terms.performClick();
        assertEquals(a.getString(R.string.dialog_age_text), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.text));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isChecked());
        assertTrue(settings().isMyTerms());
    }

    @Test
    public void j7ThemeToggle() throws Exception {
        LoginActivity a = launch();
        // The current theme is read first, so the test holds whether the preference starts out
        // dark or light.
        boolean dark = settings().isDarkTheme();
        try {
            a.findViewById(R.id.change_theme).performClick();
            assertEquals(!dark, settings().isDarkTheme());
            assertEquals(dark ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES,
                    AppCompatDelegate.getDefaultNightMode());
        } finally {
            // The night mode is process-wide: the next tests start from the app's default again.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void j8CloseSession() throws Exception {
        // Only the preferences are seeded here; the locked screen comes from them alone, with no
        // server call.
        savedLogin("LgPerfil", PASS);
        LoginActivity a = launch();
        assertLocked(a, true);
        a.findViewById(R.id.close_sesion).performClick();
        assertEquals(a.getString(R.string.alert_close_sesion), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog has its effect within 1.5 s of looper time, and that effect is
        // asserted below.
        idle(1500);
        assertLocked(a, false);
        assertEquals("", ((EditText) a.findViewById(R.id.nick)).getText().toString());
        // The password is cleared to an empty string, not null.
        assertEquals("", settings().getMyPass());
    }

    @Test
    public void j9BackTwiceExits() throws Exception {
        LoginActivity a = launch();
        // The first back press only shows the exit snackbar and leaves the activity open; a second
        // press, made while that snackbar is still up, finishes it.
        a.onBackPressed();
        idle(100);
        assertTrue(shown(a, a.getString(R.string.login_exit)));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        idle(700);
        assertTrue(a.isFinishing());
    }

    @Test
    public void j10AccountButtonAndItsLogout() throws Exception {
        savedLogin(account("LgPerfil", "usuario"), PASS);
        LoginActivity a = launch();
        // The menu button starts CuentaActivity for a result; Robolectric records the intent but
        // does not run the activity, so the test builds it itself.
        a.findViewById(R.id.menu).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CuentaActivity.class.getName(), opened.intent.getComponent().getClassName());
        CuentaActivity cuenta = Robolectric.buildActivity(CuentaActivity.class, opened.intent).setup().get();
        // the saved login's answer first: the account view (and its menu's logout) shows only then
        waitFor(() -> cuenta.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ACCOUNT") != null);
        cuenta.logout();
        // The account screen's result code and intent are handed back to the login screen by hand,
        // which is how the login screen learns of the logout.
        shadowOf(a).receiveResult(opened.intent, shadowOf(cuenta).getResultCode(), shadowOf(cuenta).getResultIntent());
        idle(1500);
        assertLocked(a, false);
    }
}
