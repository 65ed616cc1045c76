package chat.espana.core;

/**
 * Told by AdReceiver when the service's ad timer marks an ad as due.
 */
public interface AutoScrollable {

	/**
	 * Called on each tick of the service's ad timer
	 *
	 * @param ready      the flag the timer sends, always true
	 */
	void onAdReady(boolean ready);

}
