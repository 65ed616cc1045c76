/*
 * Callback that receives a scroll view's new and previous scroll offsets.
 */
package chat.espana.views;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
