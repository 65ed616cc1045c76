/*
 * Keeps ignored users as one JSON object under "Ignore_User3" in the private "IGNORES3"
 * preferences file; Gson turns it into a HashMap and back. Each change loads the whole map, edits
 * it and rewrites it. Lookups use only the hostmask key, so the stored nick plays no part in
 * isIgnored.
 */
package chat.espana.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Stores ignored users as a JSON map of lowercased hostmask to lowercased nick.
 */
public class IgnoreList {

    public static boolean isIgnored(String hostmask, Context context) {
        HashMap<String, String> list = new IgnoreList().load(context);
        // The hostmask is lowercased to match how add stores keys, so input in a different case
        // still finds the entry.
        return list != null && !list.isEmpty() && list.containsKey(hostmask.toLowerCase());
    }

    private void save(Context context, HashMap<String, String> list) {
        SharedPreferences prefs = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("Ignore_User3", json);
        editor.apply();
    }

    /**
     * Rewrites the whole map, so adding a hostmask again replaces its nick.
     */
    public void add(Context context, String hostmask, String nick) {
        HashMap<String, String> list = load(context);

        if (list == null) {
            list = new HashMap<>();
        }

        list.put(hostmask.toLowerCase(), nick.toLowerCase());
        save(context, list);
    }

    public HashMap<String, String> load(Context context) {
        HashMap<String, String> list = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE);

        if (prefs.contains("Ignore_User3")) {
            String json = prefs.getString("Ignore_User3", null);
            Gson gson = new Gson();
            // An anonymous TypeToken subclass carries the generic HashMap<String, String> type,
            // which a plain class literal cannot express to Gson.
            list = gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }

        return list;
    }

    public void remove(Context context, String hostmask) {
        HashMap<String, String> list = load(context);

        if (list != null) {
            // Removing an absent hostmask leaves the map unchanged, but the map is still saved.
            list.remove(hostmask.toLowerCase());
            save(context, list);
        }
    }

}
