/*
 * Drives the account screen's photo flows end to end against the userhub HTTP service. Changing
 * the photo goes through a permission dialog, the storage permission request, a warning dialog,
 * the gallery and preview screens, and then the upload. Deleting the photo goes through a confirm
 * dialog. Robolectric does not run activities started for a result, so each step takes the started
 * intent, builds the target activity, and hands its result back with receiveResult. Both tests use
 * the one account from PhotoSupport.account and log in through its form first.
 */
package chat.espana.gallery;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static chat.espana.gallery.PhotoSupport.idle;
import static chat.espana.gallery.PhotoSupport.shown;
import static chat.espana.gallery.PhotoSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.activity.CuentaActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J16 change photo (permission, gallery, upload.php) and J17 delete photo (delete_pic.php). */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** Account view → menu "change photo" → PhotoFragment. */
    private static void openPhotoScreen(CuentaActivity cuenta) {
        // The floating button opens a list dialog, and position 1 in that list must bring up
        // PhotoFragment.
        cuenta.findViewById(R.id.fab_menu).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        menu.performItemClick(null, 1, 1);
        idle();
        assertTrue(shown(cuenta, "FRAGMENT_PHOTO"));
    }

    /** Checks the dialog on screen by its text, then taps its accept button. */
    private static void accept(int text) {
        // Uses the latest dialog; its text1 view holds the message that is compared with the given
        // string resource.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(d.getContext().getString(text), ((TextView) d.findViewById(R.id.text1)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The system's answer to the storage permission request: its result, or none when the request was interrupted. */
    private static void answerPermission(CuentaActivity cuenta, Integer result) {
        // The permission request is started as an activity for result, so it is answered by
        // delivering a result to that intent, with extras holding the names and grant results
        // arrays.
        Intent request = shadowOf(cuenta).getNextStartedActivityForResult().intent;
        Intent data = result == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // A null result sends RESULT_CANCELED with no data, which is how an interrupted request
        // arrives.
        shadowOf(cuenta).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void changePhotoUploadsThePickedImage() throws Exception {
        String nick = PhotoSupport.account();
        byte[] jpeg = PhotoSupport.jpeg();
        PhotoSupport.putImage("DCIM/Camera", "photo.jpg", jpeg);
        CuentaActivity cuenta = PhotoSupport.login(nick);

        // storage permission refused, or its request interrupted (no result): back to the account view
        for (Integer result : new Integer[]{PackageManager.PERMISSION_DENIED, null}) {
            // Each round reopens the photo screen, because a refusal returns to the account view.
            openPhotoScreen(cuenta);
            cuenta.findViewById(R.id.buscar).performClick();
            accept(R.string.dialog_permission_multimedia_text);
            // The fragment must send the request with request code 1; the result handling is keyed
            // to it.
            assertEquals(1, shadowOf(cuenta).getLastRequestedPermission().requestCode);
            answerPermission(cuenta, result);
            assertTrue(shown(cuenta, "FRAGMENT_ACCOUNT"));
        }

        // granted: the warning dialog, then the gallery
        openPhotoScreen(cuenta);
        TextView progress = cuenta.findViewById(R.id.progress_text);
        cuenta.findViewById(R.id.buscar).performClick();
        accept(R.string.dialog_permission_multimedia_text);
        // Granting in the shadow application makes later permission checks pass; the delivered
        // result only answers the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answerPermission(cuenta, PackageManager.PERMISSION_GRANTED);
        // The gallery intent is started only after the warning dialog is accepted.
        accept(R.string.profile_pic_danger);
        Intent toGallery = shadowOf(cuenta).getNextStartedActivityForResult().intent;
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class, toGallery).setup().get();

        // folders, then the folder's images, then the preview and "send"
        RecyclerView grid = gallery.findViewById(R.id.recyclerview);
        // Only one image exists in this test, so there is a single folder with a single image.
        assertEquals("DCIM", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        grid.getChildAt(0).performClick();
        idle();
        grid = gallery.findViewById(R.id.recyclerview);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        Intent toPreview = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ActivityPreview preview = Robolectric.buildActivity(ActivityPreview.class, toPreview).setup().get();
        preview.findViewById(R.id.button_send).performClick();
        // Delivering the preview's result makes the gallery finish with the picked item as its own
        // result, which is then passed on to the account screen.
        shadowOf(gallery).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(gallery.isFinishing());
        shadowOf(cuenta).receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        // upload.php with progress, then the profile shows the stored photo
        waitFor(() -> !cuenta.getProfile().getPhotoUrl().isEmpty() && shown(cuenta, "FRAGMENT_ACCOUNT"));
        String url = cuenta.getProfile().getPhotoUrl();
        assertTrue(progress.getText().toString().endsWith("%"));
        // The stored photo's bytes must equal the picked JPEG, so the upload sends the file
        // unchanged.
        assertArrayEquals(jpeg, PhotoSupport.get(url));

        // a picked file that can no longer be opened: an error, and the photo stays
        GalleryItem gone = new GalleryItem(1, "gone.jpg", Uri.fromFile(new File("/sdcard/DCIM/gone.jpg")), 5000, null, 1);
        // The item comes in under the extra "chat.gallery.item" with a file uri that points to no
        // file, so opening it fails.
        shadowOf(cuenta).receiveResult(toGallery, Activity.RESULT_OK, new Intent().putExtra("chat.gallery.item", gone));
        waitFor(() -> cuenta.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null && ((TextView) cuenta
                .getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString().equals(cuenta.getString(R.string.alert_error_ocurred)));
        // A failed upload keeps the earlier photo URL.
        assertEquals(url, cuenta.getProfile().getPhotoUrl());
    }

    @Test
    public void deletePhotoFallsBackToTheDefaultImage() throws Exception {
        String nick = PhotoSupport.account();
        // Uploads with OkHttp directly, so the account already has a stored photo before the
        // login.
        PhotoSupport.uploadPhoto(nick);
        CuentaActivity cuenta = PhotoSupport.login(nick);
        String url = cuenta.getProfile().getPhotoUrl();
        assertTrue(url, url.startsWith("http://www.userhub.example/app/fotos/"));

        openPhotoScreen(cuenta);
        cuenta.findViewById(R.id.eliminar).performClick();
        accept(R.string.profile_pic_delete);
        waitFor(() -> cuenta.getProfile().getPhotoUrl().isEmpty() && shown(cuenta, "FRAGMENT_ACCOUNT"));
        ImageView photo = cuenta.findViewById(R.id.profile_photo);
        // With the URL empty, the profile view shows photo_default, which is checked through the
        // resource id the drawable was created from.
        assertEquals(R.drawable.photo_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
