package chat.espana.core;

import android.view.View;

import chat.espana.Chatsi;
import chat.espana.model.ChatRoom;

/**
 * Contract for the chat screen. It gives the core access to the Chatsi app and its ServiceBinder,
 * and methods for showing rooms, users, dialogs and notifications.
 */
public interface ChatView {

	Chatsi getApp();

	ServiceBinder getPanel();

	View getRootView();

	void showRoom(ChatRoom room);

	void showUser(ChatsiUser user);

	void showToast(String text);

	void showDialog(String title, String message, boolean finish);

	void showPrompt(String title, String text);

	void showTitle(String title);

	void setSubtitle(String title);

	void showStatus(String text);

	void showHint(String text);

	void showOptions(String[] commands);

	void showWarning(String message);

	void showNotification(String title, String message, int from);

	void clearMessages();

	void setUnreadCount(int unreadCount);

	void hideProgress();

	void refreshViews();

	void finish();
}
