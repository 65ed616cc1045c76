package chat.espana.core;

/**
 * Receives user online state, server messages and nick changes.
 */
public interface StatusListener {

	void setUserOnline(String nick, boolean on);

	void onServerMessage(String message);

	void onNickChanged(String newNick);

}
