package chat.espana.gallery;

/**
 * The context hosting GalleryAdapter implements this to receive picks. onBucketSelected is called in
 * select mode and onItemSelected otherwise.
 */
public interface GalleryCallback {
    void onItemSelected(GalleryItem item);
    void onBucketSelected(String bucketName);
}
