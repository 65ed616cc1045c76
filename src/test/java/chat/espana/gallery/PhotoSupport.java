package chat.espana.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.activity.CuentaActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test input for the photo paths: an account with a profile on the stand-in, images in MediaStore. */
final class PhotoSupport {
    static final String PASS = "secreto1";
    static final String USERHUB = "http://www.userhub.example/app/";

    /** POSTs a form to the stand-in and returns its answer. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static byte[] get(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    private static String account;

    /**
     * A registered nick with a profile (reg_data + new_data), as the account screen would leave it; one
     * per run, since the stand-in allows few registrations an hour from one address.
     */
    static synchronized String account() throws Exception {
        if (account != null)
            return account;
        String nick = "pho" + Long.toString(System.nanoTime() % 100000000L, 36);
        String reg = post(USERHUB + "reg_data.php", "nombre=" + nick + "&clave=" + PASS
                + "&correo=" + nick + "@gmail.com&correo2=" + nick + "@gmail.com&idioma=es");
        String data = post(USERHUB + "new_data.php", "nombre=" + nick + "&clave=" + PASS
                + "&pais=Anonimo&ciudad=Talca&sexo=Anonimo&edad=18&estado=Anonimo&animo=normal&comentarios=");
        assertTrue(reg + data, reg.contains("\"STATUS\": 1") && data.contains("\"STATUS\": 1"));
        return account = nick;
    }

    /** Opens the account screen and logs in through its login form; returns once the profile shows. */
    static CuentaActivity login(String nick) {
        CuentaActivity a = Robolectric.buildActivity(CuentaActivity.class).setup().get();
        idle();
        ((EditText) a.findViewById(R.id.nick)).setText(nick);
        ((EditText) a.findViewById(R.id.pass)).setText(PASS);
        a.findViewById(R.id.login).performClick();
        waitFor(() -> shown(a, "FRAGMENT_ACCOUNT") && a.getProfile() != null);
        return a;
    }

    static boolean shown(CuentaActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isResumed();
    }

    /** A real JPEG of about 5 KB. */
    static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(7);
        for (int x = 0; x < 80; x++)
            for (int y = 0; y < 80; y++)
                img.setRGB(x, y, r.nextInt());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Puts an image row in MediaStore and writes its file; the path's first segment is the folder listed. */
    static Uri putImage(String folder, String name, byte[] data) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        v.put(MediaStore.Images.Media.SIZE, data.length);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(data);
        }
        return uri;
    }

    /** Gives the account a stored photo on the stand-in (upload.php), as an earlier upload would have. */
    static void uploadPhoto(String nick) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileToUpload", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))
                .addFormDataPart("nombre", nick).addFormDataPart("clave", PASS).build();
        String answer = new OkHttpClient().newCall(new Request.Builder().url(USERHUB + "upload.php").post(form).build())
                .execute().body().string();
        assertTrue(answer, answer.contains("\"STATUS\": 1"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread work until the condition holds (background tasks run on real threads), up to 10 s. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
