/*
 * Hosts a two-step image picker: a folder grid (FragmentBucket) and, once a folder is picked, that
 * folder's image grid (FragmentImages), swapped into one container. currentTag records which grid
 * is shown, so back and close return from images to folders and otherwise cancel the activity. A
 * picked image opens ActivityPreview with request code 123; when the preview returns OK, the
 * item's file path is resolved and checked to be JPEG and under maxSize before the item is handed
 * back to the caller under "chat.gallery.item".
 */
package chat.espana.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import chat.espana.R;
import chat.espana.prefs.AppSettings;
import chat.espana.util.AppUtils;
import chat.espana.util.FilePathResolver;
import chat.espana.util.UiUtils;

public class ActivityGallery extends AppCompatActivity implements GalleryCallback {
    /**
     * Compared with the item's size, which FragmentImages takes from the MediaStore size column;
     * the check is strict, so exactly 10000000 is rejected.
     */
    private final int maxSize = 10000000;
    private TextView titleView;
    private ImageButton closeButton;
    private boolean darkTheme;
    private FrameLayout container;
    /**
     * Empty until the first showFragment; goBack only tests for "tag.gallery", so any other value
     * closes the activity.
     */
    private String currentTag = "";

    /**
     * Shows a new fragment
     * @param fragment Fragment
     * @param tag Tag
     */
    private void showFragment(Fragment fragment, String tag) {
        currentTag = tag;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Custom enter and exit animations are set only on Marshmallow and later.
        if(AppUtils.isAtLeastMarshmallow()) transaction.setCustomAnimations(R.anim.g_enter, R.anim.g_exit);
        transaction.replace(container.getId(), fragment, tag);
        // A back stack entry is added, but onBackPressed calls goBack instead of super, so the
        // back key does not pop it.
        transaction.addToBackStack(null);
        transaction.commit();

        //change title
        if(tag.equalsIgnoreCase("tag.bucket"))
            titleView.setText(getResources().getString(R.string.gallery_title));
    }

    /**
     * Goes back to the folder list or closes the gallery
     */
    public void goBack(){
        if(currentTag.equalsIgnoreCase("tag.gallery")){
            // Going back builds a new FragmentBucket, which queries the folders again, instead of
            // popping the back stack.
            showFragment(new FragmentBucket(), "tag.bucket");
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBucketSelected(String bucketname) {
        //call images
        showFragment(new FragmentImages(bucketname), "tag.gallery");

        //change title
        titleView.setText(bucketname);
    }

    @Override
    public void onItemSelected(GalleryItem item) {
        //Start a new activity and pass the item
        Intent previewIntent = new Intent(this, ActivityPreview.class);
        previewIntent.putExtra("chat.gallery.item", item);
        // The preview returns the same item under the same key, which onActivityResult reads back.
        startActivityForResult(previewIntent, 123);
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        // The base context's configuration is copied into the override while the override's uiMode
        // is kept, so uiMode is the only field the override changes.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview keeps the gallery open on the current grid.
        if (resultCode != RESULT_OK) return;
        if (requestCode == 123) {
            //get the result
            Intent result = new Intent();
            final GalleryItem item = data.getParcelableExtra("chat.gallery.item");

            //get image path and check type
            String path = FilePathResolver.getPath(this, item.getUri());
            // Each failed check shows a toast and keeps the gallery open: no path, then a path
            // that is not JPEG, then a size at or over maxSize; e.g. 4200000 passes and 12000000
            // does not.
            if (path != null && !path.isEmpty()) {
                if (ImageTypes.isJpeg(path)) {
                    //check size
                    if (item.getSize() < maxSize){
                        //return back
                        result.putExtra("chat.gallery.item", item);
                        setResult(RESULT_OK, result);
                        finish();
                    } else
                        Toast.makeText(this, getResources().getString(R.string.gallery_error_size), Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(this, getResources().getString(R.string.gallery_error_extension), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, getResources().getString(R.string.gallery_error_path), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Event handler of back key
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings appSettings = new AppSettings(this);
        darkTheme = appSettings.isDarkTheme();

        //set theme
        setTheme(UiUtils.getMainTheme(darkTheme));

        //set layout
        setContentView(R.layout.gallery_activity);

        //define ui objects
        titleView = findViewById(R.id.toolbar_title);
        closeButton = findViewById(R.id.toolbar_close);

        //close button click
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        //prepare beginning fragment
        container = findViewById(R.id.container);
        // The folder grid is the first screen and sets the gallery title.
        showFragment(new FragmentBucket(), "tag.bucket");

        //apply the selected theme (dark or light)
        if (darkTheme)
            androidx.core.graphics.drawable.DrawableCompat.setTint(closeButton.getDrawable(), getResources().getColor(R.color.colorTextDark));
    }
}
