/*
 * Checks a user's profile dialog against the account web pages. The first test registers a nick,
 * posts its profile fields and photo over HTTP, then opens the profile from a tapped channel line
 * and checks the text, emoticon and photo. The second runs ProfileLoader for one nick in three
 * successive server states and waits for the message each state shows. post is the only way the
 * tests reach those pages, and register asserts STATUS 1 so later steps start from an existing
 * account.
 */
package chat.espana.screen;

import static chat.espana.chat.ChatSession.idle;
import static chat.espana.chat.ChatSession.texts;
import static chat.espana.chat.ChatSession.unique;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import chat.espana.R;
import chat.espana.chat.ChatSession;
import chat.espana.chat.ChatSession.IrcClient;
import chat.espana.core.ChatsiUser;
import chat.espana.core.ProfileLoader;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J29: a channel user's profile (perfil.php on the web stand-in) and its error STATUS messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Base of the account pages; post appends the page name to it.
     */
    private static final String HUB = "http://www.userhub.example/app/";
    /** A 4x3 PNG, the user's photo. */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGP4z8AARww4OQD1MQv1NXv7ggAAAABJRU5ErkJggg==", 0);

    /** Posts a form (or, with a photo, a multipart form) for the nick to the web stand-in's account pages. */
    private static String post(String page, String nick, byte[] photo, String... fields) throws Exception {
        // Every form carries the nick and the same password.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("nombre", nick).addFormDataPart("clave", "secreto1");
        // fields must hold name, value pairs; an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.addFormDataPart(fields[i], fields[i + 1]);
        }
        if (photo != null) {
            // The photo goes as a file part named fileToUpload with type image/png.
            form.addFormDataPart("fileToUpload", "foto.png", RequestBody.create(MediaType.get("image/png"), photo));
        }
        // A blocking call that returns the reply body as text.
        return new OkHttpClient().newCall(new Request.Builder().url(HUB + page).post(form.build()).build())
                .execute().body().string();
    }

    private static void register(String nick) throws Exception {
        // Registration sends the same mail address in both mail fields.
        assertEquals("{\"STATUS\": 1}", post("reg_data.php", nick, null, "correo", nick + "@mail.com", "correo2", nick + "@mail.com"));
    }

    @Test
    public void tappedUsersProfileShowsItsFieldsPhotoAndEmoticon() throws Exception {
        IrcClient ana = new IrcClient(unique("ana"));
        register(ana.nick);
        // The replies of new_data and upload are not checked; the dialog assertions below show
        // whether they took effect.
        post("new_data.php", ana.nick, null, "pais", "Chile", "ciudad", "Santiago", "sexo", "Mujer", "edad", "30",
                "comentarios", "Me gusta charlar", "estado", "Soltero/a", "animo", "Feliz");
        post("upload.php", ana.nick, PNG);
        ChatSession s = ChatSession.connect(unique("prf"));
        // join returns the channel, and ana's line there gives a row to tap.
        ana.send("PRIVMSG " + s.join(ana) + " :hola a todos");
        s.await("hola a todos");

        s.row("hola a todos").performClick();
        idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView items = sheet.findViewById(R.id.nicknamemenu);
        // Item 1 of the user sheet's menu is the profile entry.
        assertEquals(s.activity.getString(R.string.user_profile) + "\n", texts(items.getChildAt(1)));
        items.performItemClick(items.getChildAt(1), 1, 1);
        // Waits until a new dialog has replaced the sheet and its progress view is gone, that is,
        // until the profile has loaded.
        s.until(() -> ShadowDialog.getLatestDialog() != sheet
                && ShadowDialog.getLatestDialog().findViewById(R.id.progress).getVisibility() == View.GONE);

        Dialog profile = ShadowDialog.getLatestDialog();
        // Country and city are joined with no separator; the age line and the day count carry
        // their fixed words.
        assertEquals(ana.nick + "\nMe gusta charlar\n Mujer, 30 años\n ChileSantiago\n Soltero/a\n 0 días\n",
                texts(profile.findViewById(R.id.profile_content)));
        ImageView emoticon = profile.findViewById(R.id.profile_emoticon);
        // The animo value Feliz selects the i_feliz drawable.
        assertEquals(R.drawable.i_feliz, shadowOf(emoticon.getDrawable()).getCreatedFromResId());
        ImageView photo = profile.findViewById(R.id.profile_photo);
        // A width of 4 shows the uploaded 4x3 photo was decoded.
        assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        s.close();
        ana.close();
    }

    @Test
    public void profileErrorsShowTheirMessages() throws Exception {
        ChatSession s = ChatSession.connect(unique("prf"));
        String nick = unique("bea");
        ChatsiUser user = new ChatsiUser("", nick, "*", 0);
        // messages[i] is expected in round i: unregistered in round 0, registered with no profile
        // data in round 1, and with a country and status off in round 2.
        int[] messages = {R.string.apache_profile_response2, R.string.apache_profile_response3, R.string.apache_profile_response4};
        for (int i = 0; i < 3; i++) {
            // Each state builds on the previous round, so the rounds must run in this order.
            if (i == 1) {
                register(nick);
            } else if (i == 2) {
                post("new_data.php", nick, null, "pais", "Chile");
                post("change_status.php", nick, null, "status", "off");
            }
            // A new loader is built each round for the same user.
            new ProfileLoader(s.activity, user, s.activity.getRootView()).execute(user);
            String message = s.activity.getString(messages[i]);
            s.until(() -> texts(s.activity.getWindow().getDecorView()).contains(message));
            // Waits for the snackbar to time out so the next round starts with it gone.
            ChatSession.snackbarRunsOut();
        }
        s.close();
    }
}
