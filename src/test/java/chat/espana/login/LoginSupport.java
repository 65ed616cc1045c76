package chat.espana.login;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import chat.espana.R;
import chat.espana.StartApp;
import chat.espana.activity.LoginActivity;
import chat.espana.prefs.AppSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the login tests: launching, waiting for tasks, reading the screen, preparing accounts. */
final class LoginSupport {

    static final String PASS = "clave123";

    private LoginSupport() {
    }

    static AppSettings settings() {
        return new AppSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * The login screen as the launcher opens it, for a returning user (the first-run tutorial is J1's), with
     * the manifest's normal permissions granted as at install.
     */
    static LoginActivity launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        settings().setFirstMain(false);
        return (LoginActivity) StartApp.launch();
    }

    static String freshNick() {
        return "Lg" + (100000 + new Random().nextInt(900000));
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads), at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** True when a shown view of the activity (e.g. a snackbar) has this text. */
    static boolean shown(Activity activity, String text) {
        return has(activity.getWindow().getDecorView(), text);
    }

    private static boolean has(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the latest dialog if it is showing (the app's dialogs put it in text1), else null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text1);
        return text == null ? null : text.getText().toString();
    }

    /** Input preparation: an account on the stand-in as the account screen makes it; condicion null = no profile. */
    static String account(String nick, String condicion) throws Exception {
        String login = "nombre=" + nick + "&clave=" + PASS;
        post("reg_data.php", login + "&correo=" + nick.toLowerCase() + "@example.com&correo2=" + nick.toLowerCase() + "@example.com");
        if (condicion != null) {
            post("new_data.php", login + "&pais=ES&ciudad=Madrid&sexo=H&edad=30");
            post("change_status.php", login + "&status=" + condicion);
        }
        return nick;
    }

    /** Clicks a button of the latest dialog. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The password box as a user works it: box, "yes" in the confirm dialog, the password, accept. */
    static void passwordLogin(LoginActivity a, String nick, String password) {
        ((EditText) a.findViewById(R.id.nick)).setText(nick);
        a.findViewById(R.id.check_pass).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The state a password login leaves (J4): nick, password and terms saved, nick locked. */
    static void savedLogin(String nick, String password) {
        settings().setMyTerms(true);
        settings().setAuth(true);
        settings().setMyNick(nick);
        settings().setMyPass(password);
    }

    private static void post(String page, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.userhub.example/app/" + page).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().readAllBytes();
    }
}
