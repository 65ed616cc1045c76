/*
 * Shows one picked gallery image and lets the user confirm or cancel it. onCreate reads the
 * GalleryItem from "chat.gallery.item" and finishes if it is absent; loadBitmap then decodes the
 * image downsampled through a content-resolver file descriptor. If opening or decoding fails it
 * falls back to showPreview, which loads the uri with Picasso, bypassing its caches, and makes the
 * image view as tall as the root layout is wide. Send returns the same item with RESULT_OK, while
 * back and the back button finish without setting a result.
 */
package chat.espana.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chat.espana.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.FileDescriptor;

public class ActivityPreview extends AppCompatActivity {
    private TextView backButton, sendButton;
    private ImageView imageView;
    private RelativeLayout rootLayout;

    /// Shows a bitmap with picasso library.
    ///
    /// @param uri Bitmap uri
    private void showPreview(final Uri uri) {
        // runOnUiThread runs the block at once when already on the UI thread, as when called from
        // onCreate, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Picasso.with(ActivityPreview.this)
                        .load(uri)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(imageView);

                //set view size
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = rootLayout.getMeasuredWidth();
                        imageView.setLayoutParams(params);
                    }
                });

                //set scale type
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });
    }

    /**
     * Loads a bitmap
     *
     * @param uri Bitmap uri
     */
    public void loadBitmap(final Uri uri) {
        ParcelFileDescriptor input = null;
        try {
            // The file is opened read-only; a failure to open throws into the catch, which uses
            // Picasso instead.
            input = getContentResolver().openFileDescriptor(uri,"r");
            final FileDescriptor fd = input.getFileDescriptor();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;
            // Width and height are halved until both are under 1024, doubling scale each time;
            // e.g. 4000x3000 goes to 2000x1500 and then 1000x750, giving scale 4.
            while (true) {
                if (width < 1024 && height < 1024)
                    break;
                else{
                    width /= 2;
                    height /= 2;
                    scale *= 2;
                }
            }
            final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            // The sample size makes the decoder keep one pixel in scale along each side, so scale
            // 4 yields about one sixteenth of the pixels.
            sampleOptions.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, sampleOptions);
            // A file the decoder can't read gives null, and falls back to Picasso too.
            if (bitmap == null) showPreview(uri);
            else imageView.setImageBitmap(bitmap);

        }catch (Exception ex){
            showPreview(uri);
        }finally {
            // The descriptor is closed whether decoding worked or not; the Picasso path opens the
            // uri on its own.
            if (input != null) {
                try{
                    input.close();
                } catch (Exception ex){
                    //ignore close errors
                }
            }
        }
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set layout
        setContentView(R.layout.gallery_preview);

        //for android 4.4+: make status bar translucent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //read the item
        if(getIntent() == null || getIntent().getParcelableExtra("chat.gallery.item")==null)
            finish();
        final GalleryItem item = getIntent().getParcelableExtra("chat.gallery.item");
        if(item == null){
            finish();
            return;
        }

        //define ui objects
        rootLayout = findViewById(R.id.main);
        imageView = findViewById(R.id.image_preview);
        backButton = findViewById(R.id.button_back);
        sendButton = findViewById(R.id.button_send);

        //load bitmap
        loadBitmap(item.getUri());

        //back button click
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //send button click
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prepare the result
                final Intent result = new Intent();
                // The item goes back unchanged; ActivityGallery then validates its path, type and
                // size.
                result.putExtra("chat.gallery.item", item);

                //return back
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
