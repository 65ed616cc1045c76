/*
 * Shows the app's preference screen with a themed close button and live feedback on four settings.
 * onCreatePreferences inflates the preference hierarchy from XML during onCreate. onViewCreated
 * then looks up the font size, emoji size, query and notification preferences by their
 * string-resource keys and attaches change listeners. The two seek bars show their value in the
 * title and update it on each change, and the two switches announce their new state in a colored
 * snackbar. When the view is destroyed, the host reloads the app settings and refreshes its views
 * so the saved values take effect.
 */
package chat.espana.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import chat.espana.R;
import chat.espana.core.ChatView;
import chat.espana.prefs.AppSettings;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.UiUtils;

import com.google.android.material.snackbar.Snackbar;

public class SettingsFragment extends PreferenceFragmentCompat {
    private Activity activity;
    private ChatView host;
    /**
     * Read once in onCreate, so the initial size titles show the values stored at that time; later
     * titles come from the listener arguments instead.
     */
    private AppSettings themeSettings;
    private SwitchPreference queryPref;
    private SwitchPreference notificationPref;
    private SeekBarPreference fontSizePref;
    private SeekBarPreference emojiSizePref;
    private LinearLayout layout;
    private ImageButton backButton;

    /**
     * Tints the toolbar icon and sets the background color for the dark or light theme.
     */
    private void applyTheme() {
        if (themeSettings.isDarkTheme()) {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorTextDark);

            layout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
        } else {
            // Apply light app theme colors.
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorText);
            layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findPreference returns null for a key that is missing from the preferences resource, and
        // the setOnPreferenceChangeListener calls below would then throw.
        fontSizePref = findPreference(getResources().getString
                (R.string.key_font_size));
        emojiSizePref = findPreference(getResources().getString
                (R.string.key_emoji_size));
        queryPref = findPreference(getResources().getString
                (R.string.key_query));
        notificationPref = findPreference(getResources().getString
                (R.string.key_notification));
        fontSizePref.setOnPreferenceChangeListener(fontSizeChangeListener);
        emojiSizePref.setOnPreferenceChangeListener(emojiSizeChangeListener);
        queryPref.setOnPreferenceChangeListener(queryChangeListener);
        notificationPref.setOnPreferenceChangeListener(notificationChangeListener);

        // The initial title is the label plus the stored value; for example, a stored size of 14
        // gives the label followed by " 14".
        fontSizePref.setTitle(activity.getResources()
                .getString(R.string.settings_font_size) + " " + themeSettings.getFontSize());

        emojiSizePref.setTitle(activity.getResources()
                .getString(R.string.settings_emoji_size) + " " + themeSettings.getEmojiSize());

        // These ids are looked up in this fragment's own view, so the layout used for the
        // preference screen must contain them.
        layout = view.findViewById(R.id.main);
        backButton = view.findViewById(R.id.toolbar_close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.closeFragments();
            }
        });
        applyTheme();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is null for the top screen, so the whole preferences resource is shown.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) onDestroy();
        try {
            // If the activity does not implement ChatView, the cast throws and the activity is
            // finished instead.
            host = (ChatView) activity;
        } catch (final Exception e) {
            activity.finish();
        }
        themeSettings = new AppSettings(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs each time the view goes away, including after closeFragments from the back button,
        // so changes apply when the user returns to the chat.
        host.getApp().reloadSettings(activity);
        host.refreshViews();
    }

    private final Preference.OnPreferenceChangeListener queryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the Boolean the switch is about to store: true shows
            // settings_query_blocked in red, and false shows settings_query_unblocked in green.
            if ((boolean) newValue) new SnackbarHelper(activity, layout,
                    activity.getResources().getString(R.string.settings_query_blocked),
                    R.color.colorRed, Snackbar.LENGTH_LONG);
            else new SnackbarHelper(activity, layout,
                    activity.getResources().getString(R.string.settings_query_unblocked),
                    R.color.colorGreen, Snackbar.LENGTH_LONG);
            // Returning true lets the preference save the new value; false would reject the
            // change.
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener notificationChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Enabling shows the enabled message in green and disabling shows the disabled message
            // in red, which is the reverse of the query switch, where on means blocked.
            if ((boolean) newValue) new SnackbarHelper(activity, layout,
                    getResources().getString(R.string.settings_enabled_notification),
                    R.color.colorGreen, Snackbar.LENGTH_LONG);
            else new SnackbarHelper(activity, layout,
                    activity.getResources().getString(R.string.settings_disabled_notification),
                    R.color.colorRed, Snackbar.LENGTH_LONG);
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener fontSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // SeekBarPreference passes an Integer, so this cast holds; the title is rebuilt from
            // newValue because the stored value has not changed yet when this runs.
            int font_size = (int) newValue;
            fontSizePref.setTitle(activity.getResources()
                    .getString(R.string.settings_font_size) + " " + font_size);
            return true;
        }
    };

    private final Preference.OnPreferenceChangeListener emojiSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int emoji_size = (int) newValue;
            // Works like the font size listener: moving the bar to 30 changes the title to the
            // emoji label followed by " 30".
            emojiSizePref.setTitle(activity.getResources()
                    .getString(R.string.settings_emoji_size) + " " + emoji_size);
            return true;
        }
    };
}
