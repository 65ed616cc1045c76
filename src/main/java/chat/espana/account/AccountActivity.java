/*
 * Runs the account screen. It reads the theme from ThemeManager and the account and validation
 * flag from the intent, then picks a screen tag from the login state and account status. Closing,
 * back presses and delayed error exits all go through closeScreen, which branches on
 * navigator.currentTag and the shared myAccount. The gallery path runs from the multimedia
 * permission dialog to permission request code 1, then to openGallery (request 1234), then to
 * onActivityResult. Every dialog is kept in a field so that dismissDialogs can close whichever one
 * is open before another is shown.
 */
package chat.espana.account;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.gallery.ActivityGallery;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.ads.do0;
import com.google.android.gms.internal.ads.sb0;
import com.google.android.material.button.MaterialButton;

import d.ActivityResultStore;

import d0.PermissionCompat;

import d3.FileItem;

import e4.SignInHelper;

import f.AppDialog;
import f.BaseActivity;

import g3.AccountInfo;

import h3.ThemeManager;

import i3.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import j5.DialogBase;

import l.ActionRunnable;

import l2.FragmentNavigator;

import p6.UiUtils;

import q5.AppDialogBuilder;

import r8.PermissionHelper;

import s2.DialogClickListener;
import s2.IndexedClickListener;
import s2.LongClickListener;
import s2.AccountCallbacks;

import c7.GalleryState;

import l7.AppUtils;

@SuppressLint("InflateParams, SetTextI18n")
public class AccountActivity extends BaseActivity implements AccountCallbacks {

    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    public ThemeManager session;
    public AccountInfo myAccount;
    public SignInHelper signInClient;
    public FragmentNavigator navigator;
    /**
     * These dialog fields stay null until their dialog is first built, which is why dismissDialogs
     * null-checks each one.
     */
    public DialogBase mainDialog, alertDialog;
    public AppDialog permissionDialog, confirmDialog, exitDialog, errorDialog, warningDialog, infoDialog, rulesDialog;

    public AppCompatTextView toolbarTitle;
    public MaterialButton toolbarClose;
    public RelativeLayout mainLayout;
    public FrameLayout progressContainer, fragmentContainer;
    public AppCompatTextView progressText;
    public ProgressBar progressBar;

    public boolean darkTheme, validationMode, shownOnce;

    public AccountActivity activityContext;
    public String pendingTag = "";
    public LongClickListener callback;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK is ignored, including a gallery that was backed out of.
        if(resultCode != RESULT_OK) return;

        // 1234 is the request code that openGallery passes to startActivityForResult.
        if(requestCode == 1234) {
            FileItem item = intent.getParcelableExtra("file.item");
            // The item's path goes through AppUtils.getRealPath, and only a non-null, non-empty
            // result moves on to the code-22 ActionRunnable on the UI thread.
            String path = AppUtils.getRealPath(activityContext, item.path);
            if(path != null && !path.isEmpty()) {
                runOnUiThread(new ActionRunnable(this, 22, item));
            }
            else {
                // When no path can be resolved, an sb0 is built with the generic error string and
                // the red colour instead.
                new sb0(activityContext, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, -1);
            }
        }
    }

    //============================================================================================//

    public final PermissionHelper permissionHelper = new PermissionHelper(this, new ActivityResultStore());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        session = new ThemeManager(this);
        darkTheme = session.isDarkTheme();
        Chatsi.applyTheme(this, darkTheme);
        // The theme is chosen before setContentView, so the views inflated next use the dark or
        // light style read from ThemeManager.
        setTheme(darkTheme? R.style.AppThemeDark : R.style.AppTheme);

        setContentView(R.layout.activity_account);

        mainLayout = findViewById(R.id.main);

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarClose = findViewById(R.id.toolbar_close);
        fragmentContainer = findViewById(R.id.fragment_content);
        progressContainer = findViewById(R.id.progress_content);
        progressText = findViewById(R.id.progress_text);
        progressBar = findViewById(R.id.progress);

        // The navigator needs fragmentContainer, so it must be created after the findViewById
        // calls above.
        navigator = new FragmentNavigator(this, fragmentContainer);

        toolbarClose.setOnClickListener(v -> closeScreen());

        //----------------------------------------------------------------------------------------//
        //==> Get intent data
        if(getIntent() != null) {
            myAccount = getIntent().getParcelableExtra("my.account");
            getIntent().getBooleanExtra("account.chat", false);
            // With no extra, validationMode is false, and a user who is not logged in gets
            // LOGIN_FRAGMENT.
            validationMode = getIntent().getBooleanExtra("account.validation", false);
        }



        //============================================================================================//
        //==> Define behavior to follow based on account data

        if(session.isLoggedIn()) {

            //If the user is logged in but does not have info, close the account activity
            if(myAccount == null) {
                // When the user is logged in but no account was passed in the intent, the progress
                // overlay is shown and the activity finishes at once.
                showProgressAndClose();
                finish();
            }
            else if(myAccount.status == null) {
                // All status checks ignore case. A null status is tested first so that the
                // equalsIgnoreCase calls below never run on null.
                showProgressAndClose();
                new sb0(activityContext, mainLayout, "Error 0", R.color.colorRed, 0);
            }
            else if(myAccount.status.equalsIgnoreCase("ban")) {
                showProgressAndClose();
                new sb0(activityContext, mainLayout, getResources().getString(R.string.account_response3), R.color.colorRed, 0);
            }
            else if(myAccount.status.equalsIgnoreCase("new")) {
                //Show Edit-Profile screen
                showFragment("EDIT_FRAGMENT");
            }
            else if(myAccount.status.equalsIgnoreCase("usuario")) {
                //Show My-Account screen
                showFragment("ACCOUNT_FRAGMENT");
            }
            else {
                // Any status other than ban, new or usuario is treated as an error and closes
                // after the delay.
                showProgressAndClose();
                new sb0(activityContext, mainLayout, "Error 0", R.color.colorRed, 0);
            }

        }
        else {
            //The user is not logged in, show the Login or Validation screen
            showFragment(validationMode ? "VALIDATE_FRAGMENT" : "LOGIN_FRAGMENT");
        }



        //----------------------------------------------------------------------------------------//
        if(AnimationUtils.animationsEnabled()) {
            // The enter animation runs only when animations are enabled. The exit animations in
            // closeScreen follow the same check.
            overridePendingTransition(R.anim.a_enter_h, R.anim.nothing);
        }

        UiUtils.tintToolbarButton(activityContext, toolbarClose, session.isDarkTheme());



        //============================================================================================//
        //==> Configure Google Sign-in Options

        GoogleSignInOptions gso = GoogleSignInOptions.A;
        new HashSet<Scope>();
        new HashMap<>();
        AppUtils.checkNotNull(gso);
        // The scopes are copied into a new HashSet, so the add and remove calls below change only
        // this copy and never gso.r.
        HashSet scopes = new HashSet(gso.r);
        boolean serverAuthCodeRequested = gso.u;
        boolean forceCodeForRefreshToken = gso.v;
        boolean idTokenRequested = gso.t;
        String serverClientId = gso.w;
        Account account = gso.s;
        String hostedDomain = gso.x;
        HashMap extensions = GoogleSignInOptions.k(gso.y);
        String logSessionId = gso.z;
        // B is always added. D is removed only when E is already present in the set.
        scopes.add(GoogleSignInOptions.B);
        if(scopes.contains(GoogleSignInOptions.E)) {
            Scope scope = GoogleSignInOptions.D;
            if(scopes.contains(scope)) {
                scopes.remove(scope);
            }

        }

        // C is added when idTokenRequested is set and either there is no account or the set is
        // non-empty. For example, with idTokenRequested true and account null, C is added whatever
        // the set holds.
        if(idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.C);
        }

        // The options are rebuilt from the values copied above and the changed scope list, and
        // then handed to SignInHelper.
        GoogleSignInOptions gso_  = new GoogleSignInOptions(3, new ArrayList(scopes), account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);
        signInClient = new SignInHelper(this, gso_);

    }

    @Override
    public final void applyOverrideConfiguration(Configuration configuration) {
        if(configuration != null) {
            int uiMode = configuration.uiMode;
            // Everything in the incoming configuration is replaced by the base context's
            // configuration except uiMode, which is saved first and written back.
            configuration.setTo(getBaseContext().getResources().getConfiguration());
            configuration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(configuration);
    }

    //============================================================================================//
    //==> Handling activity navigation and specialized actions

    @Override
    public final void onBackPressed() {
        try {
            // If closeScreen throws, for example because currentTag or myAccount is null, the back
            // press still ends the activity through finish.
            closeScreen();
        }
        catch(Exception e) {
            finish();
        }
    }

    public final void closeScreen() {
        // currentTag is cast to String and matched ignoring case. Tags other than EDIT_FRAGMENT
        // and ACCOUNT_FRAGMENT fall to the final branch.
        if(((String)navigator.currentTag).equalsIgnoreCase("EDIT_FRAGMENT")) {
            // Leaving the edit screen is blocked while the status is "new". Otherwise it returns
            // to ACCOUNT_FRAGMENT without signing out.
            if(myAccount.status.equalsIgnoreCase("new")) {
                new sb0(activityContext, mainLayout, getResources().getString(R.string.account_need_complete), R.color.colorRed, 0);
            }
            else {
                showFragment("ACCOUNT_FRAGMENT");
            }
        }
        else if(((String)navigator.currentTag).equalsIgnoreCase("ACCOUNT_FRAGMENT")) {
            // The login flag is reported back to the caller only when the session is still logged
            // in. In every case the Google client is signed out before finishing.
            if(session.isLoggedIn()) {
                Intent intent = new Intent();
                intent.putExtra("account.login", true);
                setResult(RESULT_OK, intent);
            }
            signInClient.signOut();
            finish();
            if(AnimationUtils.animationsEnabled()) overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
        else {
            // The login, validation and any other screens close without setting a result, so the
            // caller sees the default result.
            signInClient.signOut();
            finish();
            if(AnimationUtils.animationsEnabled()) overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
    }

    public final void dismissDialogs() {
        if(mainDialog != null && mainDialog.isShowing()) mainDialog.dismiss();
        if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        if(permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        if(confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
        if(exitDialog != null && exitDialog.isShowing()) exitDialog.dismiss();
        if(errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
        if(warningDialog != null && warningDialog.isShowing()) warningDialog.dismiss();
        if(infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
        if(rulesDialog != null && rulesDialog.isShowing()) rulesDialog.dismiss();
    }

    public final void showProgressAndClose() {
        setProgressVisible(true, false);
        // The close is posted to the main thread's Handler for 1500 ms. It therefore runs after
        // onCreate has returned and signInClient has been assigned.
        new Handler().postDelayed(() -> closeScreen(), 1500);
    }

    public final void showRulesDialog() {
        dismissDialogs();
        // Count how many times the rules have been shown
        ThemeManager themeManager = session;
        // The stored count goes up by one on every call. For example, a stored 2 becomes 3 and is
        // written back under key_profile_rules.
        int rulesCount = themeManager.getRulesCount() + 1;
        themeManager.prefs.edit().putInt(themeManager.context.getString(R.string.key_profile_rules), rulesCount).apply();
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        @SuppressLint("InflateParams") View rulesView = inflater.inflate(R.layout.dialog_rules, null);

        AppCompatImageView rulesIcon = rulesView.findViewById(R.id.rules_icon);
        UiUtils.tintDrawable(activityContext, rulesIcon.getDrawable(), session.isDarkTheme());

        MaterialButton acceptButton = rulesView.findViewById(R.id.accept_button);
        // The accept button's only handler is IndexedClickListener with index 1.
        acceptButton.setOnClickListener(new IndexedClickListener(this, 1));

        do0 adBuilder = new do0(activityContext, R.style.StyleDialogFull);
        adBuilder.n(rulesView);
        adBuilder.i(false);
        rulesDialog = adBuilder.a();
        rulesDialog.show();
        // The window is changed after show(). Dimming is turned off and the dialog is sized to
        // mainLayout's current width and height.
        if(rulesDialog.getWindow() != null) {
            rulesDialog.getWindow().setDimAmount(0f);
            rulesDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            rulesDialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight());
        }
    }

    public final void openGallery() {
        GalleryState.selectedPath = "";    //Clean previous state
        Activity activity = new WeakReference<Activity>(this).get();
        if(activity != null) {
            Intent galleryIntent = new Intent(activity, ActivityGallery.class);
            // The request code 1234 has to match the check in onActivityResult for the chosen file
            // to be handled.
            activity.startActivityForResult(galleryIntent, 1234);
        }
    }

    public final void hideKeyboard() {
        try {
            if(mainLayout != null) {
                InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    // Any failure while hiding the keyboard is swallowed, so callers never need to
                    // handle it.
                    imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
                }
            }
        }
        catch(Exception ignore) {
        }
    }

    public static boolean hasPermissions(AccountActivity context, String... permissions) {
        // On API levels below 23, with a null context, or with no permissions given, the method
        // returns true. Otherwise it returns false at the first permission that is not granted.
        if(Build.VERSION.SDK_INT >= 23 && context != null) {
            for(String permission : permissions) {
                if(PermissionCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    //============================================================================================//
    //==> UI handling

    public final void showFragment(String tag) {
        // runOnUiThread runs the code-23 runnable right away when called on the UI thread, as from
        // onCreate, and queues it otherwise.
        runOnUiThread(new ActionRunnable(this, 23, tag));
    }

    //============================================================================================//
    //==> Dialogs

    public final void showMultimediaPermissionDialog() {
        dismissDialogs();

        AppDialogBuilder builder = new AppDialogBuilder(activityContext);
        builder.setTitle(getResources().getString(R.string.dialog_permission_multimedia_title));
        builder.setMessage(getResources().getString(R.string.dialog_permission_multimedia_text));
        builder.background = UiUtils.dialogBackground(activityContext, darkTheme);

        // The dialog cannot be cancelled, so only the accept handler (3) or the cancel handler (2)
        // can close it.
        builder.setCancelable(false);
        builder.setPositiveButton(activityContext.getResources().getString(R.string.accept), new DialogClickListener(this, 3));
        builder.setNegativeButton(activityContext.getResources().getString(R.string.cancel), new DialogClickListener(this, 2));
        permissionDialog = builder.build();
        permissionDialog.show();
    }

    //============================================================================================//
    //==> Basic layout control

    public final void setProgressVisible(boolean visible, boolean animate) {
        if(visible) {
            progressContainer.setVisibility(View.VISIBLE);
            // The animate flag only decides whether the progress text is shown. Showing with
            // animate false leaves the text as it was.
            if(animate) progressText.setVisibility(View.VISIBLE);
        }
        else {
            progressContainer.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            // Hiding also resets the bar to indeterminate with progress 0, so the next display
            // starts clean.
            progressBar.setIndeterminate(true);
            progressBar.setProgress(0);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled here. Other codes reach only the super call.
        if(requestCode == 1) {
            // Only the first grant result is checked. A denial, or an empty result array from a
            // cancelled request, falls back to the account screen.
            if(grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                try {
                    showFragment("ACCOUNT_FRAGMENT");
                }
                catch(Exception e) {
                    finish();
                }
            }
            else {
                // A granted result goes straight to openGallery, which starts the gallery request
                // 1234.
                openGallery();
            }
        }
    }

}
