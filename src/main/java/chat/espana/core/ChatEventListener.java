package chat.espana.core;

/**
 * Receives the server broadcasts: welcome, notices shown as snackbar or toast, ban, kick,
 * G-line, room list ready, mention count, quit, lost connection and connected.
 */
public interface ChatEventListener {

	void showWelcome(String text);

	void onChannelBanned(String channel);

	void showToast(String text);

	void onKicked(String channel, String reason);

	void onDisconnectedWithReason(String reason);

	void showSnackbar(String text);

	void onRoomListReady(boolean ready);

	void setMentionCount(int count);

	void showQuitPrompt(boolean quit);

	void showLostConnectionDialog(boolean reconnect);

	void onConnected(boolean connected);
}
