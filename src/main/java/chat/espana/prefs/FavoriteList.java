/*
 * Stores favorite nicks, lowercased, as a JSON array string under "Favorite_User" in the private
 * "FAVORITES" preferences file. Each call loads the full array, edits it in memory and saves it
 * back whole with Gson.
 */
package chat.espana.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteList {

    public static boolean isFavorite(String key, Context context) {
        List<String> list = new FavoriteList().load(context);
        // The key is lowercased before matching, so "Nick" finds an entry saved by add("nick") or
        // add("NICK").
        return (list != null && !list.isEmpty() && list.contains(key.toLowerCase()));
    }

    private void save(Context context, List<String> list) {
        SharedPreferences prefs = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("Favorite_User", json);
        editor.apply();
    }

    public void add(Context context, String nick) {
        List<String> list = load(context);

        if (list == null) {
            list = new ArrayList<>();
        }

        // There is no duplicate check: adding the same nick twice stores two entries.
        list.add(nick.toLowerCase());
        save(context, list);
    }

    public ArrayList<String> load(Context context) {
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("Favorite_User")) {
            String json = prefs.getString("Favorite_User", null);
            Gson gson = new Gson();
            String[] favItems = gson.fromJson(json, String[].class);

            // Collections.addAll copies the parsed array into a growable list, so add and remove
            // can change it.
            Collections.addAll(list, favItems);
        }

        return list;
    }

    public void remove(Context context, String nick) {
        ArrayList<String> list = load(context);

        if (list != null) {
            // ArrayList.remove drops only the first match, so a nick added twice stays listed
            // after one removal; the list is saved even when nothing was removed.
            list.remove(nick.toLowerCase());
            save(context, list);
        }
    }

}
