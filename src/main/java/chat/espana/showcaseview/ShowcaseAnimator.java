package chat.espana.showcaseview;

import android.graphics.Point;
import android.view.View;

/**
 * Animator interface for {@link ShowcaseView}.
 */
public interface ShowcaseAnimator {
    /**
     * Callback for the start of an animation.
     */
    interface AnimationStartListener {
        /**
         * Only animateIn takes this listener, so the in animation reports its start but not its
         * end.
         */
        void onStart();
    }

    /**
     * Callback for the end of an animation.
     */
    interface AnimationEndListener {
        /**
         * Only animateOut takes this listener, so work that must wait until the out animation
         * finishes belongs here.
         */
        void onEnd();
    }

    /**
     * Starts the in animation.
     *
     * @param from View from which the animation starts.
     * @param to Target position.
     * @param duration Animation duration.
     * @param listener Start callback.
     */
    void animateIn(View from, Point to, long duration, AnimationStartListener listener);

    /**
     * Starts the out animation.
     *
     * @param from View from which the animation starts.
     * @param to Target position.
     * @param duration Animation duration.
     * @param listener End callback.
     */
    void animateOut(View from, Point to, long duration, AnimationEndListener listener);
}
