package chat.espana.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.StartApp;
import chat.espana.activity.CuentaActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The account screen as LoginActivity opens it (account button, request 1235), and what it shows. */
class AccountScreen {
    final Activity login;
    final CuentaActivity cuenta;
    private final Set<View> seen = new HashSet<>();   // snackbars already looked at

    AccountScreen() throws Exception {
        login = StartApp.launch();
        login.findViewById(R.id.menu).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1235, sent.requestCode);
        cuenta = Robolectric.buildActivity(CuentaActivity.class, sent.intent).setup().get();
    }

    /** A nick no other run or helper uses (letters only, 4+ chars: the app's nick rules). */
    static String nick(String prefix) {
        StringBuilder s = new StringBuilder(prefix);
        Random r = new Random();
        for (int i = 0; i < 6; i++)
            s.append((char) ('a' + r.nextInt(26)));
        return s.toString();
    }

    /** Test input preparation: POSTs a form to the stand-in as the app's HttpPoster does; returns STATUS. */
    static int post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.userhub.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("STATUS");
    }

    /**
     * The account (password "secret1", profile P) of the tests that leave it as they found it, one per
     * test JVM: the stand-in takes 30 registrations an hour from one address.
     */
    static String shared() throws Exception {
        String nick = System.getProperty("account.shared");
        if (nick == null) {
            account(nick = nick("shar"), "secret1", true);
            System.setProperty("account.shared", nick);
        }
        return nick;
    }

    /** Registers nick/pass (e-mail from the nick); with profile P (Chile, Talca, Mujer, 30, hola, En Pareja, feliz) when {@code profile}. */
    static void account(String nick, String pass, boolean profile) throws Exception {
        String mail = nick + "@gmail.com";
        assertEquals(1, post("/app/reg_data.php", "nombre", nick, "clave", pass, "correo", mail, "correo2", mail));
        if (profile)
            assertEquals(1, post("/app/new_data.php", "nombre", nick, "clave", pass, "pais", "Chile", "ciudad", "Talca",
                    "sexo", "Mujer", "edad", "30", "comentarios", "hola", "estado", "En Pareja", "animo", "feliz"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until {@code done} holds (background tasks run on real threads), up to 10 s. */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    Fragment fragment(String tag) {
        return cuenta.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the fragment with {@code tag} is the one shown and has its view. */
    View shown(String tag) throws Exception {
        await(() -> fragment(tag) != null && fragment(tag).getView() != null && fragment(tag).isResumed());
        return fragment(tag).getView();
    }

    String title() {
        return ((TextView) cuenta.findViewById(R.id.toolbar_title)).getText().toString();
    }

    void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Logs in on the login fragment; returns the view of the fragment that follows. */
    View login(String nick, String pass, String next) throws Exception {
        View v = shown("FRAGMENT_LOGIN");
        type(v, R.id.nick, nick);
        type(v, R.id.pass, pass);
        click(v, R.id.login);
        return next == null ? null : shown(next);
    }

    /** Picks an entry of the account menu (the account view's button). */
    void menu(int position) throws Exception {
        click(shown("FRAGMENT_ACCOUNT"), R.id.fab_menu);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(position);
        idle();
    }

    /** The snackbar texts on the screen. */
    List<TextView> snackbars() {
        List<TextView> out = new ArrayList<>();
        collect(cuenta.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getId() == R.id.snackbar_text)
            out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Waits for a snackbar not seen before that shows the string {@code res}, then lets its time run out:
     * a snackbar shown while another is up waits in a queue that holds it weakly, so a GC could drop it.
     */
    void awaitSnackbar(int res) throws Exception {
        String text = cuenta.getString(res);
        await(() -> snackbars().stream().anyMatch(t -> !seen.contains(t) && t.getText().toString().equals(text)));
        seen.addAll(snackbars());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The text of the dialog last shown (dialog_text / dialog_delete layouts). */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.text1) != null ? d.findViewById(R.id.text1) : d.findViewById(R.id.delete_text);
        return t == null ? "" : t.getText().toString();
    }

    /** Waits until a dialog is shown whose text starts with the string {@code res}. */
    static void awaitDialog(Activity a, int res) throws Exception {
        String text = a.getString(res);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && dialogText().startsWith(text));
    }

    /** Presses the positive button of the dialog shown. */
    static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The result the screen gave its caller, handed to LoginActivity as the system does. */
    Intent result() {
        assertEquals(true, cuenta.isFinishing());
        Intent data = shadowOf(cuenta).getResultIntent();
        shadowOf(login).receiveResult(new Intent(login, CuentaActivity.class), shadowOf(cuenta).getResultCode(), data);
        return data;
    }
}
