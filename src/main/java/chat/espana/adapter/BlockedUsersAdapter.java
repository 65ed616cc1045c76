/*
 * Shows blocked users in a RecyclerView and lets the user unblock them. The constructor turns each
 * entry of the given map into a UserBlock, so row order follows HashMap iteration order rather
 * than any sort. onBindViewHolder shows the nick and wires the row's close button to removeBlock.
 * removeBlock drops the entry from the list, animates the row away, and then removes the user's
 * hostmask from the stored IgnoreList.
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
import chat.espana.model.UserBlock;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.IgnoreList;
import chat.espana.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockViewHolder> {

    /**
     * Rows in display order; the positions passed to removeBlock index into this list.
     */
    private final ArrayList<UserBlock> blockedUsers = new ArrayList<>();
    private final Activity activity;
    private final AppSettings prefs;

    public BlockedUsersAdapter(Activity activity, HashMap<String, String> blockedUsers) {
        this.activity = activity;
        this.prefs = new AppSettings(activity);

        // Each key becomes the first UserBlock argument and each value the second, so an entry
        // with key k and value v gives UserBlock(k, v).
        for (Map.Entry<String, String> entry : blockedUsers.entrySet()) {
            UserBlock block = new UserBlock(entry.getKey(), entry.getValue());
            this.blockedUsers.add(block);
        }
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void onBindViewHolder(final BlockViewHolder holder, final int position) {
        // The row shows the nick in upper case, while removeBlock updates the ignore list by
        // hostmask.
        final String name = blockedUsers.get(position).getNick();
        holder.nameView.setText(name.toUpperCase());
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is being
                // removed or laid out. get(-1) then throws, and the catch turns that click into a
                // no-op.
                try {
                    removeBlock(holder.getAdapterPosition());
                } catch (Exception e) {
                    /* Ignore */
                }
            }
        });
        // The theme is read on every bind, so rows bound after a theme change pick up the new
        // tint.
        if (prefs.isDarkTheme()) {
            UiUtils.tintDrawable(activity, holder.iconView.getDrawable(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(activity, holder.iconView.getDrawable(), R.color.colorText);
        }
    }

    @Override
    public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_block, parent, false);
        return new BlockViewHolder(itemView);
    }

    /**
     * The list entry is removed first and notifyItemRemoved follows, so RecyclerView animates only
     * that row and later positions shift down by one. Only after that is the ignore list updated
     * by hostmask.
     */
    public void removeBlock(int position) {
        UserBlock userBlock = blockedUsers.get(position);
        if (blockedUsers.contains(userBlock)) {
            blockedUsers.remove(position);
            notifyItemRemoved(position);

            IgnoreList ignoreList = new IgnoreList();
            ignoreList.remove(activity, userBlock.getHostmask());
        }
    }

    @Override
    public int getItemCount() {
        return blockedUsers.size();
    }

    /**
     * Caches the four views looked up from adapter_block, once per inflated row.
     */
    static class BlockViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        RelativeLayout contentLayout;
        TextView nameView;
        ImageButton closeButton;
        ImageView iconView;

        public BlockViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            contentLayout = itemView.findViewById(R.id.item_content);
            nameView = itemView.findViewById(R.id.item_name);
            closeButton = itemView.findViewById(R.id.item_close);
            iconView = itemView.findViewById(R.id.item_icon);
        }
    }

}
