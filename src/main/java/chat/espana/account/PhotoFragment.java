/*
 * Shows the user's profile picture, with buttons to choose a new one or remove it, and a progress
 * bar with a text line that the host activity can update. onCreate binds the hosting activity as
 * ChatCallbacks, loads settings and sets the screen title. onViewCreated then finds the views,
 * sends taps on the preview image and the search button to host.changePhoto and taps on delete to
 * host.deletePhoto, loads the picture and applies light or dark colours. The public
 * showImageLayout and updateProgress use views assigned in onViewCreated, so they only work once
 * the view exists.
 */
package chat.espana.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;

import chat.espana.core.ChatCallbacks;

import chat.espana.prefs.AppSettings;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class PhotoFragment extends Fragment {

    private ImageView previewImage;
    private LinearLayout imageLayoutFirst;
    private LinearLayout imageLayoutSecond;
    private ProgressBar progressBar;
    private TextView progressText;
    private ChatCallbacks host;
    private FrameLayout container;
    private Button searchButton;
    private Button deleteButton;
    private Activity activity;

    private AppSettings prefs;

    /**
     * The image source is chosen from the stored picture value. An empty value loads the bundled
     * default drawable; anything else goes to Picasso as the address to fetch. Both branches skip
     * the memory and network caches, so each call reads the image afresh instead of reusing an
     * earlier copy. The default drawable also serves as the placeholder and as the fallback when
     * loading fails.
     */
    private void loadPhoto() {
        if (prefs.getMyPic().isEmpty() && prefs.getMyPic().equals("")) {
            Picasso.with(activity)
                    .load(R.drawable.photo_default)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.photo_default)
                    .error(R.drawable.photo_default)
                    .into(previewImage);
        } else {
            Picasso.with(activity)
                    .load(prefs.getMyPic())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.photo_default)
                    .error(R.drawable.photo_default)
                    .into(previewImage);
        }
    }

    /**
     * This is a one-way swap: nothing in this class shows the first layout again.
     */
    public void showImageLayout() {
        imageLayoutFirst.setVisibility(View.GONE);
        imageLayoutSecond.setVisibility(View.VISIBLE);
    }

    /**
     * The progress value goes straight to the ProgressBar, whose range is 0–100 unless the layout
     * sets another max. The speed string is shown exactly as passed.
     */
    public void updateProgress(int progress, String speed) {
        progressBar.setProgress(progress);
        progressText.setText(speed);
    }

    /**
     * The preview image and the search button share this listener, so either one starts the same
     * host photo-change flow.
     */
    private final View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.changePhoto();
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.deletePhoto();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        container      = view.findViewById(R.id.photo_main);
        previewImage   = view.findViewById(R.id.preview);
        searchButton   = view.findViewById(R.id.buscar);
        deleteButton   = view.findViewById(R.id.eliminar);
        imageLayoutFirst  = view.findViewById(R.id.image_layout_1);
        imageLayoutSecond = view.findViewById(R.id.image_layout_2);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);

        previewImage.setOnClickListener(previewClickListener);
        searchButton.setOnClickListener(previewClickListener);
        deleteButton.setOnClickListener(deleteClickListener);

        // Profile Photo
        loadPhoto();

        // Dark mode puts the dark background colour on the container and on both button labels;
        // otherwise all three get white.
        if (new AppSettings(activity).isDarkTheme()) {
            container.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            searchButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            deleteButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            container.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            searchButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            deleteButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView and onViewCreated, so activity, prefs and host are set
        // before any view code reads them.
        activity = getActivity();
        if (activity == null) {
            onDestroy();
        }

        prefs    = new AppSettings(activity);

        try {
            // Every click handler and the title call reach the activity through this ChatCallbacks
            // reference.
            host = (ChatCallbacks) activity;
        } catch (final Exception e) {
            activity.finish();
        }
        // The title is set on each creation, including when the fragment is recreated.
        host.setScreenTitle(activity.getResources().getString(R.string.title_image_profile));
    }
}
