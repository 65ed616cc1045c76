/*
 * Feeds menu rows to a list widget, each row built from a NamedInteger as a label and an optional
 * icon. getView reuses rows through a holder kept in the view tag and tints each shown icon to
 * match the theme.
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
import chat.espana.model.NamedInteger;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private final ArrayList<NamedInteger> items;
    private final Activity activity;
    private final AppSettings prefs;

    public MenuAdapter(Activity activity, ArrayList<NamedInteger> items) {
        this.items = items;
        this.activity = activity;
        this.prefs = new AppSettings(activity);
    }

    /**
     * Returns the label rather than the NamedInteger; getItemId uses the position itself as the
     * id.
     */
    @Override
    public String getItem(int position) {
        return items.get(position).getLabel();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        NamedInteger item = items.get(position);
        // A row is inflated only when none is recycled. The holder stored as its tag avoids
        // repeating findViewById when the row is reused.
        if (convertView == null) {
            holder = new MenuViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_menu, parent, false);
            holder.nameView = convertView.findViewById(R.id.item_name);
            holder.icon = convertView.findViewById(R.id.item_icon);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }
        holder.nameView.setText(item.getLabel());
        // The value is used as a drawable resource id, and -1 means no icon. GONE hides the icon
        // so the label takes its space. Visibility is set in both branches because a recycled row
        // may come from either kind.
        if (item.getValue() != -1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(item.getValue());
            if (prefs.isDarkTheme()) {
                UiUtils.tintDrawable(activity, holder.icon.getDrawable(), R.color.colorTextDark);
            } else {
                UiUtils.tintDrawable(activity, holder.icon.getDrawable(), R.color.colorText);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class MenuViewHolder {
        TextView nameView;
        ImageView icon;
    }

}
