/*
 * Describes one media entry by id, title, Uri, size, MIME type and media type, and can be passed
 * inside an Intent as a Parcelable. writeToParcel and the private Parcel constructor form a pair
 * that writes and reads the fields in one fixed order. Android calls CREATOR to rebuild an item
 * from a parcel.
 */
package chat.espana.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class GalleryItem implements Parcelable {

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel parcel) {
            return new GalleryItem(parcel);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    private final int id;

    private final String title;

    private final Uri uri;

    private final int size;

    private final String mimeType;

    private final int mediaType;

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the reads in the Parcel constructor; swapping any two writes
        // would put values into the wrong fields when the item is read back.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeParcelable(uri, 0);
        parcel.writeInt(size);
        parcel.writeString(mimeType);
        parcel.writeInt(mediaType);
    }

    public GalleryItem(int id, String title, Uri uri, int size,
                       String mimeType, int mediaType) {

        this.id = id;
        this.title = title;
        this.uri = uri;
        this.size = size;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
    }

    private GalleryItem(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        // Uri's class loader lets the parcel rebuild the nested Uri object.
        this.uri = parcel.readParcelable(Uri.class.getClassLoader());
        this.size = parcel.readInt();
        this.mimeType = parcel.readString();
        this.mediaType = parcel.readInt();
    }

}
