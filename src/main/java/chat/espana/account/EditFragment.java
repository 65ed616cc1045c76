/*
 * Shows a form for editing the chat user's profile and hands the result to the hosting activity.
 * onCreate casts the activity to ChatCallbacks and reads the current profile and whether it is
 * incomplete. onViewCreated finds the views, fills five spinners, colours the layout for the theme
 * and, for an existing profile, preselects each field from it. Four spinners are backed by fixed
 * lists that keep a key to send to the host and a localized label to show. The save listener and
 * fillForm both map between spinner rows and keys through those lists, so populateSpinners must
 * run before either of them.
 */
package chat.espana.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.core.ChatCallbacks;
import chat.espana.emoji.EmojiTextView;
import chat.espana.model.UserProfile;
import chat.espana.prefs.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class EditFragment extends Fragment {
    /**
     * Rebuilt by populateSpinners. Each list position equals the matching spinner row, which is
     * how the save listener and fillForm translate between rows and keys.
     */
    private ArrayList<Emoticon> emoticons;
    private ArrayList<Country> countries;
    private ArrayList<Option> sexes;
    private ArrayList<Option> statuses;

    private Button primaryButton;
    private Button secondaryButton;
    private LinearLayout formLayout;

    private EditText cityField;
    private EditText commentsField;

    private AppCompatSpinner countrySpinner;
    private AppCompatSpinner sexSpinner;
    private AppCompatSpinner statusSpinner;
    private AppCompatSpinner ageSpinner;
    private AppCompatSpinner emoticonSpinner;

    /**
     * Profile read from the host in onCreate and used to prefill the form. The save listener
     * builds its own new profile instead of changing this one.
     */
    private UserProfile profile;
    private Activity activity;
    /**
     * The activity cast to ChatCallbacks. Title changes, profile reads and saves all go through
     * it.
     */
    private ChatCallbacks host;

    private ArrayAdapter<CharSequence> ageAdapter;
    private CountryAdapter countryAdapter;
    private OptionAdapter sexAdapter;
    private OptionAdapter statusAdapter;
    private EmoticonAdapter emoticonAdapter;

    /**
     * Set in onCreate from host.isProfileIncomplete(). It decides which host call receives the saved
     * profile and whether fillForm runs.
     */
    private boolean isNewProfile = false;

    /**
     * Reads each spinner's selected position and looks up the item at the same index in its
     * backing list, so stored keys are sent, not translated labels. Country and emoticon use
     * getName, sex and status use getKey, and age uses the adapter's own string. For example,
     * status row 3 always yields "En Pareja", whatever the localized label reads.
     */
    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String country = countries.get(countrySpinner.getSelectedItemPosition()).getName();
            String sex = sexes.get(sexSpinner.getSelectedItemPosition()).getKey();
            String status = statuses.get(statusSpinner.getSelectedItemPosition()).getKey();
            String emoticon = emoticons.get(emoticonSpinner.getSelectedItemPosition()).getName();
            // The age adapter holds the resource array entries themselves, so the selected item is
            // already the value to store.
            String age = String.valueOf(ageSpinner.getSelectedItem());
            String city = cityField.getText().toString();
            String comment = commentsField.getText().toString();

            // This local variable hides the profile field. The fields passed as "" are not edited
            // on this form.
            UserProfile profile = new UserProfile("", country, city, sex, age, "", status, comment, emoticon, "", "");

            // When isNewProfile is false the profile goes to saveProfile; otherwise it goes to
            // createProfile.
            if (!isNewProfile) {
                host.saveProfile(profile);
            } else {
                host.createProfile(profile);
            }
        }
    };

    /**
     * Builds each option list in a fixed order and attaches an adapter to its spinner. Sex,
     * country and status all start with the "Anonimo" key, so that is the row shown when nothing
     * has been preselected. Keys stay constant across languages while labels come from string
     * resources. Renaming a key stops fillForm from matching profiles that carry the old key.
     */
    private void populateSpinners() {
        sexes = new ArrayList<>();
        sexes.add(new Option("Anonimo", getResources().getString(R.string.array_anonymous)));
        sexes.add(new Option("Hombre", getResources().getString(R.string.array_male)));
        sexes.add(new Option("Mujer", getResources().getString(R.string.array_female)));

        sexAdapter = new OptionAdapter(sexes);
        sexSpinner.setAdapter(sexAdapter);

        countries = new ArrayList<>();
        // Country keys are Spanish names. The third argument is the emoji flag that CountryAdapter
        // draws through an EmojiTextView.
        countries.add(new Country("Anonimo", getResources().getString(R.string.array_anonymous), "🌎"));
        countries.add(new Country("Alemania", getResources().getString(R.string.country_alemania), "🇩🇪"));
        countries.add(new Country("Argentina", getResources().getString(R.string.country_argentina), "🇦🇷"));
        countries.add(new Country("Australia", getResources().getString(R.string.country_australia), "🇦🇺"));
        countries.add(new Country("Bolivia", getResources().getString(R.string.country_bolivia), "🇧🇴"));
        countries.add(new Country("Brasil", getResources().getString(R.string.country_brasil), "🇧🇷"));
        countries.add(new Country("Chile", getResources().getString(R.string.country_chile), "🇨🇱"));
        countries.add(new Country("Canada", getResources().getString(R.string.country_canada), "🇨🇦"));
        countries.add(new Country("Colombia", getResources().getString(R.string.country_colombia), "🇨🇴"));
        countries.add(new Country("Costa Rica", getResources().getString(R.string.country_costa_rica), "🇨🇷"));
        countries.add(new Country("Cuba", getResources().getString(R.string.country_cuba), "🇨🇺"));
        countries.add(new Country("Republica Dominicana", getResources().getString(R.string.country_dominicana), "🇩🇴"));
        countries.add(new Country("Ecuador", getResources().getString(R.string.country_ecuador), "🇪🇨"));
        countries.add(new Country("El Salvador", getResources().getString(R.string.country_el_salvador), "🇸🇻"));
        countries.add(new Country("España", getResources().getString(R.string.country_espana), "🇪🇸"));
        countries.add(new Country("Francia", getResources().getString(R.string.country_francia), "🇫🇷"));
        countries.add(new Country("Guatemala", getResources().getString(R.string.country_guatemala), "🇬🇹"));
        countries.add(new Country("Holanda", getResources().getString(R.string.country_holanda), "🇳🇱"));
        countries.add(new Country("Honduras", getResources().getString(R.string.country_honduras), "🇭🇳"));
        countries.add(new Country("Italia", getResources().getString(R.string.country_italia), "🇮🇹"));
        countries.add(new Country("Mexico", getResources().getString(R.string.country_mexico), "🇲🇽"));
        countries.add(new Country("Nicaragua", getResources().getString(R.string.country_nicaragua), "🇳🇮"));
        countries.add(new Country("Panama", getResources().getString(R.string.country_panama), "🇵🇦"));
        countries.add(new Country("Paraguay", getResources().getString(R.string.country_paraguay), "🇵🇾"));
        countries.add(new Country("Peru", getResources().getString(R.string.country_peru), "🇵🇪"));
        countries.add(new Country("Portugal", getResources().getString(R.string.country_portugal), "🇵🇹"));
        countries.add(new Country("Puerto Rico", getResources().getString(R.string.country_puerto_rico), "🇵🇷"));
        countries.add(new Country("Reino Unido", getResources().getString(R.string.country_reino_unido), "🇬🇧"));
        countries.add(new Country("Sudafrica", getResources().getString(R.string.country_sudafrica), "🇿🇦"));
        countries.add(new Country("Turquia", getResources().getString(R.string.country_turquia), "🇹🇷"));
        countries.add(new Country("USA", getResources().getString(R.string.country_usa), "🇺🇸"));
        countries.add(new Country("Uruguay", getResources().getString(R.string.country_uruguay), "🇺🇾"));
        countries.add(new Country("Venezuela", getResources().getString(R.string.country_venezuela), "🇻🇪"));

        countryAdapter = new CountryAdapter(countries);
        countrySpinner.setAdapter(countryAdapter);

        statuses = new ArrayList<>();
        statuses.add(new Option("Anonimo", getResources().getString(R.string.array_anonymous)));
        statuses.add(new Option("Soltero/a", getResources().getString(R.string.array_status_single)));
        statuses.add(new Option("Buscando Algo", getResources().getString(R.string.array_status_finding)));
        statuses.add(new Option("En Pareja", getResources().getString(R.string.array_status_couple)));
        statuses.add(new Option("Casado/a", getResources().getString(R.string.array_status_married)));
        statuses.add(new Option("Separado/a", getResources().getString(R.string.array_status_separated)));
        statuses.add(new Option("Divorciado/a", getResources().getString(R.string.array_status_divorced)));
        statuses.add(new Option("Viudo/a", getResources().getString(R.string.array_status_widower)));

        statusAdapter = new OptionAdapter(statuses);
        statusSpinner.setAdapter(statusAdapter);

        // Age entries come straight from the R.array.edad resource, so the same text is both shown
        // and saved. fillForm finds the row with getPosition on this adapter.
        ageAdapter = ArrayAdapter.createFromResource(activity, R.array.edad, R.layout.item_spinner);
        // Only the drop-down rows use the platform layout. The closed spinner uses item_spinner.
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        emoticons = new ArrayList<>();
        // Each emoticon pairs a key with a localized label and a drawable. EmoticonAdapter shows
        // the label beside the icon.
        emoticons.add(new Emoticon("normal", getResources().getString(R.string.smile_normal), R.drawable.i_normal));
        emoticons.add(new Emoticon("alienado", getResources().getString(R.string.smile_alienado), R.drawable.i_alienado));
        emoticons.add(new Emoticon("bromista", getResources().getString(R.string.smile_bromista), R.drawable.i_bromista));
        emoticons.add(new Emoticon("cansado", getResources().getString(R.string.smile_cansado), R.drawable.i_cansado));
        emoticons.add(new Emoticon("dormido", getResources().getString(R.string.smile_dormido), R.drawable.i_dormido));
        emoticons.add(new Emoticon("ebrio", getResources().getString(R.string.smile_ebrio), R.drawable.i_ebrio));
        emoticons.add(new Emoticon("enamorado", getResources().getString(R.string.smile_enamorado), R.drawable.i_enamorado));
        emoticons.add(new Emoticon("enfadado", getResources().getString(R.string.smile_enfadado), R.drawable.i_enfadado));
        emoticons.add(new Emoticon("estropeado", getResources().getString(R.string.smile_estropeado), R.drawable.i_estropeado));
        emoticons.add(new Emoticon("feliz", getResources().getString(R.string.smile_feliz), R.drawable.i_feliz));
        emoticons.add(new Emoticon("hambriento", getResources().getString(R.string.smile_hambriento), R.drawable.i_hambriento));
        emoticons.add(new Emoticon("miedoso", getResources().getString(R.string.smile_miedoso), R.drawable.i_miedoso));
        emoticons.add(new Emoticon("nervioso", getResources().getString(R.string.smile_nervioso), R.drawable.i_nervioso));
        emoticons.add(new Emoticon("poseido", getResources().getString(R.string.smile_poseido), R.drawable.i_poseido));
        emoticons.add(new Emoticon("timido", getResources().getString(R.string.smile_timido), R.drawable.i_timido));
        emoticons.add(new Emoticon("triste", getResources().getString(R.string.smile_triste), R.drawable.i_triste));

        emoticonAdapter = new EmoticonAdapter(emoticons);
        emoticonSpinner.setAdapter(emoticonAdapter);
    }

    /**
     * Puts an existing profile into the form. For each list-backed spinner it copies the keys into
     * a parallel List, so indexOf gives the row holding the profile's value. For example, country
     * "Chile" maps to index 6, because "Anonimo" takes index 0 and five countries come before
     * Chile. The text fields are filled directly.
     */
    private void fillForm(UserProfile profile) {
        List<String> countryList = new ArrayList<>(countries.size());
        for (Country country : countries) {
            countryList.add(country.getName());
        }
        countrySpinner.setSelection(countryList.indexOf(profile.getCountry()));

        List<String> sexList = new ArrayList<>(sexes.size());
        for (Option sex : sexes) {
            sexList.add(sex.getKey());
        }
        sexSpinner.setSelection(sexList.indexOf(profile.getSex()));

        List<String> statusList = new ArrayList<>(statuses.size());
        for (Option status : statuses) {
            statusList.add(status.getKey());
        }
        // The profile's status is read with getState and matched against the Option keys.
        statusSpinner.setSelection(statusList.indexOf(profile.getState()));

        // Age uses the ArrayAdapter's own lookup, since its items are the stored strings.
        ageSpinner.setSelection(ageAdapter.getPosition(profile.getAge()));

        cityField.setText(profile.getCity());
        commentsField.setText(profile.getComments());

        List<String> emoticonList = new ArrayList<>(emoticons.size());
        for (Emoticon emoticon : emoticons) {
            emoticonList.add(emoticon.getName());
        }
        emoticonSpinner.setSelection(emoticonList.indexOf(profile.getEmoticon()));
    }

    /**
     * Picks colours from the stored theme setting. In each branch the button text takes the same
     * colour as the form background.
     */
    private void applyTheme() {
        AppSettings sp = new AppSettings(activity);
        if (sp.isDarkTheme()) {
            formLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            primaryButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            secondaryButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            formLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            primaryButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            secondaryButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    /**
     * Binds the views, then populates the lists before prefilling, so fillForm can look up rows.
     * Both buttons share the save listener. Prefill is skipped for an incomplete profile, and also
     * when the host returned no profile. In those cases each spinner stays on its first row after
     * setAdapter.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        formLayout = v.findViewById(R.id.edit_main);
        cityField = v.findViewById(R.id.edit_ciudad);
        commentsField = v.findViewById(R.id.edit_comentarios);
        countrySpinner = v.findViewById(R.id.edit_pais);
        sexSpinner = v.findViewById(R.id.edit_sexo);
        statusSpinner = v.findViewById(R.id.edit_estado);
        ageSpinner = v.findViewById(R.id.edit_edad);
        emoticonSpinner = v.findViewById(R.id.edit_emoticon);
        primaryButton = v.findViewById(R.id.edit_button1);
        secondaryButton = v.findViewById(R.id.edit_button2);

        primaryButton.setOnClickListener(saveListener);
        secondaryButton.setOnClickListener(saveListener);

        populateSpinners();
        applyTheme();

        if (!isNewProfile && profile != null) {
            // onViewCreated runs on the main thread, so runOnUiThread runs fillForm immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillForm(profile);
                }
            });
        }
    }

    /**
     * Collects the host, the screen title, the profile and the completeness flag before any view
     * exists. onViewCreated and the save listener read these fields later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        if (activity == null) {
            onDestroy();
        }

        try {
            host = (ChatCallbacks) activity;
        } catch (Exception e) {
            activity.finish();
        }
        host.setScreenTitle(activity.getResources().getString(R.string.title_edit_profile));
        profile = host.getProfile();
        isNewProfile = host.isProfileIncomplete();
    }

    /**
     * The layout is inflated without attaching it, because the fragment manager adds the returned
     * view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    /**
     * An immutable country row. name is the key sent to the host, label is the localized text and
     * flag is the emoji shown beside it.
     */
    private static class Country {
        private final String name;
        private final String label;
        private final String flag;

        Country(String name, String label, String flag) {
            this.name = name;
            this.label = label;
            this.flag = flag;
        }

        public String getFlag() {
            return flag;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Spinner adapter over the country list. getItem returns the label, and each item id is its
     * position, matching the list index the save listener reads.
     */
    private class CountryAdapter extends BaseAdapter {
        private final ArrayList<Country> countries;

        CountryAdapter(ArrayList<Country> countries) {
            this.countries = countries;
        }

        @Override
        public String getItem(int position) {
            return countries.get(position).getLabel();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        /**
         * Reuses convertView when one is given and takes its holder from the tag, so findViewById
         * runs only once per inflated row. A new row is inflated with no parent. BaseAdapter also
         * uses this method for drop-down rows.
         */
        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Country c = countries.get(position);
            CountryHolder countryHolder;
            LayoutInflater inflater = getLayoutInflater();

            if (convertView == null) {
                countryHolder = new CountryHolder();
                convertView = inflater.inflate(R.layout.item_spinner_country, null);
                countryHolder.nameView = convertView.findViewById(R.id.itemName);
                countryHolder.flagView = convertView.findViewById(R.id.itemIcon);
                convertView.setTag(countryHolder);
            } else {
                countryHolder = (CountryHolder) convertView.getTag();
            }

            countryHolder.nameView.setText(c.getLabel());
            countryHolder.flagView.setText(c.getFlag());

            return convertView;
        }

        /**
         * Caches the row's name and flag views in the row's tag.
         */
        private class CountryHolder {
            TextView nameView;
            EmojiTextView flagView;
        }
    }

    /**
     * Follows the same holder pattern as CountryAdapter, but each row shows a drawable icon next
     * to the label.
     */
    private class EmoticonAdapter extends BaseAdapter {
        private final ArrayList<Emoticon> emoticons;

        EmoticonAdapter(ArrayList<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public String getItem(int position) {
            return emoticons.get(position).getLabel();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return emoticons.size();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Emoticon c = emoticons.get(position);
            EmoticonHolder emoticonHolder;
            LayoutInflater inflater = getLayoutInflater();

            if (convertView == null) {
                emoticonHolder = new EmoticonHolder();
                convertView = inflater.inflate(R.layout.item_spinner_emoticon, null);
                emoticonHolder.labelView = convertView.findViewById(R.id.textView);
                emoticonHolder.iconView = convertView.findViewById(R.id.imageView);
                convertView.setTag(emoticonHolder);
            } else {
                emoticonHolder = (EmoticonHolder) convertView.getTag();
            }

            emoticonHolder.labelView.setText(c.getLabel());
            emoticonHolder.iconView.setImageResource(c.getIconRes());

            return convertView;
        }

        private class EmoticonHolder {
            TextView labelView;
            ImageView iconView;
        }
    }

    /**
     * iconRes is a boxed Integer, and getIconRes unboxes it to int.
     */
    private static class Emoticon {
        private final String name;
        private final String label;
        private final Integer iconRes;

        Emoticon(String name, String label, Integer iconRes) {
            this.name = name;
            this.label = label;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Shared by the sex and status spinners. Each row shows only the label.
     */
    private class OptionAdapter extends BaseAdapter {
        private final ArrayList<Option> options;

        OptionAdapter(ArrayList<Option> options) {
            this.options = options;
        }

        @Override
        public String getItem(int position) {
            return options.get(position).getLabel();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            Option c = options.get(position);
            OptionHolder optionHolder;
            LayoutInflater inflater = getLayoutInflater();

            if (convertView == null) {
                optionHolder = new OptionHolder();
                convertView = inflater.inflate(R.layout.item_spinner, null);
                optionHolder.labelView = convertView.findViewById(R.id.textView);
                convertView.setTag(optionHolder);
            } else {
                optionHolder = (OptionHolder) convertView.getTag();
            }

            optionHolder.labelView.setText(c.getLabel());

            return convertView;
        }

        private class OptionHolder {
            TextView labelView;
        }
    }

    /**
     * key is the value sent to the host and matched in fillForm. label is only displayed.
     */
    private static class Option {
        private final String key;
        private final String label;

        Option(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String getKey() {
            return key;
        }
    }
}
