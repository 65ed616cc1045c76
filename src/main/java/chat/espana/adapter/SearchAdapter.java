/*
 * Shows user names as search results, each with a letter badge in a random palette colour. It
 * passes the names list to ArrayAdapter and keeps it in names too. getCount therefore comes from
 * ArrayAdapter, while getView reads names at the same positions. getView inflates adapter_search
 * rather than the simple_list_item_1 layout given to super.
 */
package chat.espana.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import chat.espana.R;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;
import chat.espana.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class SearchAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final AppSettings prefs;
    private ArrayList<String> names = new ArrayList<>();

    public SearchAdapter(Activity activity, ArrayList<String> names) {
        super(activity, android.R.layout.simple_list_item_1, names);
        this.names = names;
        this.activity = activity;
        this.prefs = new AppSettings(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        View shownRow;
        // Rows are reused through a holder in the view tag; a null name skips the setters, so a
        // recycled row keeps its old text.
        String name = names.get(position);
        if (convertView == null) {
            holder = new SearchViewHolder();
            shownRow = LayoutInflater.from(activity).inflate(R.layout.adapter_search, parent, false);
            holder.letter = shownRow.findViewById(R.id.letter);
            holder.nameView = shownRow.findViewById(R.id.username);
            shownRow.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
            shownRow = convertView;
        }
        if (name != null) {
            // The colour is chosen anew every time the row is drawn, from the dark or light
            // palette according to the current theme.
            int[] palette = UiUtils.getPrimaryPalette(prefs.isDarkTheme());
            int color = palette[new Random().nextInt(palette.length)];
            holder.nameView.setText(name);
            // An empty name falls back to badge letter A; otherwise the first character is
            // upper-cased, e.g. "maria" gives M.
            if (name.length() == 0) {
                holder.letter.setTitleText("A");
            } else {
                String first = name.substring(0, 1);
                holder.letter.setTitleText(first.toUpperCase());
            }
            if (position % 2 == 0) {
                holder.letter.setBackgroundColor(color);
            } else {
                holder.letter.setBackgroundColor(color);
            }
            // Badge letters are black on the dark theme and white otherwise.
            if (prefs.isDarkTheme()) {
                holder.letter.setTitleColor(Color.BLACK);
            } else {
                holder.letter.setTitleColor(Color.WHITE);
            }
        }
        return shownRow;
    }

    private static class SearchViewHolder {
        RoundedLetterView letter;
        TextView nameView;
    }

}
