/*
 * Shows the sign-in screen and forwards each user action to the hosting activity through
 * ChatCallbacks. onCreate gets the activity, a settings reader for the theme and the host, then
 * sets the screen title. onViewCreated binds the nick and password fields, both buttons and the
 * recovery text, gives each its own listener and colours them for the theme. Login, recovery and
 * registration are all carried out by the host; this fragment only collects the text.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.core.ChatCallbacks;
import chat.espana.prefs.AppSettings;

public class LoginFragment extends Fragment {
    private ScrollView scrollView;
    private EditText nickField;
    private EditText passField;
    private Button loginButton;
    private Button signupButton;
    private TextView recoverText;

    /**
     * Created in onCreate and read in onViewCreated, so onCreate must run first.
     */
    private AppSettings themeChecker;
    private ChatCallbacks host;
    private Activity activity;

    /**
     * Nick and password are trimmed before they are passed on, so leading and trailing spaces
     * never reach the host. The hideKeyboard call runs first.
     */
    private final View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.hideKeyboard();
            host.login(nickField.getText().toString().trim(),
                    passField.getText().toString().trim());
        }
    };

    private final View.OnClickListener recoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showRecover();
        }
    };

    private final View.OnClickListener signupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showRegister();
        }
    };

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        scrollView = v.findViewById(R.id.main);
        nickField = v.findViewById(R.id.nick);
        passField = v.findViewById(R.id.pass);
        loginButton = v.findViewById(R.id.login);
        recoverText = v.findViewById(R.id.recover);
        signupButton = v.findViewById(R.id.signup);

        loginButton.setOnClickListener(loginListener);
        recoverText.setOnClickListener(recoverListener);
        signupButton.setOnClickListener(signupListener);

        // The dark theme uses the dark background with white recovery text. The light theme uses
        // white with the regular text colour. Button text matches the background in both themes.
        if (themeChecker.isDarkTheme()) {
            scrollView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            recoverText.setTextColor(getResources().getColor(R.color.colorWhite));
            loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            signupButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            scrollView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            recoverText.setTextColor(getResources().getColor(R.color.colorText));
            loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            signupButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    /**
     * Sets the account title on the host right after the cast. All three listeners rely on host
     * being assigned here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        if (activity == null) {
            onDestroy();
        }

        themeChecker = new AppSettings(activity);

        try {
            host = (ChatCallbacks) activity;
        } catch (Exception e) {
            activity.finish();
        }
        host.setScreenTitle(activity.getResources().getString(R.string.menu_account));
    }

    /**
     * Inflates fragment_login without attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }
}
