package chat.espana.core;

/**
 * Implemented by views that can either follow new content to the bottom or hold their position.
 */
public interface AutoScrollable {

	/**
	 * Establish if the View should auto-scroll or not
	 *
	 * @param autoScroll       If true, the field will auto-scroll to the bottom
	 */
	void setAutoScroll(boolean autoScroll);

}
