/*
 * Shows the channel's users in a RecyclerView, with a letter avatar, the prefixed nick and status,
 * favorite and blocked markers. The favorites and the ignore list are read once, when the adapter
 * is built. Filtering matches part of a nick, ignoring case, against the list passed to the
 * constructor, then swaps the list on screen and refreshes it. One click listener and one
 * long-click listener serve every row; each finds its row's position through the RecyclerView and
 * reports the user at that position to a UserListListener.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.core.ChatsiUser;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;
import chat.espana.util.UiUtils;
import chat.espana.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserListViewHolder> implements Filterable {

    /**
     * Shared by all rows; the position is looked up at click time from the view, so it follows the
     * current list. NO_POSITION, given while a row is being removed or laid out, is ignored.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int itemPosition = recyclerView.getChildAdapterPosition(view);
            if (listener != null && itemPosition != RecyclerView.NO_POSITION) {
                listener.onUserClick(users.get(itemPosition));
            }
        }
    };
    private final View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final int itemPosition = recyclerView.getChildAdapterPosition(view);
            if (listener != null && itemPosition != RecyclerView.NO_POSITION) {
                listener.onUserLongClick(users.get(itemPosition));
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    private final UserListListener listener;
    private final AppSettings settings;
    private final ArrayList<String> favorites;
    private final HashMap<String, String> blockedUsers;
    /**
     * The list currently shown; the filter replaces it, while allUsers keeps the full list.
     */
    private ArrayList<ChatsiUser> users;
    /**
     * Starts as the same list object as users and is not changed by setUsers, so filtering always
     * searches the constructor's list.
     */
    private final ArrayList<ChatsiUser> allUsers;
    private final RecyclerView recyclerView;
    private UserFilter filter;

    public UserListAdapter(final Context context,
                           ArrayList<ChatsiUser> users,
                           RecyclerView recyclerView,
                           UserListListener listener) {
        this.users = users;
        this.allUsers = users;
        this.recyclerView = recyclerView;
        this.settings = new AppSettings(context);
        this.listener = listener;
        this.favorites = new FavoriteList().load(context);
        this.blockedUsers = new IgnoreList().load(context);
    }

    private boolean isFavorite(final String nick) {
        if (favorites != null && !favorites.isEmpty() && favorites.contains(nick.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The ignore list is keyed by lower-cased hostmask, so only the key is checked here, not the
     * stored value.
     */
    private boolean isBlocked(final String hostmask) {
        if (blockedUsers != null && !blockedUsers.isEmpty() && blockedUsers.containsKey(hostmask.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(UserListViewHolder holder, final int position) {

        ChatsiUser user = users.get(position);
        // The prefix goes before the nick, so the avatar letter below comes from the prefix when
        // there is one.
        final String username = user.getPrefix() + user.getNick();
        final int[] palette = UiUtils.getPrimaryPalette(settings.isDarkTheme());
        // A new color is drawn on every bind, so a row's avatar color can change when it is bound
        // again.
        final int randomColor = palette[new Random().nextInt(palette.length)];
        holder.username.setText(username);
        // An empty name falls back to "A" so the avatar is never blank.
        if (username.length() == 0) {
            holder.letter.setTitleText("A");
        } else {
            holder.letter.setTitleText(username.substring(0, 1).toUpperCase());
        }
        if (position % 2 == 0) {
            holder.letter.setBackgroundColor(randomColor);
        } else {
            holder.letter.setBackgroundColor(randomColor);
        }
        if (settings.isDarkTheme()) {
            holder.letter.setTitleColor(Color.BLACK);
        } else {
            holder.letter.setTitleColor(Color.WHITE);
        }

        // The status icon is shown only for users at level 1.
        if (user.getLevel() == 1) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (isFavorite(user.getNick())) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }
        if (isBlocked(user.getHostmask())) {
            holder.blockedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.blockedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public UserListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_userlist, parent, false);
        v.setOnClickListener(itemClickListener);
        v.setOnLongClickListener(itemLongClickListener);
        return new UserListViewHolder(v);
    }

    /**
     * Replaces only the shown list and does not notify; the caller must refresh the view.
     */
    public void setUsers(final ArrayList<ChatsiUser> users) {
        this.users = users;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every call returns the same filter.
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter;
    }

    static class UserListViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        RelativeLayout content;
        RoundedLetterView letter;
        TextView username;
        ImageView statusIcon;
        ImageView favoriteIcon;
        ImageView blockedIcon;

        public UserListViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView;
            content = itemView.findViewById(R.id.content);
            letter = itemView.findViewById(R.id.letter);
            username = itemView.findViewById(R.id.username);
            statusIcon = itemView.findViewById(R.id.status);
            favoriteIcon = itemView.findViewById(R.id.favorite);
            blockedIcon = itemView.findViewById(R.id.blocked);
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread, so
     * the shown list is only swapped on the main thread.
     */
    private class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            // Matching ignores case and uses only the nick, without the prefix, e.g. "an" matches
            // "Ana" and "JUAN". An empty or null query gives back the full list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<ChatsiUser> tempList = new ArrayList<>();
                for (int i = 0; i < allUsers.size(); i++) {
                    String username = allUsers.get(i).getNick();
                    String query = constraint.toString();
                    if (username.toUpperCase().contains(query.toUpperCase())) {
                        tempList.add(allUsers.get(i));
                    }
                }

                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = allUsers.size();
                results.values = allUsers;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            users = (ArrayList<ChatsiUser>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Both callbacks receive the user at the clicked row's current position.
     */
    public interface UserListListener {
        void onUserClick(final ChatsiUser client);
        void onUserLongClick(final ChatsiUser client);
    }
}
