/*
 * A two-step sign-up screen. It starts with an intro panel and a proceed button, then shows a
 * scrollable form for nick, password and two email fields. Proceed reveals the form: with a
 * circular animation when the version check passes, or with a plain visibility swap otherwise. The
 * register button lowercases the four inputs and hands them to host.register. onCreate sets
 * activity, prefs and host before onViewCreated and applyTheme read them. The intro text is HTML
 * taken from a string resource.
 */
package chat.espana.account;

import android.animation.Animator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;

import chat.espana.core.ChatCallbacks;

import chat.espana.prefs.AppSettings;

import chat.espana.util.AppUtils;

import com.google.android.material.button.MaterialButton;

public class RegisterFragment extends Fragment {

    private Activity activity;
    private ChatCallbacks host;

    private TextView registerText;
    private EditText nickField;
    private EditText passwordField;
    private EditText emailField;
    private EditText emailConfirmField;

    private FrameLayout mainFrame;
    private LinearLayout introLayout;
    private ScrollView registerLayout;
    private MaterialButton proceedButton;
    private MaterialButton registerButton;
    private AppSettings prefs;

    /**
     * This needs both buttons. registerButton is only looked up after proceed's listener is
     * attached, so the call sits at the end of onViewCreated; called earlier, it would find that
     * field null.
     */
    private void applyTheme(){
        if (prefs.isDarkTheme()) {
            proceedButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            registerButton.setTextColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
            mainFrame.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
        } else {
            proceedButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            registerButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            mainFrame.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainFrame  = view.findViewById(R.id.main);
        introLayout = view.findViewById(R.id.register_intro);
        registerLayout = view.findViewById(R.id.register_layout);
        registerText = view.findViewById(R.id.register_text);
        nickField  = view.findViewById(R.id.reg_nick);
        passwordField = view.findViewById(R.id.reg_clave);
        emailField = view.findViewById(R.id.reg_correo);
        emailConfirmField = view.findViewById(R.id.reg_correo2);
        proceedButton  = view.findViewById(R.id.proceed);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this check passes, the form is revealed with an animation. Otherwise the
                // intro is hidden and the form is shown at once.
                if (AppUtils.isAtLeastMarshmallow()) {
                    // The reveal grows from the intro's bottom-right corner, in its parent's
                    // coordinates. The final radius is the intro's diagonal: for 1080×1920, hypot
                    // is about 2202.9 and the cast gives 2202, so the circle spans the whole
                    // intro-sized area from that corner.
                    int cx = introLayout.getRight();
                    int cy = introLayout.getBottom();
                    int finalRadius = (int) Math.hypot(introLayout.getWidth(), introLayout.getHeight());

                    // The circle starts at radius 0, so the form begins fully clipped and grows
                    // outward.
                    Animator animator = ViewAnimationUtils.createCircularReveal(registerLayout, cx, cy, 0, finalRadius);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The intro's children are removed rather than hidden. This branch
                            // cannot bring them back without inflating the view again.
                            introLayout.removeAllViews();
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    // The form is made visible before start; a reveal on a hidden view would show
                    // nothing.
                    registerLayout.setVisibility(View.VISIBLE);
                    animator.start();
                } else {
                    // Here the intro is only set to GONE, so its children stay in place, unlike
                    // the animated branch.
                    introLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        registerButton = view.findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterFragment.this.host.hideKeyboard();
                String nickString         = nickField.getText().toString().toLowerCase();
                // The password is lowercased too, so "Secret1" is sent as "secret1". None of the
                // four values is trimmed.
                String passwordString     = passwordField.getText().toString().toLowerCase();
                String emailString        = emailField.getText().toString().toLowerCase();
                String emailConfirmString = emailConfirmField.getText().toString().toLowerCase();

                RegisterFragment.this.host.register(nickString, passwordString, emailString, emailConfirmString);
            }
        });

        // From API 24 the flagged fromHtml overload is used; older versions only have the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerText.setText(Html.fromHtml(getResources().getString(R.string.string_register),Html.FROM_HTML_MODE_LEGACY));
        } else {
            registerText.setText(Html.fromHtml(getResources().getString(R.string.string_register)));
        }

        applyTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three fields are set here, before onViewCreated, which depends on prefs, activity
        // and host.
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
        host.setScreenTitle(activity.getResources().getString(R.string.login_signin));
    }

}
