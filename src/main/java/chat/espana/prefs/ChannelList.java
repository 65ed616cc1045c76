/*
 * Keeps a list of channel names as one JSON array string under "Channel_Item" in the private
 * "CHANNELS" preferences file. Every operation loads the whole array, changes it in memory and
 * writes the whole array back with Gson, so nothing is kept between calls.
 */
package chat.espana.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelList {

  public static boolean contains(String channel, Context context) {
    List<String> list = new ChannelList().load(context);
    // The name is lowercased before the lookup, so it matches only entries stored in lower case.
    return (list != null && !list.isEmpty() && list.contains(channel.toLowerCase()));
  }

  private void save(Context context, List<String> list) {
    SharedPreferences prefs = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;

    editor = prefs.edit();
    Gson gson = new Gson();
    String json = gson.toJson(list);
    editor.putString("Channel_Item", json);
    editor.apply();
  }

  public void add(Context context, String channel) {
    List<String> list = load(context);

    if (list == null) {
      list = new ArrayList<>();
    }
    // The duplicate check reloads the list through contains; the channel is then stored as given,
    // not lowercased.
    if (!contains(channel, context)) {
      list.add(channel);
      save(context, list);
    }
  }

  public ArrayList<String> load(Context context) {
    ArrayList<String> list = new ArrayList<>();
    SharedPreferences prefs = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains("Channel_Item")) {
      String json = prefs.getString("Channel_Item", null);
      Gson gson = new Gson();
      String[] channels = gson.fromJson(json, String[].class);
      // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList to let add and
      // remove change it.
      List<String> fixedSizeList = Arrays.asList(channels);
      list = new ArrayList<>(fixedSizeList);
    }

    return list;
  }

  public void remove(Context context, String channel) {
    ArrayList<String> list = load(context);

    if (list != null) {
      list.remove(channel);
      save(context, list);
    }
  }

}
