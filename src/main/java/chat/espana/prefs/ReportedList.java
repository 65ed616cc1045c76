/*
 * Records reported nicks, lowercased, as a JSON array string under "Reported_User" in the private
 * "REPORTED" preferences file. Entries are added one at a time by loading and rewriting the whole
 * array, and isReported checks them. clearReported removes them all together; no method removes a
 * single nick.
 */
package chat.espana.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportedList {

    public static void clearReported(Context context) {
        SharedPreferences reported = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        // Removing the key makes load return an empty list afterwards; the edit is skipped when
        // nothing is stored.
        if (reported.contains("Reported_User")) {
            editor = reported.edit();
            editor.remove("Reported_User");
            editor.apply();
        }
    }

    public static boolean isReported(String nick, Context context) {
        List<String> list = new ReportedList().load(context);
        return (list != null && !list.isEmpty() && list.contains(nick.toLowerCase()));
    }

    private void save(Context context, List<String> list) {
        SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("Reported_User", json);
        editor.apply();
    }

    public void add(Context context, String nick) {
        List<String> list = load(context);

        if (list == null) {
            list = new ArrayList<>();
        }

        // Each call appends, so reporting a nick twice stores it twice; isReported still answers
        // true in either case.
        list.add(nick.toLowerCase());
        save(context, list);
    }

    public ArrayList<String> load(Context context) {
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("Reported_User")) {
            String json = prefs.getString("Reported_User", null);
            Gson gson = new Gson();
            String[] nicks = gson.fromJson(json, String[].class);

            // The parsed array is copied into a fresh ArrayList, which stays empty when the key is
            // absent.
            Collections.addAll(list, nicks);
        }

        return list;
    }

}
