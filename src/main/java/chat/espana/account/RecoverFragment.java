/*
 * Shows a password-recovery form with a nick field and an email typed twice, and passes the three
 * values to the host activity. onCreate binds the activity as ChatCallbacks, loads settings and
 * sets the title. onViewCreated finds the fields, wires the button and applies the theme, relying
 * on prefs and activity from onCreate. The fragment does not compare or validate the inputs
 * itself; it only forwards them.
 */
package chat.espana.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;

import chat.espana.core.ChatCallbacks;

import chat.espana.prefs.AppSettings;

public class RecoverFragment extends Fragment {

    private Activity activity;
    private ChatCallbacks host;

    private ScrollView mainScroll;
    private EditText nickField;
    private EditText emailField;
    private EditText emailConfirmField;
    private Button recoverButton;
    private AppSettings prefs;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainScroll = view.findViewById(R.id.main);
        nickField  = view.findViewById(R.id.reg_nick);
        emailField = view.findViewById(R.id.reg_correo);
        emailConfirmField = view.findViewById(R.id.reg_correo2);
        recoverButton = view.findViewById(R.id.recover);

        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the values are read and forwarded.
                host.hideKeyboard();
                String nickString = nickField.getText().toString().toLowerCase();
                String emailString = emailField.getText().toString().toLowerCase();
                String emailConfirmString = emailConfirmField.getText().toString().toLowerCase();
                host.recoverPassword(nickString, emailString, emailConfirmString);
            }
        });

        applyTheme();
    }

    /**
     * This reads prefs and activity from onCreate and views from onViewCreated, so it must run
     * after both, as it does at the end of onViewCreated.
     */
    private void applyTheme() {
        if (prefs.isDarkTheme()) {
            recoverButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            mainScroll.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            recoverButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            mainScroll.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before any view callback, so activity, prefs and host are ready when
        // onViewCreated wires the button.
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
        // The title uses the login_recover string on each creation of the fragment.
        host.setScreenTitle(activity.getResources().getString(R.string.login_recover));
    }
}
