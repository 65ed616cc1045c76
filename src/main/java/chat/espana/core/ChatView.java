/*
 * Declares what the chat screen offers: the app object, service binder and root view, plus actions
 * for rooms, private chats and queries, nick clicks, tabs, pages and favorites, refreshing the
 * user list and views, and finishing.
 */
package chat.espana.core;

import android.view.View;

import chat.espana.Chatsi;
import chat.espana.model.ChatRoom;

public interface ChatView {

	Chatsi getApp();

	ServiceBinder getServiceBinder();

	View getRootView();

	void showReplyDialog(ChatRoom room);

	void showUser(ChatsiUser user);

	void joinChannel(String channel);

	void onMessageLongClick(String source, String message, boolean copy);

	void onNickClick(String nick, String userInfo);

	void closeTab(String title);

	void denyQuery(String nick);

	void sendNoticeTo(String nick);

	void addFavorite(String nick);

	void showOptions(String[] names);

	void acceptQuery(String nick);

	void openPrivateChat(String nick, String host, int level);

	void closeFragments();

	void selectPage(int position);

	void refreshUserList();

	void refreshViews();

	void finish();
}
