/*
 * Runs the login screen. onCreate applies the saved theme, binds the views, and restores the saved
 * nick, colour and blocked-nick state. It then reads a stored launch counter to pick which help,
 * permission or rating dialog to show, sets a greeting by hour of day, and outside American time
 * zones requests ad consent, whose outcome goes to onConsentResult. Clicks go to
 * LoginClickListener instances keyed by integer codes, and the dialogs they open are kept in
 * fields so dismissDialogs can close them all. completeLogin stores the nick and identity, queues
 * NS startup commands, checks network permissions and schedules the connection step.
 */
package chat.espana.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.e_2;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.account.AccountActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.ads.sb0;
import com.google.android.gms.internal.measurement.o3_2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import adapters.ColorAdapter;

import ads.AdParams;
import ads.AdParamsBuilder;

import adsinit.AdsInitListener;

import alert.AlertBuilder;

import auth.LoginRequest;

import base.AppDialog;
import base.BaseActivity;
import base.IdentityProvider;

import consent.ConsentParams;

import consentcore.ConsentRunner;

import consenttask.ConsentRequestTask;

import contracts.ActivityResultStore;

import dialog.DialogBase;

import handlers.ResultHandler;

import help.ClickWrapper;
import help.HelpDialogBuilder;

import interstitial.InterstitialLoader;

import launch.ResultLauncher;

import loginactions.AdLoadListener;
import loginactions.DelayedAction;
import loginactions.DialogActionListener;
import loginactions.DialogButtonListener;
import loginactions.LoginActionListener;
import loginactions.LoginCallback;
import loginactions.LoginClickListener;
import loginactions.LogoutListener;

import model.NickColor;
import model.UserAccount;

import permissions.PermissionChecker;

import services.ConsentManager;
import services.ConsentProvider;
import services.DrawableTint;
import services.ServiceRegistry;

import settings.ThemeManager;

import tasks.BackgroundTask;

import textutil.LongClickListener;

import theme.ThemeUtils;

import util.ColorMap;
import util.NickColors;
import util.PermissionUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set to this at the start of onCreate, and the helpers here use it as their Context, so it is
     * null until onCreate runs.
     */
    public LoginActivity thisActivity;
    public FrameLayout nickBlockedLayout;
    public TextInputLayout nickLayout;
    public EditText nickInput;
    public MaterialButton connectButton;
    public MaterialButton accountButton;
    public MaterialButton themeButton;
    public FrameLayout progressContent;
    public AppCompatImageView closeSessionButton;
    public AppCompatImageView nickColorButton;
    public AppCompatTextView loginTitle;
    public RelativeLayout mainLayout;
    public InterstitialLoader interstitialLoader;
    /**
     * These dialogs are kept in fields so dismissDialogs can close whichever one is showing before
     * another opens and when the activity is destroyed.
     */
    public AppDialog closeSessionDialog;
    public AppDialog termsDialog;
    public AppDialog otherDialog;
    public AppDialog colorDialog;
    public DialogBase ratingDialog;
    public ThemeManager themeManager;
    public boolean darkTheme;
    public Chatsi chatsi;
    public ConsentManager consentManager;
    /**
     * Stays FALSE until the first back press shows the exit hint; a press while it is TRUE leaves
     * the screen.
     */
    public Boolean exitPressed = Boolean.FALSE;
    /**
     * Created in the constructor, before the activity starts; openAccount sets its handler before
     * each launch.
     */
    public final ResultLauncher resultLauncher;
    public final LoginClickListener accountClickListener;
    public final LoginClickListener connectClickListener;
    public final LoginClickListener themeClickListener;
    public final LoginClickListener colorClickListener;

    /**
     * Each click listener gets an integer code that selects its action: 8 for account, 9 for
     * connect, 0 for theme and 1 for colour, matching the buttons onCreate attaches them to.
     */
    public LoginActivity() {
        ActivityResultStore contract = new ActivityResultStore();
        this.resultLauncher = new ResultLauncher(this, contract);
        this.accountClickListener = new LoginClickListener(this, 8);
        this.connectClickListener = new LoginClickListener(this, 9);
        this.themeClickListener = new LoginClickListener(this, 0);
        this.colorClickListener = new LoginClickListener(this, 1);
    }

    /**
     * Opens AccountActivity with the account.validation flag; it uses activity.thisActivity, so it
     * must not be called before that activity's onCreate.
     */
    public static void openAccountValidation(LoginActivity activity) {
        Intent intent = new Intent(activity.thisActivity, AccountActivity.class);
        intent.putExtra("account.validation", true);
        activity.startActivity(intent);
    }

    /**
     * Shows the progress overlay at once, then runs DelayedAction code 0 after 1500 ms on the
     * calling thread's looper.
     */
    public static void showProgressDelayed(LoginActivity activity) {
        activity.setProgressVisible(true);
        new Handler().postDelayed(new DelayedAction(activity, 0), 1500L);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // thisActivity and themeManager come first because every later step reads them.
        this.thisActivity = this;
        this.themeManager = new ThemeManager(this);
        this.darkTheme = this.themeManager.isDarkTheme();
        this.chatsi = Chatsi.getInstance();
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // layout uses the dark or light style.
        Chatsi.applyTheme(this, this.darkTheme);
        setTheme(this.darkTheme ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        this.mainLayout = (RelativeLayout) findViewById(R.id.main);
        this.nickBlockedLayout = (FrameLayout) findViewById(R.id.nick_blocked);
        this.nickLayout = (TextInputLayout) findViewById(R.id.nick_layout);
        this.nickInput = (EditText) findViewById(R.id.nick);
        this.nickColorButton = (AppCompatImageView) findViewById(R.id.nick_color);
        this.connectButton = (MaterialButton) findViewById(R.id.connect);
        this.loginTitle = (AppCompatTextView) findViewById(R.id.login_title);
        this.accountButton = (MaterialButton) findViewById(R.id.button_account);
        this.closeSessionButton = (AppCompatImageView) findViewById(R.id.close_sesion);
        this.themeButton = (MaterialButton) findViewById(R.id.button_theme);
        this.progressContent = (FrameLayout) findViewById(R.id.progress_content);
        this.connectButton.setOnClickListener(this.connectClickListener);
        this.themeButton.setOnClickListener(this.themeClickListener);
        this.nickColorButton.setOnClickListener(this.colorClickListener);
        this.accountButton.setOnClickListener(this.accountClickListener);
        // The terms dialog shows while the stored new-terms flag is false; its default is a string
        // resource parsed as a boolean.
        ThemeManager aVar = this.themeManager;
        Context managerContext = aVar.context;
        String termsKey = managerContext.getString(R.string.key_new_terms);
        boolean parseBoolean = Boolean.parseBoolean(managerContext.getString(R.string.default_new_terms));
        if (!aVar.prefs.getBoolean(termsKey, parseBoolean)) {
            showTermsDialog();
        }
        // An empty nick means none was saved; otherwise it is restored and the cursor is placed
        // after its last character.
        String f2 = this.themeManager.getNick();
        if (!f2.isEmpty()) {
            this.nickInput.setText(f2);
            if (this.nickInput.getText() != null) {
                this.nickInput.setSelection(this.nickInput.getText().length());
            }
        }
        // Applying a saved colour name tints the colour button and writes the name back to
        // preferences.
        String e2 = this.themeManager.getColor();
        if (!e2.isEmpty()) {
            applyColor(e2);
        }
        // A blocked nick locks the input and shows the close-session controls.
        if (this.themeManager.isNickBlocked()) {
            restoreBlockedNick();
        }
        // The button offers the opposite theme, so in dark mode it shows the light label.
        if (this.darkTheme) {
            this.themeButton.setText(getResources().getString(R.string.theme_light));
        } else {
            this.themeButton.setText(getResources().getString(R.string.theme_dark));
        }
        ThemeUtils.tintDrawable(this.thisActivity, this.closeSessionButton.getDrawable(), this.themeManager.isDarkTheme());
        ThemeUtils.tintInputLayout(this.thisActivity, this.nickLayout, this.themeManager.isDarkTheme());
        // Starts loading an interstitial ad with default parameters; AdLoadListener receives the
        // result.
        AdParamsBuilder adParamsBuilder = new AdParamsBuilder();
        AdParams adParams = new AdParams(adParamsBuilder);
        InterstitialLoader.load(this.thisActivity, getResources().getString(R.string.ad_mob_one), adParams, new AdLoadListener(this));
        // Launch counter: the value read here picks the onboarding step, and the value plus one is
        // stored further down. Example: the first launch reads 0, shows the intro and stores 1;
        // the next launch reads 1 and goes to the notification prompt.
        ThemeManager runManager = this.themeManager;
        Context runContext = runManager.context;
        String runKey = runContext.getString(R.string.key_run_login);
        int runDefault = Integer.parseInt(runContext.getString(R.string.default_run_login));
        int preferenceInt = runManager.prefs.getInt(runKey, runDefault);
        if (preferenceInt == 0) {
            HelpDialogBuilder bVar2 = new HelpDialogBuilder(this.thisActivity, this.mainLayout);
            bVar2.delayMillis = 500;
            bVar2.setTitle(getResources().getString(R.string.help_login_intro_title));
            bVar2.setIcon(R.drawable.ic_emoji);
            bVar2.setText(getResources().getString(R.string.help_login_intro_text));
            bVar2.setButton(getResources().getString(R.string.agreed), new DialogActionListener(this, bVar2, 0));
            bVar2.listener = new LoginCallback(this);
            bVar2.show();
            // First run only: saves the device's ANDROID_ID and the current date-time text in
            // preferences, then starts BackgroundTask code 28 on a new thread.
            String string = Settings.Secure.getString(getContentResolver(), "android_id");
            String format = DateFormat.getDateTimeInstance().format(new Date());
            ThemeManager idManager = this.themeManager;
            idManager.prefs.edit().putString(idManager.context.getString(R.string.key_login_id), string).apply();
            ThemeManager dateManager = this.themeManager;
            dateManager.prefs.edit().putString(dateManager.context.getString(R.string.key_login_date), format).apply();
            LoginActivity loginActivity = this.thisActivity;
            LoginCallback eVar = new LoginCallback(this);
            new Thread(new BackgroundTask(loginActivity, eVar, 28)).start();
            BaseActivity roomActivity = this.thisActivity;
            sb0.a(roomActivity, roomActivity.getResources().getString(R.string.app_room));
        } else if (preferenceInt == 1) {
            requestNotificationPermission();
        } else if (preferenceInt == 2 && !this.themeManager.isNickBlocked()) {
            HelpDialogBuilder bVar3 = new HelpDialogBuilder(this.thisActivity, this.mainLayout);
            bVar3.delayMillis = 500;
            bVar3.setTitle(getResources().getString(R.string.help_login_account_title));
            bVar3.setIcon(R.drawable.ic_account);
            bVar3.setText(getResources().getString(R.string.help_login_account_text));
            bVar3.setButton(getResources().getString(R.string.agreed), new DialogButtonListener(this, bVar3, 1));
            bVar3.show();
        }
        // This write runs on every launch, so the counter keeps growing past the onboarding values
        // and reaches the rating thresholds below.
        ThemeManager aVar2 = this.themeManager;
        aVar2.prefs.edit().putInt(aVar2.context.getString(R.string.key_run_login), preferenceInt + 1).apply();
        ThemeManager ratingsManager = this.themeManager;
        Context ratingsContext = ratingsManager.context;
        String ratingsKey = ratingsContext.getString(R.string.key_ratings);
        boolean parseBoolean2 = Boolean.parseBoolean(ratingsContext.getString(R.string.default_ratings));
        // The rating prompt appears only on selected launch counts until the user has rated
        if (!ratingsManager.prefs.getBoolean(ratingsKey, parseBoolean2)) {
            // Example: the eleventh launch reads 10 and shows the dialog, while the twelfth reads
            // 11 and does not.
            if (preferenceInt == 10 || preferenceInt == 20 || preferenceInt == 30 || preferenceInt == 35 || preferenceInt == 40 || preferenceInt == 45 || preferenceInt == 50) {
                // These launches also repeat the notification and battery checks.
                requestNotificationPermission();
                // Other dialogs are closed first so only the non-cancelable rating dialog stays;
                // accept runs code 4 and cancel runs code 5.
                dismissDialogs();
                View inflate = LayoutInflater.from(this.thisActivity).inflate(R.layout.dialog_rating, null);
                inflate.findViewById(R.id.button_accept).setOnClickListener(new LoginClickListener(this, 4));
                inflate.findViewById(R.id.button_cancel).setOnClickListener(new LoginClickListener(this, 5));
                this.ratingDialog = new DialogBase(this.thisActivity);
                this.ratingDialog.setContentView(inflate);
                this.ratingDialog.setCancelable(false);
                this.ratingDialog.show();
            }
        }
        // Field 11 is HOUR_OF_DAY. Hours 0 to 5 and 19 to 23 show evening, 6 to 11 morning, and 12
        // to 18 afternoon; for example 18 gives afternoon and 19 gives evening.
        int i2 = Calendar.getInstance().get(11);
        if (i2 >= 6) {
            if (i2 >= 12) {
                if (i2 > 18) {
                    this.loginTitle.setText(getResources().getString(R.string.good_evening));
                } else {
                    this.loginTitle.setText(getResources().getString(R.string.good_afternoon));
                }
            } else {
                this.loginTitle.setText(getResources().getString(R.string.good_morning));
            }
        } else {
            this.loginTitle.setText(getResources().getString(R.string.good_evening));
        }
        String str;
        try {
            // A lowercased zone ID such as europe/madrid; any failure leaves it empty, which
            // cannot match and so takes the consent path.
            str = new GregorianCalendar().getTimeZone().getID().toLowerCase();
        } catch (Exception e) {
            str = "";
        }
        // Consent is requested only outside American time zones
        if (!Pattern.compile(Pattern.quote("america"), 2).matcher(str).find()) {
            // Flag 2 is CASE_INSENSITIVE, so a zone like America/Mexico_City skips consent. The
            // progress overlay stays visible until onConsentResult hides it.
            setProgressVisible(true);
            // enabled is set to false on the first params object before the copy constructor
            // builds the one that is sent.
            ConsentParams aVar3 = new ConsentParams();
            aVar3.enabled = false;
            ConsentParams build = new ConsentParams(aVar3);
            ConsentManager manager = (ConsentManager) ((ConsentProvider) ServiceRegistry.get(this).consentProvider).provide();
            this.consentManager = manager;
            LoginCallback gVar = new LoginCallback(this);
            LoginCallback gVar2 = new LoginCallback(this);
            // requested is set under the manager's lock before the request task is queued on the
            // runner's executor, and both LoginCallback instances are passed to that task.
            synchronized (manager.lock) {
                manager.requested = true;
            }
            ConsentRunner runner = manager.runner;
            ((Executor) runner.executor).execute(new ConsentRequestTask(runner, this, build, gVar, gVar2, 3));
        } else {
            // Skipping consent still goes through onConsentResult with 0, so the progress overlay
            // is hidden and ads are initialised.
            onConsentResult(0);
        }
        // When opened with account.needed, shows a help dialog with cancel on the normal button
        // and accept on the action button, which is made visible here and wrapped in ClickWrapper.
        if (getIntent().getBooleanExtra("account.needed", false)) {
            HelpDialogBuilder bVar5 = new HelpDialogBuilder(this.thisActivity, this.mainLayout);
            bVar5.delayMillis = 500;
            bVar5.setIcon(R.drawable.ic_account);
            bVar5.setText(getResources().getString(R.string.help_account_answer_text));
            bVar5.setButton(getResources().getString(R.string.cancel), new DialogButtonListener(this, bVar5, 3));
            String acceptText = getResources().getString(R.string.accept);
            DialogActionListener acceptListener = new DialogActionListener(this, bVar5, 3);
            bVar5.actionButton.setVisibility(0);
            bVar5.actionButton.setText(acceptText);
            bVar5.actionButton.setOnClickListener(new ClickWrapper(acceptListener, 0));
            bVar5.show();
        }
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE.
     */
    public final void setProgressVisible(boolean z2) {
        this.progressContent.setVisibility(z2 ? 0 : 8);
    }

    @Override
    public final void onRequestPermissionsResult(int i2, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i2, strArr, iArr);
        // Only request code 101 is handled here. The saved flag is true only if a first result
        // exists and equals PERMISSION_GRANTED (0), so an empty result array, as when the request
        // is cancelled, stores false.
        if (i2 == 101) {
            PreferenceManager.getDefaultSharedPreferences(this.thisActivity).edit().putBoolean(this.thisActivity.getApplicationContext().getString(R.string.key_notification), iArr.length > 0 && iArr[0] == 0).apply();
        }
    }

    public final void requestNotificationPermission() {
        // On API 33 and later the notification permission is asked for first, and the
        // battery-optimisation prompt comes only once it is granted. API 23 to 32 go straight to
        // the battery check, and older versions do nothing.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!PermissionUtils.hasNotificationPermission(this)) {
                HelpDialogBuilder bVar = new HelpDialogBuilder(this.thisActivity, this.mainLayout);
                bVar.delayMillis = 500;
                bVar.setTitle(getResources().getString(R.string.help_login_notification_title));
                bVar.setIcon(R.drawable.ic_notification);
                bVar.setText(getResources().getString(R.string.help_login_notification_text));
                bVar.setButton(getResources().getString(R.string.agreed), new DialogButtonListener(this, bVar, 0));
                bVar.listener = new LoginActionListener(this);
                bVar.show();
            } else if (!PermissionUtils.isBatteryOptimizationIgnored(this)) {
                showBatteryDialog();
            }
        } else if (Build.VERSION.SDK_INT >= 23 && !PermissionUtils.isBatteryOptimizationIgnored(this)) {
            showBatteryDialog();
        }
    }

    /**
     * Explains the battery-optimisation exemption; DialogActionListener code 1 handles the agree
     * button.
     */
    public final void showBatteryDialog() {
        HelpDialogBuilder bVar = new HelpDialogBuilder(this.thisActivity, this.mainLayout);
        bVar.delayMillis = 500;
        bVar.setTitle(getResources().getString(R.string.help_login_battery_title));
        bVar.setIcon(R.drawable.ic_whitelist);
        bVar.setText(getResources().getString(R.string.help_login_battery_text));
        bVar.setButton(getResources().getString(R.string.agreed), new DialogActionListener(this, bVar, 1));
        bVar.show();
    }

    /**
     * Code 0 initialises Mobile Ads, 1 releases the consent manager and closes the screen, and 2
     * only releases it; any other value just hides the progress overlay. Codes 1 and 2 use
     * consentManager, which onCreate sets only on the consent path.
     */
    public final void onConsentResult(int i2) {
        setProgressVisible(false);
        if (i2 == 0) {
            MobileAds.a(this.thisActivity, new AdsInitListener());
        } else if (i2 == 1) {
            this.consentManager.release();
            finish();
        } else if (i2 == 2) {
            this.consentManager.release();
        }
    }

    @Override
    public final void onBackPressed() {
        // The first press only shows the exit hint and sets exitPressed; a later press closes the
        // dialogs and runs DelayedAction code 5 after 700 ms.
        if (!this.exitPressed.booleanValue()) {
            new sb0(this.thisActivity, this.mainLayout, getResources().getString(R.string.login_exit), -1, 0);
            this.exitPressed = Boolean.TRUE;
            return;
        }
        dismissDialogs();
        new Handler().postDelayed(new DelayedAction(this, 5), 700L);
    }

    @Override
    public final void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their windows, so they
        // are closed before super.onDestroy.
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Each dialog is dismissed only if it exists and is showing, so dialogs that were never opened
     * are skipped.
     */
    public final void dismissDialogs() {
        Dialog dialog = this.ratingDialog;
        if (dialog != null && dialog.isShowing()) {
            this.ratingDialog.dismiss();
        }
        Dialog terms = this.termsDialog;
        if (terms != null && terms.isShowing()) {
            this.termsDialog.dismiss();
        }
        Dialog closeSession = this.closeSessionDialog;
        if (closeSession != null && closeSession.isShowing()) {
            this.closeSessionDialog.dismiss();
        }
        Dialog color = this.colorDialog;
        if (color != null && color.isShowing()) {
            this.colorDialog.dismiss();
        }
        Dialog other = this.otherDialog;
        if (other != null && other.isShowing()) {
            this.otherDialog.dismiss();
        }
    }

    public final void restoreBlockedNick() {
        // Does nothing unless the nick is blocked. If it is, the input is fixed to the stored
        // nick, and the close-session button (code 2) and the blocked overlay (code 3) become
        // visible and clickable.
        if (this.themeManager.isNickBlocked()) {
            this.nickInput.setEnabled(false);
            this.nickInput.setText(this.themeManager.getNick());
            this.closeSessionButton.setVisibility(0);
            this.closeSessionButton.setOnClickListener(new LoginClickListener(this, 2));
            this.nickBlockedLayout.setVisibility(0);
            this.nickBlockedLayout.setOnClickListener(new LoginClickListener(this, 3));
        }
    }

    public final void showCloseSessionDialog() {
        // The dialog cannot be cancelled, so the user must choose: accept runs LogoutListener code
        // 1 and cancel runs code 0.
        dismissDialogs();
        AlertBuilder bVar = new AlertBuilder(this.thisActivity);
        bVar.setMessage(getResources().getString(R.string.alert_close_sesion));
        bVar.setCancelable(false);
        bVar.background = ThemeUtils.dialogBackground(this.thisActivity, this.darkTheme);
        bVar.setPositiveButton(getResources().getString(R.string.accept), new LogoutListener(this, 1));
        bVar.setNegativeButton(getResources().getString(R.string.cancel), new LogoutListener(this, 0));
        this.closeSessionDialog = bVar.create();
        this.closeSessionDialog.show();
    }

    /**
     * A null account opens AccountActivity without the my.account and account.chat extras. The
     * handler must be set on the launcher before the launch so the result reaches ResultHandler
     * code 3.
     */
    public final void openAccount(UserAccount eVar) {
        Intent intent = new Intent(this.thisActivity, AccountActivity.class);
        if (eVar != null) {
            intent.putExtra("my.account", eVar);
            intent.putExtra("account.chat", false);
        }
        ResultHandler handler = new ResultHandler(3, this);
        ResultLauncher launcher = this.resultLauncher;
        launcher.handler = handler;
        ((e_2) launcher.launcher).a(intent);
    }

    public final void openAccountOrLogin() {
        // With a blocked nick, the stored nick and password go through LoginRequest, with its
        // callback set before login is called; otherwise the account screen opens with no account.
        if (this.themeManager.isNickBlocked()) {
            LoginRequest aVar = new LoginRequest(1);
            aVar.callback = new o3_2(this, aVar, 14);
            aVar.login(this.themeManager.getNick(), this.themeManager.getPassword());
            return;
        }
        openAccount(null);
    }

    public final void showTermsDialog() {
        // The dialog cannot be cancelled: accept runs code 6 and deny runs code 7. The terms text
        // is trimmed HTML with clickable links, converted by the helper on API 24 and later and by
        // Html.fromHtml below that.
        dismissDialogs();
        View inflate = LayoutInflater.from(this.thisActivity).inflate(R.layout.dialog_welcome, null);
        TextView textView = (AppCompatTextView) inflate.findViewById(R.id.terms_text);
        MaterialButton materialButton = (MaterialButton) inflate.findViewById(R.id.terms_accept);
        MaterialButton materialButton2 = (MaterialButton) inflate.findViewById(R.id.terms_deny);
        String string = getResources().getString(R.string.terms_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Build.VERSION.SDK_INT >= 24 ? LongClickListener.fromHtml(string.trim()) : Html.fromHtml(string.trim()));
        LoginClickListener eVar = new LoginClickListener(this, 6);
        materialButton.setOnClickListener(eVar);
        LoginClickListener fVar = new LoginClickListener(this, 7);
        materialButton2.setOnClickListener(fVar);
        AlertBuilder bVar = new AlertBuilder(this.thisActivity);
        bVar.setView(inflate);
        bVar.setCancelable(false);
        bVar.background = ThemeUtils.dialogBackground(this.thisActivity, this.darkTheme);
        this.termsDialog = bVar.create();
        this.termsDialog.show();
    }

    public final void completeLogin(String str) {
        // After saving the nick, the identity ID is stored Base64-encoded (flag 0 is DEFAULT) as
        // UTF-8 bytes under key_my_id.
        IdentityProvider identity = new IdentityProvider(this.thisActivity, 18);
        this.themeManager.setNick(str);
        ThemeManager aVar = this.themeManager;
        Charset charset = StandardCharsets.UTF_8;
        String encodedId = Base64.encodeToString(identity.getId().getBytes(charset), 0);
        aVar.prefs.edit().putString(aVar.context.getString(R.string.key_my_id), encodedId).apply();
        // The real name is written only when none is stored yet, so an existing one is kept.
        if (this.themeManager.getRealName().isEmpty()) {
            ThemeManager context = this.themeManager;
            String encodedRealName = Base64.encodeToString(identity.getRealName().getBytes(charset), 0);
            context.prefs.edit().putString(context.context.getString(R.string.key_my_rn), encodedRealName).apply();
        }
        String password = this.themeManager.getPassword();
        // With a stored password, two startup commands are queued in order, GHOST then IDENTIFY,
        // each in the form NS command nick password; without one, startupCommands is left as it
        // was.
        if (!password.equals("")) {
            ArrayList arrayList = new ArrayList<>();
            arrayList.add("NS GHOST " + str + " " + password);
            arrayList.add("NS IDENTIFY " + str + " " + password);
            this.chatsi.startupCommands = arrayList;
        }
        // On API 23 and later, a nonzero sum of the two permission checks requests both
        // permissions and returns without scheduling the connection step.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23) {
            int internet = PermissionChecker.checkInternet(this);
            if (PermissionChecker.checkNetworkState(this) + internet != 0) {
                if (sdk >= 23) {
                    PermissionChecker.request(this, new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"});
                }
                return;
            }
        }
        // Otherwise DelayedAction code 6 runs after six seconds.
        new Handler().postDelayed(new DelayedAction(this, 6), 6000L);
    }

    public final void showColorPicker() {
        View inflate = LayoutInflater.from(this.thisActivity).inflate(R.layout.dialog_color, null);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.recycler_color);
        // The map follows the current theme, and each entry becomes a NickColor of name and colour
        // int, in the map's iteration order.
        boolean dark = this.themeManager.isDarkTheme();
        ColorMap lightColors = NickColors.lightColors;
        ArrayList list;
        if (dark) {
            list = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) NickColors.darkColors.entrySet()) {
                String key = (String) entry.getKey();
                Integer value = (Integer) entry.getValue();
                list.add(new NickColor(key, value.intValue()));
            }
        } else {
            list = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) NickColors.lightColors.entrySet()) {
                String key = (String) entry.getKey();
                Integer value = (Integer) entry.getValue();
                list.add(new NickColor(key, value.intValue()));
            }
        }
        // Picks go to LoginActionListener and the grid has five columns. Unlike the terms and
        // rating dialogs, this one can be cancelled.
        ColorAdapter bVar = new ColorAdapter(list, new LoginActionListener(this));
        recyclerView.setLayoutManager(new GridLayoutManager(this.thisActivity, 5));
        recyclerView.setAdapter(bVar);
        AlertBuilder bVar2 = new AlertBuilder(this.thisActivity);
        bVar2.setView(inflate);
        bVar2.setCancelable(true);
        bVar2.background = ThemeUtils.dialogBackground(this.thisActivity, this.darkTheme);
        this.colorDialog = bVar2.create();
        this.colorDialog.show();
    }

    /**
     * Looks up the colour int for the name in the active theme's map, tints the wrapped button
     * drawable if there is one, and saves the name so onCreate can apply it again.
     */
    public final void applyColor(String str) {
        int c = this.darkTheme ? NickColors.darkColor(str) : NickColors.lightColor(str);
        Drawable drawable = this.nickColorButton.getDrawable();
        if (drawable != null) {
            DrawableTint.setTint(DrawableTint.wrap(drawable), c);
        }
        ThemeManager manager = this.themeManager;
        manager.prefs.edit().putString(manager.context.getString(R.string.key_my_color), str).apply();
    }

    /**
     * Hides the soft keyboard using the root layout's window token; a missing layout or service,
     * or any exception, leaves the keyboard as it is.
     */
    public final void hideKeyboard() {
        try {
            if (this.mainLayout != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) this.thisActivity.getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.mainLayout.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void applyOverrideConfiguration(Configuration configuration) {
        if (configuration != null) {
            int i2 = configuration.uiMode;
            configuration.setTo(getBaseContext().getResources().getConfiguration());
            configuration.uiMode = i2;
        }
        super.applyOverrideConfiguration(configuration);
    }
}
