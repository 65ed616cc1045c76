package chat.espana.core;

/**
 * Receives the conversation broadcasts: a chat to add, a chat with new lines, a chat to close.
 */
public interface StatusListener {

	void closeRoom(String room, boolean closing);

	void addChatPage(String room);

	void refreshChat(String room);

}
