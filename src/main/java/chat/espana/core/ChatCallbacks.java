package chat.espana.core;

import chat.espana.model.UserProfile;

/**
 * Operations the chat core calls on the chat screen. Messages are added, removed and read back as
 * UserProfile entries.
 */
public interface ChatCallbacks {

	boolean isConnected();

	void addSystemMessage(String text, String from, String to);

	void showPrivateMessage(String sender, String address);

	void addMessage(UserProfile lineString);

	UserProfile getLastMessage();

	void clearChat();

	void scrollToBottom();

	void hideKeyboard();

	void setTyping(boolean typing);

	void reconnect();

	void disconnect();

	void showAlert(String message, String action);

	void sendMessage(String text);

	void clearInput();

	void refresh();

	void showUserInfo(String nick, String age, String gender, String country);

	void removeMessage(UserProfile message);
}
