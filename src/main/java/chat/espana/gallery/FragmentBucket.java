/*
 * Shows the device's image folders in a three-column grid, one cell per folder. queryBuckets reads
 * every external image from MediaStore sorted by folder name and keeps the first row seen for each
 * name, making a GalleryItem with that folder name and that image's content uri. The list is built
 * synchronously in onCreateView and handed to GalleryAdapter with its last flag set to true.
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
* Gallery Bucket Fragment
*/
public class FragmentBucket extends Fragment {
   private Activity activity;
   private RecyclerView recyclerView;

   /**
    * Lists the distinct folder names, each with its first image
    * @param context Activity context
    * @return NameList Arraylist
    */
   private static ArrayList<GalleryItem> queryBuckets(final Context context) {
       final ArrayList<GalleryItem> nameList = new ArrayList<>();
       final ArrayList<String> discoverList = new ArrayList<>();

       Uri mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
       String[] projection= {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
       // No selection is given, so every external image row is read; a null cursor leaves the
       // returned list empty.
       Cursor cursor = context.getContentResolver().query(mUri, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
       if (cursor != null) {
           while (cursor.moveToNext()) {
               final String folderName = cursor.getString(cursor.getColumnIndex(projection[0]));
               final int id = cursor.getInt(cursor.getColumnIndex(projection[2]));
               final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
               // Only the folder name and the image uri are filled in; id and size are 0 and the
               // type is null.
               GalleryItem item = new GalleryItem(0, folderName, uri, 0, null, 0);

               //add each folder only once
               if (!discoverList.contains(folderName)) {
                   discoverList.add(folderName);
                   nameList.add(item);
               }
           }
           // The cursor is closed only after every row has been read.
           cursor.close();
       }
       return nameList;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        //get items
        ArrayList<GalleryItem> items = queryBuckets(activity);

        //prepare recyclerview
        final int spacing = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, spacing, false));
        // Unlike FragmentImages, this grid passes true as the adapter's last flag.
        recyclerView.setAdapter(new GalleryAdapter(activity, items, recyclerView, true));
        return view;
    }
}
