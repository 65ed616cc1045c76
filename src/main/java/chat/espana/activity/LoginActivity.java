/*
 * Runs the chat app's login screen. It checks the typed nickname, then checks or authenticates it
 * against an account server in background HTTP tasks, and stores the result in AppSettings. It
 * then gives the nick, device data and any NickServ commands to the shared Chatsi instance before
 * opening ChatActivity. Control passes from attemptLogin to CheckNickTask for guests, or to
 * LoginAndConnectTask when a password is saved; their results lead to connectToChat, directly or
 * through saveAccount, which opens chat only once canConnect has been set by the network
 * permission checks. Every method that shows one of the dialog fields first calls dismissDialogs,
 * and onResume re-applies the nick field lock from the saved auth flag.
 */
package chat.espana.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.prefs.AppSettings;
import chat.espana.http.HttpPoster;
import chat.espana.showcaseview.ShowcaseConfig;
import chat.espana.showcaseview.ShowcaseQueue;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.AppUtils;
import chat.espana.util.DeviceFingerprint;
import chat.espana.util.UiUtils;
import chat.espana.views.FAB;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private AppSettings settings;
    private Chatsi chatsi;

    /**
     * Set by the first back press and never cleared in this class, so every later back press
     * finishes the activity.
     */
    private Boolean exitPending = false;
    private boolean darkTheme;
    /**
     * Stays false until the network permission check succeeds, or until startConnectFlow runs on a
     * platform without runtime permissions. connectToChat opens chat only when it is true and
     * otherwise reruns the permission flow.
     */
    private boolean canConnect = false;

    /**
     * Holds a loaded interstitial. It goes back to null after the ad is dismissed or fails to
     * show, and also when loading fails, so each loaded ad is shown at most once and
     * showInterstitial does nothing while it is null.
     */
    private InterstitialAd interstitialAd;

    /**
     * Fires on any click of the terms box, whether it was just checked or unchecked. The age and
     * terms dialogs then set the box's final state.
     */
    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAgeDialog();
        }
    };

    /**
     * Fires on any click of the password box. The confirm and input dialogs decide whether the box
     * stays checked.
     */
    View.OnClickListener passwordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPasswordConfirm();
        }
    };

    /**
     * Request code 1235 is matched in onActivityResult, where a profile-logout extra triggers
     * logout.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, CuentaActivity.class);
            startActivityForResult(intent, 1235);
        }
    };

    View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };

    /**
     * Flips the theme flag, stores it and applies the night mode. recreate() then reruns onCreate,
     * which reads the new flag back from settings, so the icon set here only shows until the
     * activity is rebuilt. For example, when dark is true, false is stored and the screen comes
     * back light.
     */
    View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (darkTheme) {
                themeFab.setImageResource(R.drawable.ic_dark);
                darkTheme = false;
                settings.setDarkTheme(darkTheme);
                Chatsi.applyNightMode(darkTheme, LoginActivity.this);
                recreate();
            } else {
                themeFab.setImageResource(R.drawable.ic_light);
                darkTheme = true;
                settings.setDarkTheme(darkTheme);
                Chatsi.applyNightMode(darkTheme, LoginActivity.this);
                recreate();
            }
        }
    };

    private CheckBox termsCheckBox;
    private CheckBox passwordCheckBox;
    private RelativeLayout mainLayout;
    private RelativeLayout nickContainer;
    private FrameLayout nickBlockedLayout;
    private EditText nickEdit;
    private TextView nickHint;
    private Button connectButton;
    private Button menuButton;
    private ImageView logoImage;
    private ImageButton closeSessionButton;
    private FAB themeFab;
    /**
     * Each of these stays null until its dialog is first built. Every method that shows one of
     * them calls dismissDialogs first.
     */
    private AlertDialog logoutDialog, closeSessionDialog, feedbackDialog, permissionDialog, termsDialog, loadingDialog, passwordConfirmDialog, ageDialog, passwordInputDialog, messageDialog;

    /**
     * Both the internet and network-state permissions must be granted. This is checked after the
     * runtime request with code 123, where a false result finishes the activity.
     */
    private boolean hasInternetPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * First step of the terms flow. Accepting opens showTermsDialog, which records acceptance.
     * Cancelling only unchecks the box and leaves the saved terms flag as it was.
     */
    private void showAgeDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_text, null);
        TextView term = view.findViewById(R.id.text1);
        String miAge = this.getResources().getString(R.string.dialog_age_text);
        term.setText(miAge);

        ageDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setTitle(this.getResources().getString(R.string.dialog_age_title)).setView(view).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ageDialog.dismiss();
                        showTermsDialog();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        termsCheckBox.setChecked(false);
                        ageDialog.dismiss();
                    }
                }).create();

        ageDialog.show();

    }
    /**
     * Loads an ad only when Play services are available, using the ad unit id from resources. The
     * callbacks below keep interstitialAd set only while an unshown ad is ready.
     */
    private void loadAd() {
        if (AppUtils.hasPlayServices(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, getResources().getString(R.string.ad_mob), adRequest, new InterstitialAdLoadCallback() {

                @Override
                public void onAdLoaded(InterstitialAd _interstitialAd) {
                    interstitialAd = _interstitialAd;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Restores the saved terms flag and nick, putting the cursor at the end, and checks the
     * password box when a password is stored. onResume later runs updateLoginUi, which sets the
     * password box from the auth flag instead.
     */
    private void loadSavedLogin() {
        String savedNick = settings.getMyNick();
        String savedPassword = settings.getMyPass();
        boolean savedTerms = settings.isMyTerms();

        termsCheckBox.setChecked(savedTerms);

        if (!savedNick.equals("") && !savedNick.isEmpty()) {
            nickEdit.setText(savedNick);
            nickEdit.setSelection(nickEdit.getText().length());
        }

        if (!savedPassword.equals("") && !savedPassword.isEmpty()) {
            passwordCheckBox.setChecked(true);
        }
    }

    /**
     * Sets only view colors and icons. The activity theme itself comes from setTheme in onCreate
     * using the same flag. The light branch leaves the FAB shadow and the connect button text at
     * their layout values.
     */
    private void applyTheme() {

        if (darkTheme) {
            closeSessionButton.setImageResource(R.drawable.ic_close_closesession_dark);
            nickContainer.setBackgroundResource(R.drawable.input_selector_dark);
            themeFab.setImageResource(R.drawable.ic_dark);
            themeFab.setShadowColor(ContextCompat.getColor(this, R.color.colorTransparent));
            themeFab.setColorNormal(ContextCompat.getColor(this, R.color.colorMainDark));
            themeFab.setColorPressed(ContextCompat.getColor(this, R.color.colorMainDark));

            logoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.login_dark));
            nickHint.setTextColor(ContextCompat.getColor(this, R.color.colorMainDark));
            nickHint.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundDark));

            connectButton.setTextColor(ContextCompat.getColor(this, R.color.colorBackgroundDark));
            connectButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMainDark));

            menuButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundDark));
            menuButton.setTextColor(ContextCompat.getColor(this, R.color.colorTextDark));

            UiUtils.tintDrawable(this, themeFab.getBackground(), R.color.colorBackgroundDark);

        } else {
            closeSessionButton.setImageResource(R.drawable.ic_close_closesession);
            nickContainer.setBackgroundResource(R.drawable.input_selector);
            themeFab.setImageResource(R.drawable.ic_light);
            themeFab.setColorNormal(ContextCompat.getColor(this, R.color.colorMain));
            themeFab.setColorPressed(ContextCompat.getColor(this, R.color.colorMain));

            logoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.login));
            nickHint.setTextColor(ContextCompat.getColor(this, R.color.colorMain));
            nickHint.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));

            connectButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMain));

            menuButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrey));
            menuButton.setTextColor(ContextCompat.getColor(this, R.color.colorText));

            UiUtils.tintDrawable(this, themeFab.getBackground(), R.color.colorWhite);
        }
    }

    /**
     * Does nothing when no ad has loaded or the last one was already used.
     */
    private void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    @SuppressLint("HardwareIds")
    private void attemptLogin() {
        dismissDialogs();

        // Removes all whitespace, not only at the ends, so "ab cd" becomes "abcd" and every check
        // below sees the joined form.
        String nick = nickEdit.getText().toString().trim().replaceAll("\\s+","");

        // IRC nickname: starts with a letter or underscore
        Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

        if (nick.trim().isEmpty()) {
            showNickError(getResources().getString(R.string.validation_blank_nickname));
            focusNickField();
        } else if (nick.trim().equals("")) {
            showNickError(getResources().getString(R.string.validation_blank_nickname));
            focusNickField();
        } else if (nick.trim().length() < 4) {
            showNickError(getResources().getString(R.string.validation_short_nickname));
            focusNickField();
        } else if (nick.trim().equals(" ")) {
            showNickError(getResources().getString(R.string.validation_blank_nickname));
            focusNickField();
        } else if (!pattern.matcher(nick).matches()) {
            showNickError(getResources().getString(R.string.validation_invalid_nickname));
            focusNickField();
        } else if (nick.length() - nick.replaceAll("[_!?]+", "").length() + (nick.length() - nick.replaceAll("[-!?]+", "").length()) > 2) {
            showNickError(getResources().getString(R.string.validation_dash_nickname));
            focusNickField();
        } else {
            // Whether a password is saved decides which server request runs below.
            String password = settings.getMyPass();

            // With the terms box unchecked, only the age dialog opens. Login does not continue, so
            // the user presses connect again after accepting.
            if (!termsCheckBox.isChecked()) {
                showAgeDialog();
            } else if (passwordCheckBox.isChecked() && password.isEmpty()) {
                showNickError(getResources().getString(R.string.validation_password_required));
            } else if (password.isEmpty() && password.equals("")) {
                showLoadingDialog();
                new CheckNickTask().execute(nick);
            } else {
                showLoadingDialog();
                new LoginAndConnectTask().execute(nick, password);
            }
        }
    }

    /**
     * Called after a successful authentication. connectToChat reads the password back from
     * settings to build the NickServ commands, so the values must be saved before it runs.
     */
    public void saveAccount(String nick, String password, String foto) {
        settings.setAuth(true);
        settings.setMyPic(foto);
        settings.setMyTerms(true);
        settings.setMyNick(nick);
        settings.setMyPass(password);

        connectToChat();
    }

    /**
     * Credentials and the auth flag are cleared at once. The UI reset waits 1500 ms behind the
     * progress dialog, and dismissDialogs inside the delayed task also closes that progress
     * dialog.
     */
    public void logout() {
        settings.setAuth(false);
        settings.setMyNick("");
        settings.setMyPass("");

        showLogoutProgress();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLoginUi();
                nickEdit.setEnabled(true);
                nickEdit.setText("");
                passwordCheckBox.setChecked(false);
                dismissDialogs();

                if (logoutDialog != null && logoutDialog.isShowing()) {
                    logoutDialog.dismiss();
                }
            }
        }, 1500);
    }

    /**
     * When authenticated, the nick field and password box are locked, and the overlay layout
     * catches taps on the nick to show a notice. Otherwise the locks are lifted, the password box
     * is unchecked and both click listeners are removed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void updateLoginUi() {
        if (settings.isAuth()) {
            String savedNick = settings.getMyNick();

            nickEdit.setEnabled(false);
            passwordCheckBox.setEnabled(false);

            nickEdit.setText(savedNick);
            passwordCheckBox.setChecked(true);

            closeSessionButton.setVisibility(View.VISIBLE);
            closeSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutConfirm();
                }
            });

            nickBlockedLayout.setVisibility(View.VISIBLE);
            nickBlockedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.alert_nick_blocked), R.color.colorRed, Snackbar.LENGTH_LONG);
                }
            });
        } else {
            passwordCheckBox.setEnabled(true);
            passwordCheckBox.setChecked(false);

            nickEdit.setEnabled(true);

            closeSessionButton.setVisibility(View.GONE);
            closeSessionButton.setOnClickListener(null);

            nickBlockedLayout.setVisibility(View.GONE);
            nickBlockedLayout.setOnClickListener(null);
        }
    }

    /**
     * The count is read before being incremented, so the prompt appears on launches whose stored
     * count was 10, 15 and so on up to 50. It never appears after the user accepts the rating
     * dialog or once the count passes 50. On the first launch showTutorial later resets the count
     * to 0.
     */
    public void countLaunches() {
        int runs = settings.getRunNumber();
        settings.setRunNumber(runs + 1);

        if (!settings.isRatings()) {
            if (runs == 10 || runs == 15 || runs == 20 || runs == 25 || runs == 30 || runs == 35 || runs == 40 || runs == 45 || runs == 50) {
                showFeedbackDialog();
            }
        }
    }

    /**
     * Each non-null dialog that is showing is dismissed, so this can run before any dialog has
     * been built.
     */
    public void dismissDialogs() {
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }

        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        if (termsDialog != null && termsDialog.isShowing()) {
            termsDialog.dismiss();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (passwordConfirmDialog != null && passwordConfirmDialog.isShowing()) {
            passwordConfirmDialog.dismiss();
        }

        if (ageDialog != null && ageDialog.isShowing()) {
            ageDialog.dismiss();
        }

        if (passwordInputDialog != null && passwordInputDialog.isShowing()) {
            passwordInputDialog.dismiss();
        }

        if (closeSessionDialog != null && closeSessionDialog.isShowing()) {
            closeSessionDialog.dismiss();
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Accepting runs logout; cancelling only closes the dialog.
     */
    public void showLogoutConfirm() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.dialog_text, null);
        TextView text = layoutDialog.findViewById(R.id.text1);
        String logout = this.getResources().getString(R.string.alert_close_sesion);
        text.setText(logout);

        closeSessionDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setView(layoutDialog).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeSessionDialog.dismiss();
                        logout();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeSessionDialog.dismiss();
                    }
                }).create();

        closeSessionDialog.show();
    }

    /**
     * Loads connection data into the shared Chatsi object from the nick field and
     * DeviceFingerprint, then either opens chat or rechecks permissions.
     */
    public void connectToChat() {
        DeviceFingerprint fp = new DeviceFingerprint(this);

        chatsi.setNick(nickEdit.getText().toString().trim());
        chatsi.setLoginCode(fp.getLoginCode());
        chatsi.setDeviceSignature(fp.buildDeviceSignature());
        chatsi.setAppName(getString(R.string.app_name));

        String savedPassword = settings.getMyPass();
        String user = nickEdit.getText().toString().trim();

        // Runs whenever a password is saved. GHOST comes before IDENTIFY so that a session holding
        // the nick is dropped before this connection identifies for it.
        if (!savedPassword.isEmpty() || !savedPassword.equals("")) {
            // Commands sent to NickServ once connected, to reclaim and identify the nick
            ArrayList<String> autorun = new ArrayList<>();
            autorun.add("PRIVMSG NICKSERV :GHOST " + user + " " + savedPassword);
            autorun.add("PRIVMSG NICKSERV :IDENTIFY " + user + " " + savedPassword);

            chatsi.setOnConnectCommands(autorun);
        }

        // Opening chat waits 5000 ms while the loading dialog stays up. If the connection state is
        // 0, it is set to 3 and a service start is flagged both on Chatsi and in the intent extra.
        // setResult(RESULT_OK) and finish() then close this screen.
        if (canConnect) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();

                    Intent intent = new Intent(LoginActivity.this, ChatActivity.class);

                    if (chatsi.getConnectionState() == 0) {
                        chatsi.setConnectionState(3);
                        chatsi.setStartService(true);
                        intent.putExtra("chat_start_service", true);
                    }

                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();

                    if (AppUtils.hasPlayServices(LoginActivity.this)) {
                        showInterstitial();
                    }
                }
            }, 5000);
        } else {
            // Without confirmed permission, only the permission check runs again. Chat is not
            // opened in this call, so the user presses connect again once canConnect is true.
            startConnectFlow();
        }
    }

    /**
     * Shown by logout for the duration of its 1500 ms delay and closed by that delayed task.
     */
    @SuppressLint("InflateParams")
    public void showLogoutProgress() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_progress, null);
        TextView title = view.findViewById(R.id.message);
        String loadingText = this.getResources().getString(R.string.dialog_logout_text);
        title.setText(loadingText);

        logoutDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setCancelable(false).setView(view).create();
        logoutDialog.show();

        // The styling applies only if the dialog has a view with the platform message id. When the
        // lookup returns null, nothing changes.
        if (logoutDialog != null) {
            TextView loadingTitle = logoutDialog.findViewById(android.R.id.message);
            if (loadingTitle != null) {
                loadingTitle.setTextSize(14);
                loadingTitle.setTextAppearance(this, R.style.FontNormal);
            }
        }
    }

    /**
     * Yes leads to the password input dialog; no unchecks the password box.
     */
    public void showPasswordConfirm() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.dialog_text, null);
        TextView password = layoutDialog.findViewById(R.id.text1);
        String miPassword = this.getResources().getString(R.string.dialog_password_text);
        password.setText(miPassword);

        passwordConfirmDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setView(layoutDialog).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.dialog_password_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordConfirmDialog.dismiss();
                        showPasswordInput();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.dialog_password_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordCheckBox.setChecked(false);
                        passwordConfirmDialog.dismiss();
                    }
                }).create();

        passwordConfirmDialog.show();
    }

    /**
     * Used for server verdicts such as a registered nick or a rejected account, and closes any
     * other dialog first, including the loading one.
     */
    public void showMessageDialog(String message) {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.dialog_text, null);
        TextView text = layoutDialog.findViewById(R.id.text1);
        text.setText(message);

        messageDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setView(layoutDialog).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messageDialog.dismiss();
                    }
                }).create();

        messageDialog.show();
    }

    /**
     * Stays open until the login result dismisses it, either directly or through the 5000 ms chat
     * start in connectToChat.
     */
    @SuppressLint("InflateParams")
    public void showLoadingDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.dialog_progress, null);
        TextView loading = layoutDialog.findViewById(R.id.message);
        String loadingText = this.getResources().getString(R.string.dialog_loading_text);
        loading.setText(loadingText);

        loadingDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setCancelable(false).setView(layoutDialog).create();
        loadingDialog.show();
    }

    /**
     * Accept runs AccountLoginTask with the raw text of the nick field and the typed password. The
     * dialog is cancelable, so leaving it with back or an outside tap keeps the password box
     * checked.
     */
    @SuppressLint("InflateParams")
    public void showPasswordInput() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_password, null);
        final EditText passwordEdit = view.findViewById(R.id.password);

        passwordInputDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setTitle(this.getResources().getString(R.string.password)).setView(view).setCancelable(true)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordInputDialog.dismiss();
                        new AccountLoginTask().execute(nickEdit.getText().toString(), passwordEdit.getText().toString());
                    }
                }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordCheckBox.setChecked(false);
                        passwordInputDialog.dismiss();
                    }
                }).create();

        passwordInputDialog.show();
    }

    /**
     * Accept requests both permissions with code 123, and the answer arrives in
     * onRequestPermissionsResult. Below Android M, accept only closes the dialog. Cancel finishes
     * the activity.
     */
    public void showInternetPermissionDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_text, null);
        TextView text = view.findViewById(R.id.text1);
        String miInternet = this.getResources().getString(R.string.dialog_permission_internet_text);
        text.setText(miInternet);

        permissionDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setView(view).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 123);
                        }
                    }
                }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();
                        finish();
                    }
                }).create();

        permissionDialog.show();
    }

    /**
     * Accept opens the store link from resources and sets the ratings flag, which stops
     * countLaunches from prompting again. Later leaves the flag unset, so the prompt returns at
     * the next milestone.
     */
    @SuppressLint("InflateParams")
    public void showFeedbackDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_feedback, null);

        feedbackDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme)).setCancelable(false).setView(view)
                .setNegativeButton(this.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        feedbackDialog.dismiss();
                    }
                }).setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        feedbackDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getResources().getString(R.string.google_play)));
                        startActivity(intent);
                        settings.setRatings(true);
                    }
                }).create();

        feedbackDialog.show();
    }

    /**
     * Keeps only uiMode from the override and copies everything else from the base context's
     * configuration. The night mode chosen by applyNightMode survives, while values such as font
     * scale follow the base resources.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * The terms text is HTML. Android N and later take the FROM_HTML_MODE_LEGACY flag, and older
     * versions use the one-argument fromHtml. Accept saves terms as true and cancel saves false,
     * both in the box and in settings.
     */
    @SuppressLint("InflateParams")
    public void showTermsDialog() {
        dismissDialogs();

        String termsText = DeviceFingerprint.getTerms(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutDialog = inflater.inflate(R.layout.dialog_full, null);
        TextView terms = layoutDialog.findViewById(R.id.text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            terms.setText(Html.fromHtml(termsText.trim(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            terms.setText(Html.fromHtml(termsText.trim()));
        }

        termsDialog = new AlertDialog.Builder(this, UiUtils.getFullDialogTheme(darkTheme)).setView(layoutDialog).setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        termsCheckBox.setChecked(true);
                        settings.setMyTerms(true);

                        termsDialog.dismiss();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        termsCheckBox.setChecked(false);
                        settings.setMyTerms(false);

                        termsDialog.dismiss();
                    }
                }).create();

        termsDialog.show();

        // Full-screen, transparent, undimmed terms window over the main layout
        if (termsDialog.getWindow() != null) {
            termsDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            termsDialog.getWindow().setDimAmount(0f);
            termsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Sized to the main layout's current pixel width and height, applied after show().
            termsDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight());
        }
    }

    /**
     * Runs only on the first launch. It queues three showcases in order (logo, nick field, connect
     * button) with a delay of 200 in the config. It records ANDROID_ID and the current date,
     * resets the run counter to 0 and clears the first-run flag so it never repeats.
     */
    @SuppressLint("HardwareIds")
    public void showTutorial() {
        if (settings.isFirstMain()) {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(200);

            ShowcaseQueue queue = new ShowcaseQueue(this);
            queue.setConfig(config);
            queue.addShowcaseSimple(logoImage, this.getResources().getString(R.string.tutorial_login_1), "OK");
            queue.addShowcaseSimple(nickEdit, this.getResources().getString(R.string.tutorial_login_2), "GOT IT");
            queue.addShowcaseSimple(connectButton, this.getResources().getString(R.string.tutorial_login_3), "GOT IT");
            queue.show();

            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String date = DateFormat.getDateTimeInstance().format(new Date());

            settings.setLoginId(id);
            settings.setLoginDate(date);
            settings.setRunNumber(0);
            settings.setFirstMain(false);
        }
    }

    /**
     * Below Android M permissions are granted at install, so connecting is allowed at once.
     * Otherwise the runtime check decides.
     */
    public void startConnectFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestInternetPermission();
        } else {
            canConnect = true;
        }
    }

    /**
     * Focuses the nick field and asks for the soft keyboard. Any exception is ignored, so a
     * failure here never blocks the error flow.
     */
    public void focusNickField() {
        try {
            nickEdit.requestFocus();

            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nickEdit, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Closing the dialogs first also removes the loading dialog, so the error snackbar is not
     * covered.
     */
    public void showNickError(String error) {
        dismissDialogs();
        new SnackbarHelper(this, mainLayout, error, R.color.colorShowcase, Snackbar.LENGTH_LONG);
    }

    /**
     * Only results from the account screen (1235) are acted on. Cancelled results and results
     * without data return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (data == null) {
            return;
        }

        if (requestCode == 1235) {
            if (data.getBooleanExtra("chat_profile_logout", false)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        logout();
                    }
                });
            }
        }
    }

    /**
     * The first press only shows a hint. Any later press closes the dialogs and finishes the
     * activity after 700 ms.
     */
    @Override
    public void onBackPressed() {
        if (!exitPending) {
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.login_exit), R.color.colorShowcase, Snackbar.LENGTH_LONG);
            exitPending = true;
        } else {
            dismissDialogs();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 700);
        }
    }

    @Override
    @SuppressLint("BatteryLife")
    public void onCreate(Bundle savedInstanceState) {
        // The night mode and setTheme must be applied before setContentView, because the layout is
        // inflated with whatever theme is current. countLaunches runs before showTutorial, so the
        // first-run reset to 0 overwrites that launch's increment.
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);
        darkTheme = settings.isDarkTheme();
        chatsi = Chatsi.getInstance();

        Chatsi.applyNightMode(darkTheme, this);

        setTheme(UiUtils.getMainTheme(darkTheme));
        setContentView(R.layout.layout_login);

        mainLayout = findViewById(R.id.main);
        nickContainer = findViewById(R.id.nick_content);
        nickBlockedLayout = findViewById(R.id.nick_blocked);
        nickEdit = findViewById(R.id.nick);
        nickHint = findViewById(R.id.nick_hint);
        termsCheckBox = findViewById(R.id.check_terms);
        passwordCheckBox = findViewById(R.id.check_pass);
        connectButton = findViewById(R.id.conectar);
        menuButton = findViewById(R.id.menu);
        logoImage = findViewById(R.id.logo);
        closeSessionButton = findViewById(R.id.close_sesion);
        themeFab = findViewById(R.id.change_theme);

        termsCheckBox.setOnClickListener(termsClickListener);
        passwordCheckBox.setOnClickListener(passwordClickListener);
        connectButton.setOnClickListener(connectClickListener);
        themeFab.setOnClickListener(themeClickListener);
        menuButton.setOnClickListener(menuClickListener);

        loadSavedLogin();
        applyTheme();
        loadAd();
        countLaunches();
        startConnectFlow();
        showTutorial();
    }

    /**
     * Closes any open dialog before the activity's window is torn down.
     */
    @Override
    public void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Code 123 comes from the permission dialog. The actual permission state is checked again
     * instead of reading grantResults, and any refusal finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            if (!hasInternetPermission()) {
                finish();
            } else {
                canConnect = true;
            }
        }
    }

    /**
     * Re-applies the locked or unlocked nick field from the saved auth flag each time the screen
     * returns, including after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLoginUi();
    }

    /**
     * checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only when
     * both are granted. One denial gives -1 and opens the explanation dialog.
     */
    public void requestInternetPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.INTERNET);
            permissionCheck += checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            if (permissionCheck != 0) {
                showInternetPermissionDialog();
            } else {
                canConnect = true;
            }
        }
    }

    /**
     * Guest check. It posts the lowercased nick and reads STATUS from the JSON reply. STATUS 1
     * means the nick is registered: a message is shown and there is no connection. Any other value
     * saves the nick as a guest and connects; this includes 0, which comes from a null reply or a
     * parse failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckNickTask extends AsyncTask<String, Void, Integer> {
        String nick;
        int status = 0;

        HttpPoster httpPoster;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            nick = params[0];

            httpPoster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("nombre", nick.toLowerCase());

            String response = httpPoster.post("https://www.accounts.example/app/check.php", postData);

            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // getInt throws JSONException when STATUS is missing or not a number, which
                    // turns into status 0.
                    status = obj.getInt("STATUS");
                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer response) {
            if (response == 1) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        dismissDialogs();

                        // Clearing the password keeps the next attempt on the guest path, where
                        // this same check runs again.
                        settings.setAuth(false);
                        settings.setMyTerms(termsCheckBox.isChecked());
                        settings.setMyPass("");

                        showMessageDialog(getResources().getString(R.string.login_nick_registered));
                    }
                });

            } else {

                runOnUiThread(new Runnable() {
                    public void run() {

                        // Saves the nick with an empty password and no auth, so connectToChat adds
                        // no NickServ commands.
                        settings.setAuth(false);
                        settings.setMyTerms(termsCheckBox.isChecked());
                        settings.setMyNick(nick);
                        settings.setMyPass("");

                        connectToChat();
                    }
                });
            }
        }
    }

    /**
     * Started from the password dialog. It only authenticates: on success it stores the
     * credentials and locks the nick field through updateLoginUi, but does not connect.
     */
    @SuppressLint("StaticFieldLeak")
    private class AccountLoginTask extends AsyncTask<String, Void, Integer> {
        String nick, password;
        int status = 0;

        HttpPoster httpPoster;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            nick = params[0];
            password = params[1];

            httpPoster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("nombre", nick);
            postData.put("clave", password);

            String response = httpPoster.post("https://www.accounts.example/app/cuenta.php", postData);

            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);
                    status = obj.getInt("STATUS");
                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // 1, 3 and 5 count as success. 2 and 6 keep the nick and clear the password, and 4
            // clears the nick as well. Every other value, including 0 from a network or parse
            // failure, shows a generic error.
            if (response == 1 || response == 3 || response == 5) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.login_success), R.color.colorGreen, Snackbar.LENGTH_LONG);

                        settings.setMyNick(nick);
                        settings.setMyPass(password);
                        settings.setAuth(true);

                        passwordCheckBox.setChecked(true);

                        updateLoginUi();
                    }
                });

            } else if (response == 2) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.apache_account_response2), R.color.colorRed, Snackbar.LENGTH_LONG);

                        settings.setMyNick(nick);
                        settings.setMyPass("");
                        settings.setAuth(false);

                        passwordCheckBox.setChecked(false);
                    }
                });

            } else if (response == 4) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.apache_account_response4), R.color.colorRed, Snackbar.LENGTH_LONG);

                        settings.setMyNick("");
                        settings.setMyPass("");
                        settings.setAuth(false);

                        passwordCheckBox.setChecked(false);
                    }
                });

            } else if (response == 6) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.apache_account_response6), R.color.colorRed, Snackbar.LENGTH_LONG);

                        settings.setMyNick(nick);
                        settings.setMyPass("");
                        settings.setAuth(false);

                        passwordCheckBox.setChecked(false);
                    }
                });

            } else {

                runOnUiThread(new Runnable() {
                    public void run() {

                        new SnackbarHelper(LoginActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);

                        settings.setMyNick(nick);
                        settings.setMyPass("");
                        settings.setAuth(false);

                        passwordCheckBox.setChecked(false);
                    }
                });

            }
        }
    }

    /**
     * Login path with a stored password. It authenticates and, on success, saves the account with
     * its photo and connects. Specific failures (2, 4 and 6) show a message dialog instead of
     * connecting.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginAndConnectTask extends AsyncTask<String, Void, Integer> {
        String nick, password, foto;
        int status = 0;

        HttpPoster httpPoster;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            nick = params[0];
            password = params[1];

            httpPoster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("nombre", nick);
            postData.put("clave", password);

            String response = httpPoster.post("https://www.accounts.example/app/cuenta.php", postData);

            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);

                    status = obj.getInt("STATUS");

                    // FOTO is read only on success. It sits in the same try block, so a success
                    // reply without FOTO throws, sets status to 0 and takes the fallback branch
                    // below.
                    if (status == 1 || status == 3 || status == 5) {
                        foto = obj.getString("FOTO");
                    }

                } catch (JSONException e) {
                    status = 0;
                }
            } else {
                status = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer response) {
            if (response == 1 || response == 3 || response == 5) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        saveAccount(nick, password, foto);
                    }
                });

            } else if (response == 2) {
                // Closes the loading dialog; showMessageDialog also dismisses dialogs before
                // showing its own.
                dismissDialogs();

                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessageDialog(getResources().getString(R.string.apache_account_response2));
                    }
                });

            } else if (response == 4) {
                dismissDialogs();

                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessageDialog(getResources().getString(R.string.apache_account_response4));
                    }
                });

            } else if (response == 6) {
                dismissDialogs();

                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessageDialog(getResources().getString(R.string.apache_account_response6));
                    }
                });

            } else {

                // Any other value, including 0, still connects. Settings still hold the password,
                // so connectToChat adds the GHOST and IDENTIFY commands.
                runOnUiThread(new Runnable() {
                    public void run() {
                        connectToChat();
                    }
                });
            }
        }
    }
}
