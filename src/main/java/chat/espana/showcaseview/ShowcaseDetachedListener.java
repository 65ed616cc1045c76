package chat.espana.showcaseview;

/**
 * Listener for dismiss and skip events.
 */

public interface ShowcaseDetachedListener {
    /**
     * fromUser and viaSkip are independent. ShowcaseQueue runs both its dismiss and its skip
     * handling when both are true.
     */
    void onDetached(ShowcaseView showcaseView, boolean fromUser, boolean viaSkip);
}
