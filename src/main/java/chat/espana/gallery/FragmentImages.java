/*
 * Shows the JPEG images of one folder in a four-column grid, newest first. The folder name comes
 * from the one-argument constructor, which also stores it in the arguments so onCreate can restore
 * it. onCreateView then queries MediaStore on the calling thread for that folder's images of at
 * least 2048 bytes, keeps those whose file path ImageTypes accepts as JPEG, and gives them to
 * GalleryAdapter with its last flag set to false.
 */
package chat.espana.gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;

import java.util.ArrayList;

/**
 * Gallery Images Fragment
 */
public class FragmentImages extends Fragment {
    /**
     * The folder name is set by the one-argument constructor and kept in the arguments, so a
     * fragment recreated through the no-argument constructor reads it back in onCreate.
     */
    private Activity activity;
    private String bucketName;
    private RecyclerView recyclerView;

    /**
     * Lists the contents of a folder
     * @param name Folder name
     * @param context Activity context
     * @return Image list
     */
    private ArrayList<GalleryItem> queryImages(final String name, final Context context) {
        final ArrayList<GalleryItem> imageList = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};
        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =? AND _size>= 2048",
                new String[] {name},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(cursor.getColumnIndex(projection[0]));
                final String label = cursor.getString(cursor.getColumnIndex(projection[1]));
                final int size = cursor.getInt(cursor.getColumnIndex(projection[2]));
                final Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                final String mime = cursor.getString(cursor.getColumnIndex(projection[3]));
                // The filter tests the file path from the DATA column, not the MIME type; the type
                // is only stored in the item.
                if(ImageTypes.isJpeg(label))
                    imageList.add(new GalleryItem(id, label, imageUri, size, mime, 1));
            }
            cursor.close();
        }
        return imageList;
    }

    /**
     * Constructor
     */
    public FragmentImages(){
    }

    /**
     * Constructor with parameters
     * @param bname bucket name
     */
    public FragmentImages(String bname){
        //set bucket name
        bucketName = bname;
        // Keeping the name in the arguments lets it survive when the system recreates the
        // fragment.
        Bundle args = new Bundle();
        args.putString("bucket_name", bname);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Without arguments, bucketName keeps whatever value the constructor set.
        if (getArguments() != null) bucketName = getArguments().getString("bucket_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        //prepare recyclerview
        final int spacing = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, spacing, false));

        //get the item list
        ArrayList<GalleryItem> items = queryImages(bucketName, activity);
        recyclerView.setAdapter(new GalleryAdapter(activity, items, recyclerView, false));
        return view;
    }
}
