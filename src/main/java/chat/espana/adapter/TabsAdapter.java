/*
 * Shows the open chat tabs as a RecyclerView list: each row gets a styled title, a kind-specific
 * icon, an unread badge and close and deny buttons. The adapter keeps the caller's list itself, so
 * removeTab changes that same list before refreshing the rows. The favorites and the dark-theme
 * flag are read once, in the constructor, and are not reloaded while the adapter lives. Clicks,
 * long presses, closes and deny actions are passed to a TabListener, which may be null; every
 * listener call checks for that first.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.emoji.EmojiTextView;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.FavoriteList;
import chat.espana.text.TextStyler;
import chat.espana.util.UiUtils;

import java.util.ArrayList;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder> {

    /**
     * Holds the caller's list rather than a copy, so outside changes to it show up at the next
     * bind.
     */
    private ArrayList<ChatRoom> tabs;

    private final Activity activity;
    private final TabListener listener;
    private final Chatsi chatsi;
    private final ArrayList<String> favorites;
    private final boolean nightMode;
    private final String username;

    public TabsAdapter(final Activity activity, ArrayList<ChatRoom> tabs, String username, TabListener listener) {
        this.tabs = tabs;
        this.activity = activity;
        this.listener = listener;
        this.chatsi = Chatsi.getInstance();
        // Loaded once; favorites added or removed later are not seen until a new adapter is built.
        this.favorites = new FavoriteList().load(activity);
        AppSettings settings = new AppSettings(activity);
        this.nightMode = settings.isDarkTheme();
        this.username = username;
    }
    /**
     * Picks the icon from the tab kind. Kind 1 gets the forum icon. Kind 2 gets the register icon
     * when its priority is 1, else a star if the title is a favorite, else a person. Any other
     * kind gets the home icon.
     */
    private int getTabIcon(final ChatRoom tab) {
        if (tab.getKind() == 1) {
            return R.drawable.i_forum;
        } else if (tab.getKind() == 2) {
            if (tab.getPriority() == 1) {
                return R.drawable.i_register;
            } else if (isFavorite(tab.getTitle().toLowerCase())) {
                return R.drawable.i_star;
            } else {
                return R.drawable.i_person;
            }
        } else {
            return R.drawable.i_home;
        }
    }
    /**
     * Compares the nick in lower case, so the saved favorites must be stored in lower case to
     * match. A null or empty list always gives false.
     */
    private boolean isFavorite(final String nick) {
        if (favorites != null && !favorites.isEmpty() && favorites.contains(nick.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ChatRoom getTab(int position){
        return tabs.get(position);
    }

    /**
     * Builds the row text from the tab kind and its pinned message. Kind 1 with a pinned type-0
     * message gives the upper-cased bold title, the colored nick and the text, e.g. "lobby",
     * "ana", "hi #x" gives "LOBBY ana hi #x". Kind 2 keeps the title's case and shows the
     * localized "you" string in place of the nick only when the local user wrote the message;
     * otherwise it shows the text with no nick. Every other case gives the bold title alone.
     */
    public SpannableString buildTitle(ChatRoom tab) {

        ChatMessage pinned = tab.getPinned();

        if (tab.getKind() == 1) {

            if (pinned != null) {

                int type = pinned.getType();

                if (type == 0) {

                    SpannableString uText;
                    // Emoji are replaced first, so the hashtag bolding runs on the text after the
                    // emoji spans are in place.
                    uText = TextStyler.replaceEmoji(pinned.getText());
                    uText = TextStyler.boldHashtags(uText);

                    SpannableString uTitle;
                    uTitle = TextStyler.applyBold(tab.getTitle().toUpperCase());
                    uTitle = new SpannableString(TextUtils.concat(uTitle));

                    String nick = pinned.getName();

                    SpannableString fNick;
                    // The nick color depends on the theme, so the same sender can be colored
                    // differently in dark and light mode.
                    fNick = TextStyler.applyColor(nick, pinned.getNickColor(nightMode));

                    return new SpannableString(TextUtils.concat(uTitle, " ", fNick, " ", uText));

                } else {
                    SpannableString uTitle;
                    uTitle = TextStyler.applyBold(tab.getTitle().toUpperCase());
                    uTitle = new SpannableString(TextUtils.concat(uTitle));

                    return new SpannableString(TextUtils.concat(uTitle));
                }

            } else {
                SpannableString uTitle;
                uTitle = TextStyler.applyBold(tab.getTitle().toUpperCase());
                uTitle = new SpannableString(TextUtils.concat(uTitle));

                return new SpannableString(TextUtils.concat(uTitle));
            }

        } else if (tab.getKind() == 2) {

            if (pinned != null) {

                int type = pinned.getType();

                if (type == 0) {

                    String nick = pinned.getName();

                    // The match ignores case, so "Ana" and "ana" both count as the local user.
                    if (nick != null && nick.equalsIgnoreCase(username)) {

                        SpannableString uText;
                        uText = TextStyler.replaceEmoji(pinned.getText());
                        uText = TextStyler.boldHashtags(uText);

                        SpannableString uTitle;
                        uTitle = TextStyler.applyBold(tab.getTitle());
                        uTitle = new SpannableString(TextUtils.concat(uTitle));

                        SpannableString nickMe = TextStyler.applyColor(activity
                                .getResources().getString(R.string.you), pinned.getNickColor(nightMode));

                        return new SpannableString(TextUtils.concat(uTitle, " ", nickMe, " ", uText));

                    } else {

                        SpannableString uText;
                        uText = TextStyler.replaceEmoji(pinned.getText());
                        uText = TextStyler.boldHashtags(uText);

                        SpannableString uTitle;
                        uTitle = TextStyler.applyBold(tab.getTitle());
                        uTitle = new SpannableString(TextUtils.concat(uTitle));

                        return new SpannableString(TextUtils.concat(uTitle, " ", uText));
                    }

                } else {
                    SpannableString uTitle;
                    uTitle = TextStyler.applyBold(tab.getTitle());
                    uTitle = new SpannableString(TextUtils.concat(uTitle));

                    return new SpannableString(TextUtils.concat(uTitle));
                }
            } else {

                SpannableString uTitle;
                uTitle = TextStyler.applyBold(tab.getTitle());
                uTitle = new SpannableString(TextUtils.concat(uTitle));

                return new SpannableString(TextUtils.concat(uTitle));
            }
        } else {
            SpannableString fTitle;
            fTitle = TextStyler.applyBold(tab.getTitle().toUpperCase());
            fTitle = new SpannableString(TextUtils.concat(fTitle));

            return new SpannableString(TextUtils.concat(fTitle));
        }
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void onBindViewHolder(final TabViewHolder holder, final int position) {

        // All three branches below set the same title; only kind 3 hides the close button, so
        // those tabs cannot be closed from here.
        final ChatRoom tab = tabs.get(position);

        if (tab.getKind() == 3) {

            final SpannableString fTitle = buildTitle(tab);

            holder.text.setText(fTitle);

            holder.closeButton.setVisibility(View.GONE);

        } else if (tab.getKind() == 1) {

            final SpannableString fTitle = buildTitle(tab);

            holder.text.setText(fTitle);

            holder.closeButton.setVisibility(View.VISIBLE);

        } else {

            final SpannableString fTitle = buildTitle(tab);

            holder.text.setText(fTitle);

            holder.closeButton.setVisibility(View.VISIBLE);
        }

        // Looks up the level by the lower-cased tab title; it decides below whether the deny
        // button is shown.
        Integer userLevel = chatsi.getUserLevel(tab.getTitle().toLowerCase());

        // The deny button is shown only for private tabs of users who are neither favorites nor level 1
        if (tab.getKind() == 2) {
            if (isFavorite(tab.getTitle().toLowerCase()) || userLevel == 1) {
                holder.denyButton.setVisibility(View.GONE);
            } else {
                holder.denyButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.denyButton.setVisibility(View.GONE);
        }

        // The icon is set as a background, which is why it is tinted through getBackground and not
        // getDrawable.
        holder.icon.setBackgroundResource(getTabIcon(tab));

        if (nightMode) {
            UiUtils.tintDrawable(activity, holder.closeButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(activity, holder.denyButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(activity, holder.icon.getBackground(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(activity, holder.closeButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(activity, holder.denyButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(activity, holder.icon.getBackground(), R.color.colorText);
        }

        // The badge shows the raw count, e.g. 12 unread gives "12"; a count of zero or less hides
        // it.
        if (tab.getUnreadCount() > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(Integer.toString(tab.getUnreadCount()));
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        holder.layout.setVisibility(View.VISIBLE);

        // The click hands over the position captured at bind time, while the long press below
        // hands over the ChatRoom object itself.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabClick(position);
                }
            }
        });

        // Returning true consumes the long press, so no click follows it when the touch is released.
        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onTabLongClick(tab);
                }
                return true;
            }
        });
        // Any exception from removing the tab is caught and dropped, so a failed removal leaves
        // the row without an error.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    removeTab(position);
                } catch (Exception ignored){ }
            }
        });
        // The listener gets the title and subtitle before the tab is removed, so it still acts on
        // the tab's data even if the removal then fails.
        holder.denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) {
                        listener.onTabAction(tab.getTitle(), tab.getSubtitle());
                    }
                    removeTab(position);
                } catch (Exception ignored) { }
            }
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_tabs, parent, false);
        return new TabViewHolder(v);
    }

    public void setTabs(final ArrayList<ChatRoom> tabs) {
        this.tabs = tabs;
    }

    /**
     * Removes the tab from the shared list, tells the listener the closed title, then refreshes
     * the rows. The listener runs after the list has changed but before the view is notified.
     */
    public void removeTab(final int position) {

        final ChatRoom tab = tabs.get(position);

        if (tabs.contains(tab)) {
            tabs.remove(position);
            if (listener != null) {
                listener.onTabClose(tab.getTitle());
            }
            this.notifyItemRemoved(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    /**
     * Caches the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    static class TabViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        RelativeLayout content;
        RelativeLayout layout;
        ImageView icon;
        TextView badge;
        EmojiTextView text;
        ImageButton closeButton;
        ImageButton denyButton;

        public TabViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView;
            content = itemView.findViewById(R.id.tab_content);
            layout = itemView.findViewById(R.id.tab_layout);
            icon = itemView.findViewById(R.id.tab_icon);
            text = itemView.findViewById(R.id.tab_text);
            badge =  itemView.findViewById(R.id.tab_notifications);
            closeButton =  itemView.findViewById(R.id.tab_close);
            denyButton =  itemView.findViewById(R.id.tab_deny);
        }
    }

    /**
     * Callbacks for the host. onTabAction receives the tab's title and subtitle as key and value
     * when the deny button is pressed.
     */
    public interface TabListener {
        void onTabClick(int position);
        void onTabAction(final String key, final String value);
        void onTabLongClick(final ChatRoom tab);
        void onTabClose(final String title);
    }
}
