package chat.espana.showcaseview;

/**
 * Default settings a {@link ShowcaseQueue} applies to each {@link ShowcaseView} it queues.
 */
public class ShowcaseConfig {
    private long delay = 0;

    public long getDelay() {
        return delay;
    }

    /**
     * @param delay milliseconds between the show call and the view appearing.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
