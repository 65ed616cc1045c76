package chat.espana.core;

/**
 * Receives channel events (nick taken, kick, ban, join, leave, topic) and changes to mute, font
 * size, sound, vibration and lights.
 */
public interface ChatEventListener {

	void onNickTaken(String nick);

	void onKicked(String channel);

	void onBanned(String channel);

	void onUserJoined(final String nick, final String hostmask);

	void onUserLeft(String nick);

	void onTopicChanged(String message);

	void setMuted(boolean mute);

	void setFontSize(int fontSize);

	void setSoundEnabled(boolean enabled);

	void setVibrateEnabled(boolean enabled);

	void setLightsEnabled(boolean enabled);
}
