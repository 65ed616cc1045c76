/*
 * Fills a plain ListView-style menu from a list of UserMenuItem, with one title and one icon per
 * row. Rows are reused through a holder stored in each view's tag, and each icon is tinted to
 * match the current theme.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.espana.R;
import chat.espana.model.UserMenuItem;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<UserMenuItem> items;
    private final AppSettings settings;

    public UserAdapter(final Activity activity, final ArrayList<UserMenuItem> items) {
        this.activity = activity;
        this.items = items;
        // Read again on every getView, so a theme change shows up at the next redraw.
        this.settings = new AppSettings(activity);
    }

    public int getItemType(int position) {
        return items.get(position).getType();
    }

    /**
     * Returns the item's title string, not the UserMenuItem itself. getItemType exposes the type
     * separately.
     */
    @Override
    public String getItem(int position) {
        return items.get(position).getTitle();
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        UserViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();

        UserMenuItem menuItem = items.get(position);

        // A new row is inflated only when there is no view to reuse; a reused view already carries
        // its holder in its tag.
        if(view == null) {
            holder = new UserViewHolder();
            // Inflating with a null parent means the layout's root layout parameters are not
            // applied.
            view = inflater.inflate(R.layout.adapter_user, null);
            holder.name = view.findViewById(R.id.item_name);
            holder.icon = view.findViewById(R.id.item_icon);
            view.setTag(holder);
        }  else {
            holder = (UserViewHolder) view.getTag();
        }

        holder.name.setText(menuItem.getTitle());
        holder.icon.setImageResource(menuItem.getIcon());

        if (settings.isDarkTheme()) {
            UiUtils.tintDrawable(activity, holder.icon.getDrawable(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(activity, holder.icon.getDrawable(), R.color.colorText);
        }
        return view;
    }

    private static class UserViewHolder {
        TextView name;
        ImageView icon;
    }
}
