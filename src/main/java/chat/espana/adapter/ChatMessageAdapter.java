/*
 * Renders a chat room's messages in a RecyclerView and forwards user actions to the hosting
 * activity through the ChatView interface. getItemViewType splits messages into text rows (0) and
 * private chat request rows (1), and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder fills the row and sets its click handlers. Callers that add to the room's list
 * call notifyAndScroll to redraw and, when ChatListController allows it, jump to the newest
 * message.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.core.ChatView;
import chat.espana.emoji.EmojiTextView;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;
import chat.espana.core.ChatListController;
import chat.espana.text.IrcFormatter;
import chat.espana.util.UiUtils;

import java.util.ArrayList;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from data.getMessages(); clearMessages and the accept handler change this list in
     * place.
     */
    private final ArrayList<ChatMessage> messages;
    private final Activity activity;
    private final AppSettings prefs;
    private final RecyclerView recyclerView;

    /**
     * Resolved once in the constructor, so a theme change only shows in adapters created
     * afterwards.
     */
    private final int textColor;

    /**
     * Set only when the activity implements ChatView; otherwise the ClassCastException is caught
     * and the field stays null.
     */
    private ChatView listener;

    public ChatMessageAdapter(Activity activity, RecyclerView recyclerView, ChatRoom data) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.messages = data.getMessages();
        this.prefs = new AppSettings(activity);
        if (!prefs.isDarkTheme()) {
            textColor = activity.getResources().getColor(R.color.colorText);
        } else {
            textColor = activity.getResources().getColor(R.color.colorWhite);
        }
        try {
            this.listener = (ChatView) activity;
        } catch (Exception e) {
            /* Ignore  */
        }
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws every row, not just new ones. The scroll target is the last index, e.g. 41 for 42
     * messages.
     */
    public void notifyAndScroll() {
        /* Notify messages changed */
        notifyDataSetChanged();
        /* Scroll to last item if needed*/
        if (ChatListController.isAutoScroll()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Never returns null. An index of -1, an index at or past the end, or a null slot yields a
     * placeholder: type 1, text "Error", no name. getItemViewType then treats that placeholder as
     * a text row.
     */
    public ChatMessage getMessage(int index) {
        if (index < messages.size() && index != -1 && messages.get(index) != null) {
            return messages.get(index);
        } else {
            return new ChatMessage(null, "Error", null, 1);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A type 1 line with a sender is a private chat request (accept/deny row); every other
        // message, info lines included, is drawn as text.
        ChatMessage message = getMessage(position);
        return message.getType() == 1 && message.getName() != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        // Captured as final so each listener set below acts on the message bound here; a recycled
        // row gets fresh listeners on its next bind.
        final ChatMessage message = getMessage(index);
        switch (viewHolder.getItemViewType()) {
            case 1:
                /* Accept */
                RequestViewHolder requestViewHolder = (RequestViewHolder) viewHolder;
                requestViewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accept removes this exact message object, redraws the whole list, then
                        // passes the sender name to acceptQuery.
                        messages.remove(message);
                        notifyDataSetChanged();
                        listener.acceptQuery(message.getName());
                    }
                });
                /* Cancel */
                requestViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deny only informs the listener; the request row stays in the list.
                        listener.denyQuery(message.getName());
                    }
                });
                break;
            case 0:
                /* Set colors, build spannable */
                MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;
                messageViewHolder.messageView.setLinksClickable(false);
                // The font size setting goes through pxToSp before setTextSize, and the emoji size
                // setting goes through dpToPx.
                messageViewHolder.messageView.setTextSize(UiUtils.pxToSp(activity, prefs.getFontSize()));
                messageViewHolder.messageView.setTextColor(textColor);
                messageViewHolder.messageView.setTypeface(Typeface.SANS_SERIF);
                messageViewHolder.messageView.setText(message.buildSpannable(activity));
                messageViewHolder.messageView.setEmojiSize(UiUtils.dpToPx(activity, prefs.getEmojiSize()));
                /* Click listener */
                messageViewHolder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 passes the sender name. Type 2 passes the first word of the text,
                        // e.g. "alice joined the room" gives "alice". Type 3 sends whatever
                        // precedes the first colon to sendNoticeTo, e.g. "bob: hi" gives "bob".
                        // Other types do nothing.
                        if (message.getType() == 0) {
                            listener.onNickClick(message.getName(), message.getTime());
                        } else if (message.getType() == 2) {
                            String name = message.getText().trim().split(" ", 2)[0];
                            listener.onNickClick(name, message.getTime());
                        } else if (message.getType() == 3) {
                            String[] pieces = message.getText().trim().split(":", 2);
                            String param = pieces[0].trim();
                            listener.sendNoticeTo(param);
                        }
                    }
                });
                /* Long click listener */
                messageViewHolder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning true consumes the long press; types other than 0 and 3 return
                        // false so the view handles it. Formatting codes are stripped before the
                        // text is handed on together with the isCopyLong setting.
                        if (message.getType() == 0) {
                            listener.onMessageLongClick(message.getName(), IrcFormatter.stripFormatting(message.getText()), prefs.isCopyLong());
                            return true;
                        } else if (message.getType() == 3) {
                            // Splits on the first colon only, so "bob: a: b" gives sender "bob"
                            // and text "a: b".
                            String[] pieces = message.getText().trim().split(":", 2);
                            String param = pieces[0].trim();
                            String text = pieces[1].trim();
                            listener.onMessageLongClick(param, IrcFormatter.stripFormatting(text), prefs.isCopyLong());
                            return true;
                        }
                        return false;
                    }
                });
                break;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // getItemViewType only produces 0 or 1; any other viewType would leave viewHolder null.
        switch (viewType) {
            case 0:
                View messageRow = inflater.inflate(R.layout.item_chat_message, parent, false);
                viewHolder = new MessageViewHolder(messageRow);
                break;
            case 1:
                View requestRow = inflater.inflate(R.layout.item_chat_request, parent, false);
                viewHolder = new RequestViewHolder(requestRow);
                break;
        }
        return viewHolder;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class RequestViewHolder extends RecyclerView.ViewHolder {
        Button acceptButton, cancelButton;

        RequestViewHolder(View itemView) {
            super(itemView);
            acceptButton = itemView.findViewById(R.id.request_accept);
            cancelButton = itemView.findViewById(R.id.request_cancel);
        }
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        EmojiTextView messageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.item_message);
        }
    }

}
