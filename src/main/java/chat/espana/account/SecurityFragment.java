/*
 * An account security screen. It shows the stored password and an on/off status toggle, lets the
 * user open a password-change panel with a checkbox, and offers account deletion. onCreate binds
 * the host, loads settings and takes the profile from host.getProfile. onViewCreated wires the
 * listeners, fills the password text and the toggle through showPasswordStatus, then applies the
 * theme. The change-password, status and delete actions are each forwarded to the host; beyond
 * view references, the fragment only holds the profile and settings from onCreate.
 */
package chat.espana.account;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;

import chat.espana.core.ChatCallbacks;

import chat.espana.model.UserProfile;

import chat.espana.prefs.AppSettings;

public class SecurityFragment extends Fragment {

    private ChatCallbacks host;
    private Activity activity;
    private UserProfile profile;
    private EditText passwordField;
    private EditText passwordConfirmField;
    private TextView passwordText;
    private ToggleButton statusToggle;
    private Button deleteAccountButton;
    private CheckBox passwordCheckBox;
    private LinearLayout passwordLayout;
    private LinearLayout mainLayout;
    private Button changePasswordButton;
    private AppSettings prefs;

    /**
     * The checkbox has already flipped by the time this runs, so the panel follows its new state.
     */
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // toggle visibility of password layout
            if (passwordCheckBox.isChecked()) {
                passwordLayout.setVisibility(View.VISIBLE);
            } else {
                passwordLayout.setVisibility(View.GONE);
            }
        }
    };

    private final View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing while the checkbox is unchecked, so a change is only sent with the
            // panel open.
            if (passwordCheckBox.isChecked()) {
                // Both values are lowercased and trimmed, so " Abc1 " is sent as "abc1". They are
                // not compared with each other here.
                SecurityFragment.this.host.changePassword(
                        passwordField.getText().toString().toLowerCase().trim(),
                        passwordConfirmField.getText().toString().toLowerCase().trim()
                );
            }
        }
    };

    private final View.OnClickListener deleteAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.deleteAccount();
        }
    };

    /**
     * The label is bold and pass follows it as plain text inside the HTML. The toggle is then set
     * from status, and only after that does it start reporting changes.
     */
    private void showPasswordStatus(String pass, String status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            passwordText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.profile_password) + "</b> " + pass, Html.FROM_HTML_MODE_LEGACY));
        } else {
            passwordText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.profile_password) + "</b> " + pass));
        }

        // The comparison ignores case: "off", "OFF" or "Off" uncheck the toggle, and any other
        // value, including an empty one, checks it.
        if (status.toLowerCase().equals("off")) {
            statusToggle.setChecked(false);
        } else {
            statusToggle.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so loading the saved state does
        // not call host.changeStatus.
        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every later user change sends the new checked state to the host.
                host.changeStatus(isChecked);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainLayout = view.findViewById(R.id.security_main);
        passwordLayout = view.findViewById(R.id.passcontent);
        passwordCheckBox = view.findViewById(R.id.checkBoxClave);
        passwordText = view.findViewById(R.id.pass_text);
        statusToggle = view.findViewById(R.id.status_toggle);
        passwordField = view.findViewById(R.id.edit_clave);
        passwordConfirmField = view.findViewById(R.id.edit_clave2);
        deleteAccountButton = view.findViewById(R.id.borrar_cuenta);
        changePasswordButton = view.findViewById(R.id.cambiar_clave);

        changePasswordButton.setOnClickListener(changePasswordClickListener);
        passwordCheckBox.setOnClickListener(toggleClickListener);
        deleteAccountButton.setOnClickListener(deleteAccountClickListener);

        // The password comes from settings and the status from the profile fetched in onCreate, so
        // onCreate must have run first.
        showPasswordStatus(prefs.getMyPass(), profile.getStatus());

        // The theme is read from a fresh AppSettings. Dark mode uses the dark colour for the
        // background and the three control labels; otherwise they all use white.
        if (new AppSettings(activity).isDarkTheme()) {
            mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            statusToggle.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            changePasswordButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            deleteAccountButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            statusToggle.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            changePasswordButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            deleteAccountButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before onViewCreated, which needs activity, prefs, host and profile.
        activity = getActivity();
        if (activity == null) {
            onDestroy();
        }
        prefs    = new AppSettings(activity);

        try {
            host = (ChatCallbacks) activity;
        } catch (final Exception e) {
            activity.finish();
        }
        host.setScreenTitle(activity.getResources().getString(R.string.title_security_profile));
        // The profile is read once, during creation. If the host's status changes later, this
        // fragment does not see it until the view is rebuilt.
        profile = host.getProfile();
    }
}
