/*
 * Starts ActivityGallery for a result from a caller activity and reads the chosen GalleryItem back
 * out of the result Intent. The activity is held only weakly, so once it has been collected,
 * launch does nothing.
 */
package chat.espana.gallery;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class GalleryLauncher {

    private final WeakReference<Activity> activityRef;

    private GalleryLauncher(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static GalleryLauncher forActivity(Activity activity) {
        return new GalleryLauncher(activity);
    }

    public static GalleryItem getItemFromIntent(Intent data) {
        // Returns null when the Intent has no extra under this key.
        return data.getParcelableExtra("chat.gallery.item");
    }

    public void launch(int requestCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ActivityGallery.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public Activity getActivity() {
        return activityRef.get();
    }

}
