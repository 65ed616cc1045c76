/*
 * Relays conversation broadcasts to a StatusListener. Each intent carries a conversation name
 * under EXTRA_CONVERSATION, as built by buildConversationIntent. The action chooses whether that
 * conversation is refreshed, opened as a new page or closed, and any other action is ignored.
 */
package chat.espana.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ConversationReceiver extends BroadcastReceiver {
    public static final String EXTRA_CONVERSATION = "chat_conversation";

    public static final String BROAD_CONVERSATION_MESSAGE = "broadcast.conversation.message";
    public static final String BROAD_CONVERSATION_NEW = "broadcast.conversation.new";
    public static final String BROAD_CONVERSATION_REMOVE = "broadcast.conversation.remove";

    private final StatusListener conversations;

    public ConversationReceiver(StatusListener conversations) {
        this.conversations = conversations;
    }

    public static Intent buildConversationIntent(String action, String conversation) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CONVERSATION, conversation);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        // An intent without extras is dropped even for a known action, so senders need
        // buildConversationIntent or an added extra.
        if(intent.getExtras() == null) {
            return;
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (action.equals(BROAD_CONVERSATION_MESSAGE)) {
            // getString yields null when the name is missing but other extras exist, and that null
            // reaches the listener unchanged.
            conversations.refreshChat(extras.getString(EXTRA_CONVERSATION));
        } else if(action.equals(BROAD_CONVERSATION_NEW)) {
            conversations.addChatPage(extras.getString(EXTRA_CONVERSATION));
        } else if(action.equals(BROAD_CONVERSATION_REMOVE)) {
            conversations.closeRoom(extras.getString(EXTRA_CONVERSATION), false);
        }
    }

}
