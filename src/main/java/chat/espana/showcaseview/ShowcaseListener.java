package chat.espana.showcaseview;

/**
 * Showcase listener called on show and hide events.
 */
public interface ShowcaseListener {
    /**
     * Fired when showcase view is shown.
     * @param showcaseView showcase view which is shown.
     */
    void onShow(ShowcaseView showcaseView);

    /**
     * Fired when showcase view is hidden.
     * @param showcaseView showcase view which is hidden.
     */
    void onHide(ShowcaseView showcaseView);
}
