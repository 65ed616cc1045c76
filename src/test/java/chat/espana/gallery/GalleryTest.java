/*
 * Exercises the gallery screen under Robolectric. Images are first written as MediaStore rows and
 * files through PhotoSupport.putImage. The first test drives the activity by clicking rows of its
 * RecyclerView and reads back the row titles or the adapter's item count. The second test hands
 * picked items straight to onItemSelected, runs the preview screen this starts, passes the
 * preview's result back to the gallery, and checks the toast shown for each rejected item.
 */
package chat.espana.gallery;

import static chat.espana.gallery.PhotoSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J22 the gallery: folders, a folder's JPEGs, back; and the checks on the picked item. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Joins the title of each row the grid has laid out as a child, separated by spaces, e.g.
     * "DCIM Pictures"; rows not laid out as children are left out.
     */
    private static String titles(ActivityGallery gallery) {
        RecyclerView grid = gallery.findViewById(R.id.recyclerview);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++)
            out.append(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText()).append(' ');
        return out.toString().trim();
    }

    /**
     * Clicks the grid child at position folder, runs the main looper's posted work so the grid is
     * refilled, and returns the adapter's item count, which is the number of images listed for
     * that folder.
     */
    private static int images(ActivityGallery gallery, int folder) {
        ((RecyclerView) gallery.findViewById(R.id.recyclerview)).getChildAt(folder).performClick();
        idle();
        return ((RecyclerView) gallery.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void foldersThenTheirJpegsAndBack() throws Exception {
        byte[] jpeg = PhotoSupport.jpeg();
        PhotoSupport.putImage("DCIM/Camera", "a.jpg", jpeg);
        PhotoSupport.putImage("DCIM/Camera", "b.jpg", jpeg);
        PhotoSupport.putImage("Pictures/Shots", "c.png", jpeg);
        // One hundred zero bytes, so this file is too small to be listed.
        PhotoSupport.putImage("Pictures/Shots", "tiny.jpg", new byte[100]);
        ActivityController<ActivityGallery> controller = Robolectric.buildActivity(ActivityGallery.class).setup();
        ActivityGallery gallery = controller.get();

        // Only the first segment of each relative path counts, so the four images fold into two
        // folders.
        assertEquals("DCIM Pictures", titles(gallery));
        assertEquals(0, images(gallery, 1));        // a PNG and a JPEG under 2048 bytes are not listed
        // Back from a folder's images returns to the folder list instead of finishing.
        gallery.onBackPressed();
        idle();
        assertEquals("DCIM Pictures", titles(gallery));
        assertEquals(2, images(gallery, 0));
        controller.recreate();   // turned while a folder's images show: rebuilt from saved state, the folders again
        idle();
        gallery = controller.get();
        assertEquals("DCIM Pictures", titles(gallery));
        // Back at the folder level finishes the gallery with RESULT_CANCELED, since nothing was
        // picked.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void pickedItemChecksShowTheirMessages() throws Exception {
        Uri jpeg = PhotoSupport.putImage("DCIM/Camera", "a.jpg", PhotoSupport.jpeg());
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class).setup().get();
        // Each case is {item uri, size in bytes, expected message}: a file uri with a .png name,
        // the real JPEG given a size of 10000000, and a MediaStore id with no row behind it.
        Object[][] cases = {
                {Uri.fromFile(new File("/sdcard/DCIM/a.png")), 5000, R.string.gallery_error_extension},
                {jpeg, 10000000, R.string.gallery_error_size},
                {ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999), 5000, R.string.gallery_error_path},
        };
        for (Object[] c : cases) {
            gallery.onItemSelected(new GalleryItem(1, "a", (Uri) c[0], (Integer) c[1], null, 1));
            // The item is not checked here: onItemSelected starts the preview for a result, and
            // this intent builds that preview.
            Intent toPreview = shadowOf(gallery).getNextStartedActivityForResult().intent;
            ActivityPreview preview = Robolectric.buildActivity(ActivityPreview.class, toPreview).setup().get();
            preview.findViewById(R.id.button_send).performClick();
            // The gallery runs its checks only when the preview's result is delivered back to it.
            shadowOf(gallery).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
            assertEquals(gallery.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
            // A rejected item leaves the gallery open so that another item can be picked.
            assertFalse(gallery.isFinishing());
        }
    }
}
