/*
 * Decides whether a path is a JPEG by a case-insensitive check of its ending; the path must not be
 * null.
 */
package chat.espana.gallery;

public class ImageTypes {

    public static boolean isJpeg(String path) {
        if (path.toLowerCase().endsWith("jpeg"))
            return true;
        if (path.toLowerCase().endsWith("jpg"))
            return true;
        return false;
    }

}
