package chat.espana.core;

/**
 * Receives channel events (nick taken, kick, ban, join, leave, topic, quit) and changes to mute,
 * font size, vibration and lights.
 */
public interface ChatEventListener {

	void onNickTaken(String nick);

	void onChannelBanned(String channel);

	void onBanned(String channel);

	void onUserJoined(final String nick, final String hostmask);

	void onDisconnectedWithReason(String reason);

	void onTopicChanged(String message);

	void setMuted(boolean mute);

	void setFontSize(int fontSize);

	void showQuitPrompt(boolean quit);

	void setVibrateEnabled(boolean enabled);

	void setLightsEnabled(boolean enabled);
}
