/*
 * Shows rooms with their user counts, each row led by a coloured letter badge. setRooms swaps the
 * whole list and redraws. getView recycles rows through a holder tag, strips a leading # for
 * display, and picks the badge colour at random from the theme's palette. Callers get a tapped
 * room's label through getRoomName, since getItem returns null.
 */
package chat.espana.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.espana.R;
import chat.espana.model.NamedCount;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;
import chat.espana.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class RoomListAdapter extends BaseAdapter {

    private final Context context;
    private final AppSettings prefs;
    private ArrayList<NamedCount> rooms;

    public RoomListAdapter(Context context, ArrayList<NamedCount> rooms) {
        this.rooms = rooms;
        this.context = context;
        this.prefs = new AppSettings(context);
    }

    public void setRooms(ArrayList<NamedCount> rooms) {
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    public String getRoomName(int position) {
        return rooms.get(position).getLabel();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomViewHolder holder;
        View shownRow;
        NamedCount room = rooms.get(position);
        // A new colour is drawn on every getView call, so a row's badge can change colour each
        // time it is redrawn or scrolled back into view.
        int[] palette = UiUtils.getPrimaryPalette(prefs.isDarkTheme());
        int color = palette[new Random().nextInt(palette.length)];
        if (convertView == null) {
            holder = new RoomViewHolder();
            shownRow = LayoutInflater.from(context).inflate(R.layout.adapter_roomlist, parent, false);
            holder.letter = shownRow.findViewById(R.id.chan_letter);
            holder.nameView = shownRow.findViewById(R.id.chan_name);
            holder.usersView = shownRow.findViewById(R.id.chan_users);
            holder.usersIcon = shownRow.findViewById(R.id.chan_users_icon);
            shownRow.setTag(holder);
        } else {
            holder = (RoomViewHolder) convertView.getTag();
            shownRow = convertView;
        }
        // A null entry skips all setters, so a recycled row keeps whatever it showed before.
        if (room != null) {
            String chanName = room.getLabel();
            int chanUsers = room.getCount();
            // Only one leading # is removed: "#android" shows as ANDROID with badge A, while "##x"
            // shows as #X.
            if (chanName.startsWith("#")) {
                chanName = room.getLabel().substring(1);
            }
            holder.nameView.setText(chanName.toUpperCase());
            holder.usersView.setText(chanUsers + "");
            // A name that is empty after stripping, such as "#", gets the fallback badge letter A.
            if (chanName.length() == 0) {
                holder.letter.setTitleText("A");
            } else {
                String first = chanName.substring(0, 1);
                holder.letter.setTitleText(first.toUpperCase());
            }
            if (position % 2 == 0) {
                holder.letter.setBackgroundColor(color);
            } else {
                holder.letter.setBackgroundColor(color);
            }
            // Badge letters are black on the dark theme and white otherwise; the users icon takes
            // the theme's text colour.
            if (prefs.isDarkTheme()) {
                holder.letter.setTitleColor(Color.BLACK);
                UiUtils.tintDrawable(context, holder.usersIcon.getDrawable(), R.color.colorTextDark);
            } else {
                holder.letter.setTitleColor(Color.WHITE);
                UiUtils.tintDrawable(context, holder.usersIcon.getDrawable(), R.color.colorText);
            }
        }
        return shownRow;
    }

    private static class RoomViewHolder {
        RoundedLetterView letter;
        TextView nameView;
        TextView usersView;
        ImageView usersIcon;
    }

}
