/*
 * Lists favourite channel names in a RecyclerView, with a remove button on each row. Rows come
 * straight from the list given to the constructor. removeFavorite takes an entry out of that list,
 * animates the row away, and then removes the name from the stored FavoriteList.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.FavoriteList;
import chat.espana.util.UiUtils;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavViewHolder> {

    private final AppSettings prefs;
    private final Activity activity;
    /**
     * The caller's list itself, not a copy, so removals here are visible to whoever passed it in.
     */
    private ArrayList<String> favorites;

    public FavoritesAdapter(Activity activity, ArrayList<String> favorites) {
        this.favorites = favorites;
        this.activity = activity;
        this.prefs = new AppSettings(activity);
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void onBindViewHolder(final FavViewHolder holder, final int position) {
        final String name = favorites.get(position);
        // Only the display is upper-cased; removeFavorite passes the stored name unchanged to
        // FavoriteList.
        holder.nameView.setText(name.toUpperCase());
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row being removed reports -1 from getAdapterPosition; the exception from
                // get(-1) is caught and the click does nothing.
                try {
                    removeFavorite(holder.getAdapterPosition());
                } catch (Exception e) {
                    /* Ignore */
                }
            }
        });
        // The theme is read on each bind, and the icon is tinted with the matching text colour.
        if (prefs.isDarkTheme()) {
            UiUtils.tintDrawable(activity, holder.iconView.getDrawable(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(activity, holder.iconView.getDrawable(), R.color.colorText);
        }
    }

    @Override
    public FavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favs, parent, false);
        return new FavViewHolder(itemView);
    }

    /**
     * The list entry is removed before notifyItemRemoved, so the item count RecyclerView reads
     * already matches when it animates. The stored list is updated last.
     */
    public void removeFavorite(int position) {
        String channel = favorites.get(position);
        if (favorites.contains(channel)) {
            favorites.remove(position);
            notifyItemRemoved(position);

            FavoriteList favoriteList = new FavoriteList();
            favoriteList.remove(activity, channel);
        }
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    static class FavViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        RelativeLayout contentLayout;
        TextView nameView;
        ImageButton closeButton;
        ImageView iconView;

        public FavViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            contentLayout = itemView.findViewById(R.id.item_content);
            nameView = itemView.findViewById(R.id.item_name);
            closeButton = itemView.findViewById(R.id.item_close);
            iconView = itemView.findViewById(R.id.item_icon);
        }
    }

}
