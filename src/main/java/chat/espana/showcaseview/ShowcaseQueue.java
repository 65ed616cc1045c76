package chat.espana.showcaseview;

import android.app.Activity;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows {@link ShowcaseView}s one after another.
 */
public class ShowcaseQueue implements ShowcaseDetachedListener {
    Activity activity;
    /**
     * First in, first out: views show in the order added and are removed before showing, so none
     * is shown twice from here.
     */
    Queue<ShowcaseView> queue;
    private ShowcaseConfig config;
    // For sequence
    private boolean sequenceStarted = false;
    /**
     * Passed to listeners as position. Nothing increments it, so it stays 0.
     */
    private int shownCount = 0;
    private ShowListener showListener = null;
    private DismissListener dismissListener = null;

    /**
     * The constructor
     *
     * @param activity activity where queue is building.
     */
    public ShowcaseQueue(Activity activity) {
        this.activity = activity;
        this.queue = new LinkedList<>();
    }

    private void showNext() {
        // Nothing is shown once the activity is finishing, and the remaining views stay queued.
        if (queue.size() > 0 && !activity.isFinishing()) {
            ShowcaseView showcaseView = queue.remove();
            // The queue listens for this view's detach to decide what shows next.
            showcaseView.setDetachedListener(this);
            showcaseView.show(activity);

            if (showListener != null) {
                showListener.onShow(showcaseView, shownCount);
            }

        } else {
            if (sequenceStarted) {
                throw new NullPointerException();
            }
        }
    }

    private void clearAndShowNext() {
        queue.clear();

        if (queue.size() > 0 && !activity.isFinishing()) {
            ShowcaseView showcaseView = queue.remove();
            showcaseView.setDetachedListener(this);
            showcaseView.show(activity);

            if (showListener != null) {
                showListener.onShow(showcaseView, shownCount);
            }

        } else {
            if (sequenceStarted) {
                throw new NullPointerException();
            }
        }
    }

    @Override
    public void onDetached(ShowcaseView showcaseView, boolean fromUser, boolean viaSkip) {
        // Unregisters before moving on, since showNext registers the queue on the next view.
        showcaseView.setDetachedListener(null);

        // A user dismiss advances to the next view, while a skip empties the queue. With both
        // flags true, both branches run in that order.
        if (fromUser) {
            if (dismissListener != null) {
                dismissListener.onDismiss(showcaseView, shownCount);
            }
            // in case of dismiss we don't remove all showcases
            // for non-sequence call show next
            showNext();
        }

        if (viaSkip) {
            if (dismissListener != null) {
                dismissListener.onDismiss(showcaseView, shownCount);
            }
            // in case of skip action we CLEAR all showcases
            // for non-sequence call clear and show next
            clearAndShowNext();
        }
    }

    /**
     * ShowcaseView with empty title
     */
    public ShowcaseQueue addShowcaseSimple(View view, String description, String buttonText) {
        // The title is passed as an empty string, not null.
        addShowcase(view, "", description, buttonText);

        return this;
    }

    /**
     * Add ShowcaseView with given description, title and button text to queue.
     *
     * @param view        The view to point to.
     * @param title       The text to show as the title.
     * @param description The text to show as the description.
     * @param buttonText  The text to be used for the button.
     * @return This {@link ShowcaseQueue} object to allow for chaining of calls to set methods.
     */
    public ShowcaseQueue addShowcase(View view, String title, String description, String buttonText) {
        // Every view is marked show-once. The default config is applied at add time, so views
        // added before setConfig keep their own settings.
        ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(view)
                .setTitle(title)
                .setButtonText(buttonText)
                .setContentText(description)
                .setShowOnce(true)
                .build();

        if (this.config != null) { // if have default config
            showcaseView.setConfig(this.config);
        }

        queue.add(showcaseView);
        return this;
    }

    public boolean isReady() {
        throw new NullPointerException();
    }

    /**
     * Setting new config.
     *
     * @param config {@link ShowcaseConfig} object
     */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /**
     * Will start showing the added {@link ShowcaseView}s or will proceed to any remaining
     * {@link ShowcaseView}s that are currently queued.
     */
    public void show() {
        // Without a started sequence, each call shows one more queued view, even if one is already
        // on screen.
        if (sequenceStarted) {
            if (!isReady()) {
                throw new NullPointerException();
            }
        } else if (queue.size() > 0) {
            showNext();
        }
    }

    public interface ShowListener {
        void onShow(ShowcaseView showcaseView, int position);
    }

    public interface DismissListener {
        void onDismiss(ShowcaseView showcaseView, int position);
    }
}
