/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one per setting. Every
 * key name and every fallback value comes from string resources, so each getter resolves the key
 * and parses the default text on every call. Each setter writes under the same resource key that
 * its getter reads, so the two meet. Nothing is cached in this object: each getter reads the
 * shared store afresh, so a value written through one instance is seen by any other.
 */
package chat.espana.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import chat.espana.R;

public class AppSettings {

  /**
   * Application context, used only to resolve key and default strings; it is kept instead of the
   * caller's context so this object does not hold on to an activity.
   */
  private final Context appContext;

  /**
   * Default preferences file of the package; all getters and setters go through this one store.
   */
  private final SharedPreferences prefs;

  public AppSettings(Context context) {
    // The preferences come from the passed context, which resolves to the same default file as its
    // application context would.
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.appContext = context.getApplicationContext();
  }

  public boolean isSenderBackground() {
    // Boolean defaults are parsed with Boolean.parseBoolean, so a default string counts as true
    // only if it reads "true" in any case; other text, such as "yes" or "1", yields false. If a
    // value of another type is stored under the key, getBoolean throws ClassCastException.
    return prefs.getBoolean(
        appContext.getString(R.string.key_sender_background),
        Boolean.parseBoolean(appContext.getString(R.string.default_sender_background)));
  }

  public boolean isShowBans() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_bans),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_bans)));
  }

  public boolean isShowInfo() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_info),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_info)));
  }

  public boolean isShowJoin() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_join),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_join)));
  }

  public boolean isShowKicks() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_kicks),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_kicks)));
  }

  public boolean isShowChangenick() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_changenick),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_changenick)));
  }

  public boolean isShowPartquit() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_show_partquit),
        Boolean.parseBoolean(appContext.getString(R.string.default_show_partquit)));
  }

  public boolean isSoundHighlight() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_sound_highlight),
        Boolean.parseBoolean(appContext.getString(R.string.default_sound_highlight)));
  }

  public boolean isMyTerms() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_my_terms),
        Boolean.parseBoolean(appContext.getString(R.string.default_my_terms)));
  }

  public boolean isVibrateHighlight() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_vibrate_highlight),
        Boolean.parseBoolean(appContext.getString(R.string.default_vibrate_highlight)));
  }

  public boolean isAuth() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_auth),
        Boolean.parseBoolean(appContext.getString(R.string.default_auth)));
  }

  public boolean isCopyLong() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_copy_long),
        Boolean.parseBoolean(appContext.getString(R.string.default_copy_long)));
  }

  public boolean isDarkTheme() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_dark_theme),
        Boolean.parseBoolean(appContext.getString(R.string.default_dark_theme)));
  }

  /**
   * Integer defaults go through Integer.parseInt, which throws NumberFormatException when the
   * resource text is not a plain decimal int, such as "14sp". The default is parsed even when a
   * stored value exists, because the argument is evaluated before getInt runs.
   */
  public int getEmojiSize() {
    return prefs.getInt(
        appContext.getString(R.string.key_emoji_size),
        Integer.parseInt(appContext.getString(R.string.default_emoji_size)));
  }

  public boolean isFirstChat() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_first_chat),
        Boolean.parseBoolean(appContext.getString(R.string.default_first_chat)));
  }

  public boolean isFirstMain() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_first_main),
        Boolean.parseBoolean(appContext.getString(R.string.default_first_main)));
  }

  public int getFontSize() {
    return prefs.getInt(
        appContext.getString(R.string.key_font_size),
        Integer.parseInt(appContext.getString(R.string.default_font_size)));
  }

  public boolean isHidden() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_hidden),
        Boolean.parseBoolean(appContext.getString(R.string.default_hidden)));
  }

  public boolean isLedHighlight() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_led_highlight),
        Boolean.parseBoolean(appContext.getString(R.string.default_led_highlight)));
  }

  /**
   * String settings fall back to the resource text itself, with no parsing; the default is
   * returned only when the key is absent.
   */
  public String getLoginDate() {
    return prefs.getString(
        appContext.getString(R.string.key_login_date),
        appContext.getString(R.string.default_login_date));
  }

  public String getLoginId() {
    return prefs.getString(
        appContext.getString(R.string.key_login_id),
        appContext.getString(R.string.default_login_id));
  }

  public String getMyNick() {
    return prefs.getString(
        appContext.getString(R.string.key_my_nick),
        appContext.getString(R.string.default_my_nick));
  }

  public boolean isNotification() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_notification),
        Boolean.parseBoolean(appContext.getString(R.string.default_notification)));
  }

  public String getMyPass() {
    return prefs.getString(
        appContext.getString(R.string.key_my_pass),
        appContext.getString(R.string.default_my_pass));
  }

  public String getMyPic() {
    return prefs.getString(
        appContext.getString(R.string.key_my_pic), appContext.getString(R.string.default_my_pic));
  }

  public boolean isQuery() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_query),
        Boolean.parseBoolean(appContext.getString(R.string.default_query)));
  }

  public boolean isRatings() {
    return prefs.getBoolean(
        appContext.getString(R.string.key_ratings),
        Boolean.parseBoolean(appContext.getString(R.string.default_ratings)));
  }

  /**
   * getInt yields a primitive that is boxed into an Integer here, so the result is never null.
   */
  public Integer getRunNumber() {
    return prefs.getInt(
        appContext.getString(R.string.key_run_number),
        Integer.parseInt(appContext.getString(R.string.default_run_number)));
  }

  /**
   * Setters use apply(): the in-memory value changes at once, so a getter called right after sees
   * it, while the disk write happens in the background and its failure is not reported.
   */
  public void setAuth(boolean auth) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_auth), auth).apply();
  }

  public void setDarkTheme(boolean darkTheme) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_dark_theme), darkTheme).apply();
  }

  public void setFirstChat(boolean firstChat) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_first_chat), firstChat).apply();
  }

  public void setFirstMain(boolean firstMain) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_first_main), firstMain).apply();
  }

  public void setLoginDate(String loginDate) {
    prefs.edit().putString(appContext.getString(R.string.key_login_date), loginDate).apply();
  }

  public void setLoginId(String loginId) {
    prefs.edit().putString(appContext.getString(R.string.key_login_id), loginId).apply();
  }

  public void setMyNick(String myNick) {
    prefs.edit().putString(appContext.getString(R.string.key_my_nick), myNick).apply();
  }

  public void setMyPass(String myPass) {
    prefs.edit().putString(appContext.getString(R.string.key_my_pass), myPass).apply();
  }

  public void setMyPic(String myPic) {
    prefs.edit().putString(appContext.getString(R.string.key_my_pic), myPic).apply();
  }

  public void setRatings(boolean ratings) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_ratings), ratings).apply();
  }

  public void setRegister(boolean register) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_register), register).apply();
  }

  /**
   * Stored with putInt to match the getInt read in getRunNumber; writing another type under this
   * key would make that getter throw.
   */
  public void setRunNumber(int runNumber) {
    prefs.edit().putInt(appContext.getString(R.string.key_run_number), runNumber).apply();
  }

  public void setMyTerms(boolean value) {
    prefs.edit().putBoolean(appContext.getString(R.string.key_my_terms), value).apply();
  }
}
