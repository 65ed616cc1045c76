/*
 * Runs the account screens of the chat app (login, registration, password recovery, profile
 * creation and editing, photo and security), swapping fragments through FragmentNavigator and
 * remembering the visible one by tag in currentFragment. Fragments call back through the
 * ChatCallbacks methods, which check the input and start one AsyncTask per server action. Each
 * task posts form fields, using the nick and password stored in AppSettings for signed-in actions,
 * and reads an integer STATUS from the JSON reply. Results come back on the UI thread as
 * snackbars, dialogs, a fragment change or a reload through LoadAccountTask, which refills
 * accountData. The profileIncomplete flag blocks back navigation until a missing profile is
 * created, and the activity finishes with RESULT_OK, adding the chat_profile_logout extra when the
 * session ends.
 */
package chat.espana.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import chat.espana.R;
import chat.espana.account.AccountFragment;
import chat.espana.account.EditFragment;
import chat.espana.account.LoginFragment;
import chat.espana.account.PhotoFragment;
import chat.espana.account.RecoverFragment;
import chat.espana.account.RegisterFragment;
import chat.espana.account.SecurityFragment;
import chat.espana.adapter.FragmentNavigator;
import chat.espana.adapter.MenuAdapter;
import chat.espana.core.ChatCallbacks;
import chat.espana.gallery.GalleryItem;
import chat.espana.gallery.GalleryLauncher;
import chat.espana.http.HttpPoster;
import chat.espana.http.ProgressRequestBody;
import chat.espana.model.NamedInteger;
import chat.espana.model.UserProfile;
import chat.espana.prefs.AppSettings;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.AppUtils;
import chat.espana.util.FilePathResolver;
import chat.espana.util.UiUtils;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatCallbacks so the hosted fragments can reach the network actions and the shared
 * profile. Every dialog and task is kept in a field so that dismissAllDialogs and later callbacks
 * work on the current instance.
 */
public class CuentaActivity extends FragmentActivity implements ChatCallbacks {

    private RelativeLayout mainLayout;
    private FrameLayout fragmentContainer;
    private LinearLayout toolbar;
    private TextView titleView;
    private ImageButton backButton;

    private FragmentNavigator navigator;
    private AppSettings sessionPrefs;

    /**
     * Each dialog field holds the latest dialog of its kind. They stay null until first shown,
     * which is why dismissAllDialogs null-checks every one before dismissing it.
     */
    private Dialog passwordDialog;
    private Dialog statusDialog;
    private Dialog logoutDialog;
    private Dialog deleteDialog;
    private Dialog registerDialog;
    private Dialog recoverDialog;
    private Dialog permissionDialog;
    private Dialog picDeleteDialog;
    private Dialog picDangerDialog;
    private Dialog welcomeDialog;

    private BottomSheetDialog menuSheet;
    /**
     * Profile parsed from the last login or account load that returned STATUS 1 or 3. It is null
     * before then and is handed to fragments through getProfile.
     */
    private UserProfile accountData;

    /**
     * Theme choice read once in onCreate and used for the activity theme and every alert dialog
     * theme; applyTheme and the menu sheet read the preference again instead.
     */
    private boolean darkMode;
    /**
     * True while the server reports an account without profile data. While set,
     * handleBackNavigation refuses to leave the screen; reloadAccount clears it again.
     */
    private boolean profileIncomplete = false;
    /**
     * Tag of the fragment last shown by showFragment. It is empty until the first fragment
     * appears, and in that case a back press falls through to the plain finish branch.
     */
    private String currentFragment = "";

    /**
     * Each field references the latest instance of its task. A new task object is built for every
     * request because an AsyncTask can be executed only once.
     */
    private LoadAccountTask loadAccountTask;
    private SaveDataTask saveDataTask;
    private NewDataTask newDataTask;
    private LoginTask loginTask;
    private RegisterTask registerTask;
    private RecoverPasswordTask recoverTask;
    private ChangePasswordTask changePasswordTask;
    private ChangeStatusTask changeStatusTask;
    private DeleteProfileTask deleteProfileTask;
    private DeletePicTask deletePicTask;
    private UploadPhotoTask uploadPhotoTask;

    /**
     * Returns false as soon as one permission is not granted. Below Android M, or with a null
     * context or null permission array, it returns true without checking anything, since runtime
     * permissions do not apply there.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
            for (String p: permissions)
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
                    return false;

        return true;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            // Only the requested uiMode survives: every other setting is copied from the base
            // context configuration, so the override changes night mode handling and leaves
            // settings such as font scale and locale as the device has them.
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before setTheme, and setTheme must come before setContentView so
        // the layout inflates with the dark or light theme.
        sessionPrefs = new AppSettings(this);
        darkMode = sessionPrefs.isDarkTheme();
        setTheme(UiUtils.getMainTheme(darkMode));
        setContentView(R.layout.layout_cuenta);
        mainLayout = findViewById(R.id.main);
        fragmentContainer = findViewById(R.id.fragment_content);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        backButton = findViewById(R.id.toolbar_back);
        // The toolbar back arrow follows the same rules as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackNavigation();
            }
        });
        // The navigator must exist before autoLogin, because the signed-out path shows the login
        // fragment through it at once.
        navigator = new FragmentNavigator(this, fragmentContainer);
        // With a stored session this starts LoginTask using the saved nick and password; otherwise
        // the login screen is shown.
        autoLogin(sessionPrefs.isAuth());
        if(AppUtils.isAtLeastMarshmallow())
            overridePendingTransition(R.anim.a_enter_h, R.anim.nothing);
        // Runs after the views are found, since it sets the mainLayout background and tints the
        // back button drawable.
        applyTheme();
    }

    @Override
    public void onBackPressed() {
        // Any exception thrown while navigating back ends the activity instead of crashing it.
        try {
            handleBackNavigation();
        }
        catch(Exception e) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the one used by showPermissionDialog. An empty result array, as from
        // an interrupted request, counts as a denial and returns to the account screen. A grant
        // continues to the photo warning dialog and from there to the gallery.
        if (requestCode == 1) {
            if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                try {
                    // If even the account fragment cannot be shown, the activity is closed.
                    showFragment("FRAGMENT_ACCOUNT");
                }
                catch(Exception ignore) {
                    finish();
                }
            else
                showPicDangerDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored without a message.
        if(resultCode != Activity.RESULT_OK)
            return;
        // 1234 is the request code passed by openGallery.
        if(requestCode == 1234) {
            final GalleryItem item = GalleryLauncher.getItemFromIntent(data);
            // The path is resolved here only to check that the picked item maps to a file. The
            // upload receives the GalleryItem itself and reads the content again inside
            // UploadPhotoTask. A null or empty path shows a generic error and nothing is uploaded.
            final String path = FilePathResolver.getPath(this, item.getUri());
            if(path != null && !path.isEmpty()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        uploadPhoto(item);
                    }
                });
            }
            else
                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Maps the visible tag to its parent screen: recover, register and the new-profile screen go
     * back to login, while photo, security and edit go back to account. Leaving from the account
     * screen sets RESULT_OK so the caller can refresh. Leaving from login, or from an unknown or
     * empty tag, finishes without a result. While profileIncomplete is true only a snackbar
     * appears, so a user with a missing profile cannot leave before creating it.
     */
    public void handleBackNavigation() {
        if(profileIncomplete)
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.profile_need_create), R.color.colorRed, Snackbar.LENGTH_LONG);
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_LOGIN")) {
            finish();
            if(AppUtils.isAtLeastMarshmallow())
                overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_RECOVER"))
            showFragment("FRAGMENT_LOGIN");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_REGISTER"))
            showFragment("FRAGMENT_LOGIN");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_PHOTO"))
            showFragment("FRAGMENT_ACCOUNT");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_SECURITY"))
            showFragment("FRAGMENT_ACCOUNT");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_EDIT"))
            showFragment("FRAGMENT_ACCOUNT");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_NEW"))
            showFragment("FRAGMENT_LOGIN");
        else
        if(currentFragment.equalsIgnoreCase("FRAGMENT_ACCOUNT")) {
            // Only this exit reports RESULT_OK, and it carries no logout extra.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            if(AppUtils.isAtLeastMarshmallow())
                overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
        else {
            finish();
            if(AppUtils.isAtLeastMarshmallow())
                overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
        }
    }

    /**
     * Called before each dialog is shown and at the start of several tasks, so a newly built
     * dialog does not stack on top of another one. Dialogs not yet created are skipped.
     */
    public void dismissAllDialogs() {
        if(menuSheet != null && menuSheet.isShowing())
            menuSheet.dismiss();
        if(picDeleteDialog != null && picDeleteDialog.isShowing())
            picDeleteDialog.dismiss();
        if(welcomeDialog != null && welcomeDialog.isShowing())
            welcomeDialog.dismiss();
        if(permissionDialog != null && permissionDialog.isShowing())
            permissionDialog.dismiss();
        if(picDangerDialog != null && picDangerDialog.isShowing())
            picDangerDialog.dismiss();
        if(passwordDialog != null && passwordDialog.isShowing())
            passwordDialog.dismiss();
        if(statusDialog != null && statusDialog.isShowing())
            statusDialog.dismiss();
        if(logoutDialog != null && logoutDialog.isShowing())
            logoutDialog.dismiss();
        if(deleteDialog != null && deleteDialog.isShowing())
            deleteDialog.dismiss();
        if(registerDialog != null && registerDialog.isShowing())
            registerDialog.dismiss();
        if(recoverDialog != null && recoverDialog.isShowing())
            recoverDialog.dismiss();
    }

    @Override
    public void hideKeyboard() {
        try {
            if (mainLayout != null) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
            }
        }
        catch(Exception e) {}
    }

    @Override
    public boolean isProfileIncomplete() {
        return profileIncomplete;
    }

    @Override
    public void showRecover() {
        // The recovery form is reached from the login screen, and back from it returns there.
        showFragment("FRAGMENT_RECOVER");
    }

    @Override
    public void recoverPassword(String nickname, String email, String emailRepeat) {
        // A nickname must start with a letter or underscore and continue with letters, digits or
        // the characters ^ - ` [ ] { } | _ and backslash. For example abcd passes, 1abc fails on
        // its first character and ab.c fails on the dot.
        Pattern letras = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
        Pattern emails = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
        if (!nickname.trim().isEmpty() && !nickname.trim().equals("") && !nickname.trim().equals(" ")) {
            // Length is counted on the trimmed text, but the pattern below tests the untrimmed
            // text, so a leading or trailing space still fails the pattern.
            if (nickname.trim().length() < 4) {
                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_short_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
            } else {
                if (!letras.matcher(nickname).matches()) {
                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_invalid_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
                } else {
                    if (!email.trim().isEmpty() && !email.trim().equals("") && !email.trim().equals(" ")) {
                        if (!emails.matcher(email).matches()) {
                            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_invalid), R.color.colorRed, Snackbar.LENGTH_LONG);
                        } else {
                            if (!emailRepeat.trim().isEmpty() && !emailRepeat.trim().equals("") && !emailRepeat.trim().equals(" ")) {
                                if (!emails.matcher(emailRepeat).matches()) {
                                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                                } else {
                                    // The comparison is exact and case-sensitive, so two addresses
                                    // that differ only in the case of the local part do not match.
                                    if (!email.equals(emailRepeat)) {
                                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                                    } else {
                                        recoverTask = new RecoverPasswordTask();
                                        recoverTask.execute(nickname, email);
                                    }
                                }
                            } else {
                                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        }
                    } else {
                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_empty), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                }
            }
        } else {
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_blank_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void saveProfile(UserProfile profile) {
        saveDataTask = new SaveDataTask();
        saveDataTask.execute(profile);
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveDataTask extends AsyncTask<UserProfile, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final UserProfile... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            // The account is identified by the credentials kept in AppSettings, not by anything
            // inside the profile object.
            postData.put("nombre", sessionPrefs.getMyNick());
            postData.put("clave", sessionPrefs.getMyPass());
            postData.put("pais", params[0].getCountry());
            postData.put("ciudad", params[0].getCity());
            postData.put("sexo", params[0].getSex());
            postData.put("edad", params[0].getAge());
            postData.put("comentarios", params[0].getComments());
            postData.put("estado", params[0].getState());
            postData.put("animo", params[0].getEmoticon());
            // HttpPoster returns the reply body, and a null here is treated as a failed request.
            String content = post.post("https://www.userhub.example/app/save_data.php", postData);
            if(content != null) {
                try {
                    JSONObject jMain = new JSONObject(content);
                    // getInt throws JSONException when STATUS is missing or not a number, which
                    // lands in the catch below.
                    int status = jMain.getInt("STATUS");
                    if (status == 1)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                reloadAccount();
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onSaveFailed(params[0]);
                            }
                        });
                }
                catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onSaveFailed(params[0]);
                        }
                    });
                }
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        onSaveFailed(params[0]);
                    }
                });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Clears profileIncomplete before reloading, so after a profile is created successfully the
     * back button works again. The reload shows the account fragment when the reply is STATUS 1 or
     * 3.
     */
    public void reloadAccount() {
        dismissAllDialogs();
        profileIncomplete = false;
        loadAccountTask = new LoadAccountTask();
        loadAccountTask.execute(sessionPrefs.getMyNick(), sessionPrefs.getMyPass());
    }

    /**
     * Shows a generic error and returns to the account screen.
     */
    public void onSaveFailed(UserProfile currentProfile) {
        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
        showFragment("FRAGMENT_ACCOUNT");
    }

    @Override
    public void createProfile(UserProfile profile) {
        newDataTask = new NewDataTask();
        newDataTask.execute(profile);
    }

    @SuppressLint("StaticFieldLeak")
    private class NewDataTask extends AsyncTask<UserProfile, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final UserProfile... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", sessionPrefs.getMyNick());
            postData.put("clave", sessionPrefs.getMyPass());
            postData.put("pais", params[0].getCountry());
            postData.put("ciudad", params[0].getCity());
            postData.put("sexo", params[0].getSex());
            postData.put("edad", params[0].getAge());
            postData.put("comentarios", params[0].getComments());
            postData.put("estado", params[0].getState());
            postData.put("animo", params[0].getEmoticon());
            String content = post.post("https://www.userhub.example/app/new_data.php", postData);
            if(content != null) {
                try {
                    JSONObject jMain = new JSONObject(content);
                    int status = jMain.getInt("STATUS");
                    if (status == 1)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                reloadAccount();
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onSaveFailed(params[0]);
                            }
                        });
                }
                catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onSaveFailed(params[0]);
                        }
                    });
                }
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        onSaveFailed(params[0]);
                    }
                });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public UserProfile getProfile() {
        return accountData;
    }

    @Override
    public void setScreenTitle(String title) {
        try {
            titleView.setText(title);
        }
        catch(Exception e) {}
    }

    @Override
    public void showRegister() {
        showFragment("FRAGMENT_REGISTER");
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void deletePhoto() {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(getResources().getString(R.string.profile_pic_delete));
        picDeleteDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        picDeleteDialog.dismiss();
                        deletePicTask = new DeletePicTask();
                        deletePicTask.execute();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        picDeleteDialog.dismiss();
                    }
                }).create();
        picDeleteDialog.show();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void changeStatus(boolean enable) {
        dismissAllDialogs();
        String disabled;
        String data;
        if(!enable) {
            disabled = getResources().getString(R.string.profile_disabled);
            data = "off";
        }
        else {
            disabled = getResources().getString(R.string.profile_enabled);
            data = "usuario";
        }
        if(!data.isEmpty() || !disabled.isEmpty()) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.dialog_text, null);
            final TextView dialogText = textEntryView.findViewById(R.id.text1);
            // The message joins a fixed prefix, the enabled or disabled label and a save notice,
            // separated by a space and then a comma.
            dialogText.setText(getResources().getString(R.string.profile_is_now) + " " + disabled + ", " + getResources().getString(R.string.profile_save_changes));
            statusDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                    .setView(textEntryView)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            statusDialog.dismiss();
                            changeStatusTask = new ChangeStatusTask();
                            // The captured value is checked again inside ChangeStatusTask before
                            // anything is posted.
                            changeStatusTask.execute(data);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            statusDialog.dismiss();
                        }
                    }).create();
            statusDialog.show();
        }
    }

    @Override
    public void login(String nick, String password) {
        if(nick.isEmpty() || password.isEmpty())
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.profile_invalid_data), R.color.colorRed, Snackbar.LENGTH_LONG);
        else {
            loginTask = new LoginTask();
            loginTask.execute(nick, password);
        }
    }

    @Override
    public void changePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            if (!hasPermissions(this, READ_EXTERNAL_STORAGE)) {
                showPermissionDialog();
            }
            else
                showPicDangerDialog();
        }
        else
            showPicDangerDialog();
    }

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void deleteAccount() {
        dismissAllDialogs();
        // the user has to type this code back to confirm the deletion
        final String code = String.valueOf((int) (Math.random() * 60000 + 1));
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_delete, null);
        final TextView dialogText = textEntryView.findViewById(R.id.delete_text);
        final EditText dialogCode = textEntryView.findViewById(R.id.delete_code);
        dialogText.setText(getResources().getString(R.string.profile_delete_danger) + " " + code);
        deleteDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String entered = dialogCode.getText().toString().trim();
                        // On a match, the task's onPreExecute closes the open dialogs. On a
                        // mismatch the dialog is closed and a snackbar explains the error, so the
                        // user has to start again and gets a new code.
                        if(entered.equals(code)) {
                            deleteProfileTask = new DeleteProfileTask();
                            deleteProfileTask.execute();
                        }
                        else {
                            deleteDialog.dismiss();
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.profile_delete_code_error), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteDialog.dismiss();
                    }
                }).create();
        deleteDialog.show();
    }

    /**
     * Saves the session: the auth flag, the photo URL from the parsed profile, and the credentials
     * just accepted so later tasks can sign in with them. Then it shows the account screen.
     */
    public void onLoginSuccess(UserProfile user, String nick, String password) {
        sessionPrefs.setAuth(true);
        sessionPrefs.setMyPic(user.getPhotoUrl());
        sessionPrefs.setMyNick(nick);
        sessionPrefs.setMyPass(password);
        showFragment("FRAGMENT_ACCOUNT");
    }

    /**
     * Reached from the account menu sheet; back from the photo screen returns to the account
     * screen.
     */
    public void openPhotoScreen() {
       showFragment("FRAGMENT_PHOTO");
    }

    /**
     * Reached from the account menu sheet; back from the security screen returns to the account
     * screen.
     */
    public void openSecurityScreen() {
       showFragment("FRAGMENT_SECURITY");
    }

    /**
     * Shown when the server ends the session with STATUS 4. The dialog has only an accept button
     * and cannot be cancelled, so the user must accept. Accepting clears the auth flag but, unlike
     * logout, keeps the stored nick and password, then finishes with the chat_profile_logout
     * extra.
     */
    public void showLogoutDialog(String text) {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(text);
        logoutDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sessionPrefs.setAuth(false);
                        dismissAllDialogs();
                        logoutDialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("chat_profile_logout", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }).create();
        logoutDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void logout() {
        dismissAllDialogs();
        sessionPrefs.setAuth(false);
        sessionPrefs.setMyNick("");
        sessionPrefs.setMyPass("");
        Intent intent = new Intent();
        intent.putExtra("chat_profile_logout", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Request code 1234 ties the pick result back to onActivityResult.
     */
    public void openGallery() {
        GalleryLauncher.forActivity(this)
                .launch(1234);
    }

    /**
     * Starts the upload. An exception while creating or starting the task is ignored and shows no
     * message.
     */
    public void uploadPhoto(GalleryItem item) {
        dismissAllDialogs();
        try {
            uploadPhotoTask = new UploadPhotoTask();
            uploadPhotoTask.execute(item);
        }
        catch(Exception ignore) {}
    }

    /**
     * Explains the storage permission before the system prompt. Accept requests
     * READ_EXTERNAL_STORAGE with request code 1, which onRequestPermissionsResult handles; cancel
     * returns to the account screen.
     */
    public void showPermissionDialog() {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(getResources().getString(R.string.dialog_permission_multimedia_text));
        permissionDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setTitle(getResources().getString(R.string.dialog_permission_multimedia_title))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        permissionDialog.dismiss();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String [] perms = new String [1];
                            perms[0] = READ_EXTERNAL_STORAGE;
                            androidx.core.app.ActivityCompat.requestPermissions(CuentaActivity.this, perms, 1);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        permissionDialog.dismiss();
                        showFragment("FRAGMENT_ACCOUNT");
                    }
                }).create();
        permissionDialog.show();
    }

    /**
     * Stores the credentials first so the profile creation request can sign in with them. Accept
     * marks the profile incomplete, sets the auth flag and opens the new-profile screen. Cancel
     * sets the auth flag and finishes with no result. Because the dialog is cancellable, back or
     * an outside touch closes it without running either branch.
     */
    public void showWelcomeDialog(String nick, String password) {
        sessionPrefs.setMyNick(nick);
        sessionPrefs.setMyPass(password);
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(getResources().getString(R.string.profile_welcome));
        welcomeDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        welcomeDialog.dismiss();
                        profileIncomplete = true;
                        sessionPrefs.setAuth(true);
                        showFragment("FRAGMENT_NEW");
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        welcomeDialog.dismiss();
                        sessionPrefs.setAuth(true);
                        finish();
                    }
                }).create();
        welcomeDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void showPicDangerDialog() {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setTextSize(UiUtils.pxToSp(this, 20));
        dialogText.setText(getResources().getString(R.string.profile_pic_danger));
        picDangerDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setTitle(getResources().getString(R.string.important))
                .setView(textEntryView)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        picDangerDialog.dismiss();
                        showFragment("FRAGMENT_ACCOUNT");
                    }
                })
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        picDangerDialog.dismiss();
                        openGallery();
                    }
                }).create();
        picDangerDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void showRegisterSuccessDialog() {
        sessionPrefs.setRegister(true);
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setTextSize(UiUtils.pxToSp(this, 20));
        dialogText.setText(getResources().getString(R.string.profile_register_success));
        registerDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setTitle(getResources().getString(R.string.important))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        registerDialog.dismiss();
                        showFragment("FRAGMENT_LOGIN");
                    }
                }).create();
        registerDialog.show();
    }

    /**
     * Confirms the recovery request and sends the user back to login on accept.
     */
    public void showRecoverSuccessDialog() {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(getResources().getString(R.string.profile_recover_success));
        recoverDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        recoverDialog.dismiss();
                        showFragment("FRAGMENT_LOGIN");
                    }
                }).create();
        recoverDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void showPasswordChangedDialog(String newPassword) {
        dismissAllDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dialog_text, null);
        final TextView dialogText = textEntryView.findViewById(R.id.text1);
        dialogText.setText(getResources().getString(R.string.profile_change_pass_succes) + ": " + newPassword);
        passwordDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkMode))
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        passwordDialog.dismiss();
                        logout();
                    }
                }).create();
        passwordDialog.show();
    }

    /**
     * Stores the canonical tag in currentFragment before swapping, because handleBackNavigation
     * reads it to choose the parent screen. Tags match case-insensitively, an unknown tag changes
     * nothing, and every call creates a new fragment instance.
     */
    public void showFragment(String fragmentTag) {
        if(fragmentTag.equalsIgnoreCase("FRAGMENT_ACCOUNT")) {
            currentFragment = "FRAGMENT_ACCOUNT";
            navigator.showFragment(new AccountFragment(), "FRAGMENT_ACCOUNT");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_LOGIN")) {
            currentFragment = "FRAGMENT_LOGIN";
            navigator.showFragment(new LoginFragment(), "FRAGMENT_LOGIN");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_PHOTO")) {
            currentFragment = "FRAGMENT_PHOTO";
            navigator.showFragment(new PhotoFragment(), "FRAGMENT_PHOTO");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_EDIT")) {
            currentFragment = "FRAGMENT_EDIT";
            navigator.showFragment(new EditFragment(), "FRAGMENT_EDIT");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_NEW")) {
            // The new-profile screen reuses EditFragment under its own tag. handleBackNavigation
            // uses that tag to go back to login instead of account.
            currentFragment = "FRAGMENT_NEW";
            navigator.showFragment(new EditFragment(), "FRAGMENT_NEW");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_SECURITY")) {
            currentFragment = "FRAGMENT_SECURITY";
            navigator.showFragment(new SecurityFragment(), "FRAGMENT_SECURITY");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_REGISTER")) {
            currentFragment = "FRAGMENT_REGISTER";
            navigator.showFragment(new RegisterFragment(), "FRAGMENT_REGISTER");
        }
        else if(fragmentTag.equalsIgnoreCase("FRAGMENT_RECOVER")) {
            currentFragment = "FRAGMENT_RECOVER";
            navigator.showFragment(new RecoverFragment(), "FRAGMENT_RECOVER");
        }
    }

    /**
     * Without a stored session the login screen is shown, and the activity finishes if that fails.
     * With a session, LoginTask checks the saved credentials against the server.
     */
    public void autoLogin(boolean isAuth) {
        if(!isAuth)
            try {
                showFragment("FRAGMENT_LOGIN");
            }
            catch(Exception ignore) {
                finish();
            }
        else {
            loginTask = new LoginTask();
            loginTask.execute(sessionPrefs.getMyNick(), sessionPrefs.getMyPass());
        }
    }

    @Override
    public void register(String nickname, String password, String email, String emailRepeat) {
        dismissAllDialogs();
        Pattern letras = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
        Pattern emails = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
        if(!nickname.trim().isEmpty() && !nickname.trim().equals("") && !nickname.trim().equals(" ")) {
            if(nickname.trim().length() < 4)
                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_short_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
            else {
                // Once the pattern passes, the next check counts characters removed by two
                // replaceAll calls, one stripping _ ! ? and one stripping - ! ?. The pattern
                // allows neither ! nor ?, so the sum is underscores plus dashes: a_b-c gives 1 + 1
                // = 2 and passes, while a_b-c_d gives 2 + 1 = 3 and is rejected.
                if(!letras.matcher(nickname).matches())
                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_invalid_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
                else {
                    // limits how many underscores and dashes the nickname may contain
                    if (nickname.length() - nickname.replaceAll("[_!?]+", "").length() + (nickname.length() - nickname.replaceAll("[-!?]+", "").length()) > 2)
                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_dash_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
                    else {
                        if (!password.trim().isEmpty() && !password.trim().equals("") && !password.trim().equals(" ")) {
                            // Registration needs at least 6 trimmed characters here, while
                            // changePassword accepts 5.
                            if(password.trim().length() < 6)
                                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_short), R.color.colorRed, Snackbar.LENGTH_LONG);
                            else {
                                if(!email.trim().isEmpty() && !email.trim().equals("") && !email.trim().equals(" ")) {
                                    if(!emails.matcher(email).matches())
                                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_invalid), R.color.colorRed, Snackbar.LENGTH_LONG);
                                    else {
                                        if (!email.trim().toLowerCase().contains("gmail"))
                                            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_gmail), R.color.colorRed, Snackbar.LENGTH_LONG);
                                        else {
                                            if(!emailRepeat.trim().isEmpty() && !emailRepeat.trim().equals("") && !emailRepeat.trim().equals(" ")) {
                                                if (!emails.matcher(emailRepeat).matches())
                                                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                                                else {
                                                    if (!email.equals(emailRepeat))
                                                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                                                    else {
                                                        registerTask = new RegisterTask();
                                                        registerTask.execute(nickname, password, email, emailRepeat);
                                                    }
                                                }
                                            }
                                            else
                                                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                                        }
                                    }
                                }
                                else
                                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_email_empty), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        }
                        else
                            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_empty), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                }
            }
        }
        else
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_blank_nickname), R.color.colorRed, Snackbar.LENGTH_LONG);
    }

    @Override
    public void changePassword(String password, String passwordRepeat) {
        Pattern letras = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
        if(!password.trim().isEmpty() && !password.trim().equals("") && !password.trim().equals(" ")) {
            if(password.trim().length() < 5) {
                new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_short), R.color.colorRed, Snackbar.LENGTH_LONG);
            }
            else {
                if(!letras.matcher(password).matches())
                    new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_invalid), R.color.colorRed, Snackbar.LENGTH_LONG);
                else {
                    if(!password.equals(passwordRepeat))
                        new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_nomatch), R.color.colorRed, Snackbar.LENGTH_LONG);
                    else {
                        changePasswordTask = new ChangePasswordTask();
                        changePasswordTask.execute(password, passwordRepeat);
                    }
                }
            }
        }
        else
            new SnackbarHelper(this, mainLayout, getResources().getString(R.string.validation_password_empty), R.color.colorRed, Snackbar.LENGTH_LONG);
    }

    @Override
    @SuppressLint("InflateParams")
    public void showAccountMenu() {
        dismissAllDialogs();
        LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.dialog_menu, null);
        final ListView menuList = textEntryView.findViewById(R.id.list);
        final ArrayList<NamedInteger> actions = new ArrayList<>();
        actions.add(new NamedInteger(getResources().getString(R.string.profile_edit), 2131230948));
        actions.add(new NamedInteger(getResources().getString(R.string.profile_change_pic), 2131230939));
        actions.add(new NamedInteger(getResources().getString(R.string.profile_security), 2131230969));
        actions.add(new NamedInteger(getResources().getString(R.string.profile_close), 2131230965));
        menuList.setAdapter(new MenuAdapter(this, actions));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if(position == 0)
                    showFragment("FRAGMENT_EDIT");
                else
                if(position == 1)
                    openPhotoScreen();
                else
                if(position == 2)
                    openSecurityScreen();
                else
                if(position == 3)
                    logout();
                // menuSheet is read at click time, after the assignment below, so it refers to
                // this sheet; after logout it is already dismissed.
                menuSheet.dismiss();
            }
        });
        // The sheet theme reads the preference again instead of using the darkMode field.
        menuSheet = new BottomSheetDialog(this, UiUtils.getBottomSheetTheme(sessionPrefs.isDarkTheme()));
        menuSheet.setContentView(textEntryView);
        menuSheet.setCancelable(true);
        menuSheet.show();
    }

    /**
     * Reads the theme preference and sets a matching background colour and back arrow tint.
     */
    public void applyTheme() {
        if(sessionPrefs.isDarkTheme()) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
            UiUtils.tintDrawable(this, backButton.getDrawable(), R.color.colorWhite);
        }
        else {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            UiUtils.tintDrawable(this, backButton.getDrawable(), R.color.colorText);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final class UploadPhotoTask extends AsyncTask<GalleryItem, Integer, Integer> {
        /**
         * Looked up when the task is built, on the UI thread inside uploadPhoto. It is null when
         * the photo fragment is not showing, and each use checks for that.
         */
        final PhotoFragment fragment = (PhotoFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_PHOTO");
        /**
         * Starts at -1 so every early return reports a failure.
         */
        int status = -1;

        @Override
        public void onPreExecute() {
            // Closes dialogs and calls showImageLayout on the photo fragment, when present, before
            // the upload starts.
            dismissAllDialogs();
            if(fragment != null)
                fragment.showImageLayout();
        }

        @Override
        protected Integer doInBackground(GalleryItem... items) {
            File file;
            okhttp3.RequestBody fileBody;

            GalleryItem item = items[0];
            // From Android Q the content URI is streamed through an asset file descriptor instead
            // of a file path, with the MIME type taken from the content resolver.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android Q
                final ContentResolver contentResolver = getContentResolver();
                final String mimeType = contentResolver.getType(item.getUri());
                AssetFileDescriptor fileDescriptor = null;
                try {
                    fileDescriptor = contentResolver.openAssetFileDescriptor(item.getUri(), "r");
                }
                catch (final Exception e) {
                    // If the descriptor cannot be opened, the exception text is shown in a toast
                    // and the task returns -1 without sending a request.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CuentaActivity.this, "Error: " + e, 3000).show();
                        }
                    });
                    return status;
                }
                final AssetFileDescriptor finalFileDescriptor = fileDescriptor;
                // A custom request body reads the descriptor only when OkHttp writes the body. Its
                // length is the descriptor's declared length, and try-with-resources closes each
                // input stream it opens.
                fileBody = new okhttp3.RequestBody() {
                    @Override
                    public long contentLength() {
                        return finalFileDescriptor.getDeclaredLength();
                    }
                    @Override
                    public okhttp3.MediaType contentType() {
                        return okhttp3.MediaType.parse(mimeType);
                    }
                    @Override
                    public void writeTo(okio.BufferedSink sink) throws IOException {
                        try (InputStream in = finalFileDescriptor.createInputStream()) {
                            sink.writeAll(Okio.buffer(Okio.source(in)));
                        }
                    }
                };
            }
            else {
                // Before Q a file path is resolved and sent with a fixed image/jpg type, whatever
                // the picked file's format.
                final String path = FilePathResolver.getPath(CuentaActivity.this, item.getUri());
                file = new File(path);
                fileBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpg"), file);
            }

            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            okhttp3.Request.Builder rBuild = new okhttp3.Request.Builder();
            rBuild.url("https://www.userhub.example/app/upload.php");
            okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder();
            // The part name and file name are fixed values. The server's STATUS 2 and 3 replies
            // are shown as the size and extension messages in onPostExecute.
            multipartBuilder.addFormDataPart("fileToUpload", "image.jpg", fileBody);
            multipartBuilder.addFormDataPart("nombre", sessionPrefs.getMyNick());
            multipartBuilder.addFormDataPart("clave", sessionPrefs.getMyPass());
            multipartBuilder.setType(okhttp3.MultipartBody.FORM);
            okhttp3.MultipartBody multipartBody = multipartBuilder.build();
            // ProgressRequestBody wraps the multipart body and reports progress against
            // item.getSize(). Each update is posted to the UI thread: the bar gets the truncated
            // value and the label the rounded one, so 42.6 gives 42 and 43%.
            rBuild.post(new ProgressRequestBody(multipartBody, item.getSize(), new ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(final float progress) {
                    if(fragment != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fragment.updateProgress((int) progress, Math.round(progress) + "%");
                            }
                        });
                    }
                }
            }));
            okhttp3.Call call = client.newCall(rBuild.build());
            okhttp3.Response response;
            try {
                // execute blocks the background thread until the response arrives, and an
                // IOException gives -1.
                response = call.execute();
            }
            catch(IOException e) {
                status = -1;
                return status;
            }
            if(response.body() != null) {
                try {
                    String content = response.body().string();
                    // A body that is not a JSON object or has no STATUS throws here and is caught,
                    // giving -1.
                    status = new com.google.gson.JsonParser().parse(content).getAsJsonObject().get("STATUS").getAsInt();
                }
                catch(Exception e) {
                    status = -1;
                }
            }
            else
                status = -1;
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 1 reloads the account so the new photo appears, 2 and 3 show the size and extension
            // messages, 4 shows a literal text, and anything else, including -1, shows the generic
            // error.
            if(result == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadAccountTask = new LoadAccountTask();
                        loadAccountTask.execute(sessionPrefs.getMyNick(), sessionPrefs.getMyPass());
                    }
                });
            }
            else if(result == 2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.gallery_error_size), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
            else if(result == 3) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.gallery_error_extension), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
            else if(result == 4) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, "ERROR 4", R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Void, String> {
        String nickname;
        String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes any open dialog before the request is sent.
            dismissAllDialogs();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPoster post = new HttpPoster();
            nickname = params[0];
            password = params[1];
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", nickname);
            postData.put("clave", password);
            String content = post.post("https://www.userhub.example/app/cuenta.php", postData);
            if(content == null)
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result == null)
                return;
            try {
                JSONObject jMain = new JSONObject(result);
                int status = jMain.getInt("STATUS");
                // STATUS 1 and 3 both carry a full profile. All eleven keys must be present, or
                // getString throws and the connection error is shown instead.
                if(status == 1 || status == 3) {
                    final String mNick = jMain.getString("NICK");
                    final String mCountry = jMain.getString("PAIS");
                    final String mCity = jMain.getString("CIUDAD");
                    final String mSex = jMain.getString("SEXO");
                    final String mAge = jMain.getString("EDAD");
                    final String mImage = jMain.getString("FOTO");
                    final String mState = jMain.getString("ESTADO");
                    final String mPhrase = jMain.getString("FRASE");
                    final String mEmoticon = jMain.getString("EMOTICON");
                    final String mCondition = jMain.getString("CONDICION");
                    final String mSigned = jMain.getString("ALTA");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // accountData is replaced before onLoginSuccess so the account
                            // fragment it shows can read the new profile through getProfile.
                            accountData = new UserProfile(mNick, mCountry, mCity, mSex, mAge, mImage, mState, mPhrase, mEmoticon, mCondition, mSigned);
                            onLoginSuccess(accountData, nickname, password);
                        }
                    });
                }
                else
                if(status == 2)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response2), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                else
                if(status == 4)
                    runOnUiThread(new Runnable() {
                        // STATUS 4 ends the session through the logout dialog, which cannot be
                        // cancelled.
                        public void run() {
                            showLogoutDialog(getResources().getString(R.string.apache_account_response4));
                        }
                    });
                else
                if(status == 5)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // profileIncomplete is set before the welcome dialog, so back
                            // navigation stays blocked even if that dialog is dismissed without a
                            // choice.
                            profileIncomplete = true;
                            showWelcomeDialog(nickname, password);
                        }
                    });
                else
                if(status == 6)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response6), R.color.colorRed, Snackbar.LENGTH_LONG);
                            // STATUS 6 closes the activity, with the logout extra, only when a
                            // session was stored; on a fresh login attempt it just shows the
                            // message.
                            if(sessionPrefs.isAuth()) {
                                Intent intent = new Intent();
                                intent.putExtra("chat_profile_logout", true);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                else
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Any other status, including 0, shows the generic account message.
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response0), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
            }
            catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadAccountTask extends AsyncTask<String, Void, String> {
        String nickname;
        String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissAllDialogs();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPoster post = new HttpPoster();
            nickname = params[0];
            password = params[1];
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", nickname);
            postData.put("clave", password);
            String content = post.post("https://www.userhub.example/app/cuenta.php", postData);
            if(content == null)
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dialogs opened while the request was running are closed again once the reply is in.
            dismissAllDialogs();
            if(result == null)
                return;
            try {
                JSONObject jMain = new JSONObject(result);
                int status = jMain.getInt("STATUS");
                if(status == 1 || status == 3) {
                    final String mNick = jMain.getString("NICK");
                    final String mCountry = jMain.getString("PAIS");
                    final String mCity = jMain.getString("CIUDAD");
                    final String mSex = jMain.getString("SEXO");
                    final String mAge = jMain.getString("EDAD");
                    final String mImage = jMain.getString("FOTO");
                    final String mState = jMain.getString("ESTADO");
                    final String mPhrase = jMain.getString("FRASE");
                    final String mEmoticon = jMain.getString("EMOTICON");
                    final String mCondition = jMain.getString("CONDICION");
                    final String mSigned = jMain.getString("ALTA");
                    // STATUS 3 gets an extra green notice on top of the normal profile handling.
                    if(status == 3)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response3), R.color.colorGreen, Snackbar.LENGTH_LONG);
                            }
                        });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sessionPrefs.setMyNick(nickname);
                            sessionPrefs.setMyPass(password);
                            accountData = new UserProfile(mNick, mCountry, mCity, mSex, mAge, mImage, mState, mPhrase, mEmoticon, mCondition, mSigned);
                            // Errors while swapping to the account fragment are ignored, which
                            // leaves the current screen in place.
                            try {
                                showFragment("FRAGMENT_ACCOUNT");
                            }
                            catch(Exception ignore) {}
                        }
                    });
                }
                else
                if(status == 2)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response2), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                else
                if(status == 4)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showLogoutDialog(getResources().getString(R.string.apache_account_response4));
                        }
                    });
                else
                if(status == 5)
                    runOnUiThread(new Runnable() {
                        // Unlike LoginTask, this branch does not set profileIncomplete; the flag
                        // becomes true only if the user accepts the welcome dialog.
                        public void run() {
                            sessionPrefs.setMyNick(nickname);
                            sessionPrefs.setMyPass(password);
                            showWelcomeDialog(nickname, password);
                        }
                    });
                else
                if(status == 6)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response6), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                else
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_account_response0), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
            }
            catch (JSONException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RegisterTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissAllDialogs();
        }

        @Override
        protected Void doInBackground(final String... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", params[0]);
            postData.put("clave", params[1]);
            postData.put("correo", params[2]);
            postData.put("correo2", params[3]);
            postData.put("idioma", "es");

            String content = post.post("https://www.userhub.example/app/reg_data.php", postData);
            if(content != null) {
                try {
                    JSONObject jMain = new JSONObject(content);
                    int status = jMain.getInt("STATUS");
                    // Every branch closes open dialogs before showing its own result.
                    if (status == 1)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                showRegisterSuccessDialog();
                            }
                        });
                    else
                    if (status == 0)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response0), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 2)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response2), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 3)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response3), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 4)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response4), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 5)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response5), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 6)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response6), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 7)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response7), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                    if (status == 8)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissAllDialogs();
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.apache_register_response8), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Unknown status codes act like a back press from the register
                                // screen, which returns to login.
                                handleBackNavigation();
                            }
                        });
                }
                catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                }
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RecoverPasswordTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", params[0]);
            postData.put("email", params[1]);
            postData.put("idioma", "es");
            String content = post.post("https://www.userhub.example/mobile/lost_pass.php", postData);
            int status = -1;
            if(content != null) {
                try {
                    JSONObject jMain = new JSONObject(content);
                    status = jMain.getInt("STATUS");
                }
                catch (JSONException e) {
                    status = -1;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(result == 0)
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_invalid_data), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            else if(result == 1)
                runOnUiThread(new Runnable() {
                    public void run() {
                        showRecoverSuccessDialog();
                    }
                });
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ChangePasswordTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... passwords) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", sessionPrefs.getMyNick());
            postData.put("clave", sessionPrefs.getMyPass());
            postData.put("pass1", passwords[0]);
            postData.put("pass2", passwords[1]);

            String content = post.post("https://www.userhub.example/app/change_pass.php", postData);
            if(content != null) {
                try {
                    JSONObject jMain = new JSONObject(content);
                    int status = jMain.getInt("STATUS");
                    if (status == 1)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The first value is shown because changePassword already required
                                // both to be equal.
                                showPasswordChangedDialog(passwords[0]);
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                }
                catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                }
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ChangeStatusTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... params) {
            HttpPoster post = new HttpPoster();
            if(params[0].equalsIgnoreCase("usuario") || params[0].equalsIgnoreCase("off")) {
                final HashMap<String, String> postData = new HashMap<>();
                postData.put("nombre", sessionPrefs.getMyNick());
                postData.put("clave", sessionPrefs.getMyPass());
                postData.put("status", params[0].toLowerCase());
                String response = post.post("https://www.userhub.example/app/change_status.php", postData);
                if(response != null) {
                    try {
                        JSONObject jMain = new JSONObject(response);
                        int change = jMain.getInt("STATUS");
                        if(change == 1)
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loadAccountTask = new LoadAccountTask();
                                    loadAccountTask.execute(sessionPrefs.getMyNick(), sessionPrefs.getMyPass());
                                }
                            });
                        else
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                                }
                            });
                    }
                    catch (JSONException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                    }
                }
                else
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteProfileTask extends AsyncTask<String, Void, Integer> {
        int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes the confirmation dialog, which stays on screen when the typed code matched.
            dismissAllDialogs();
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", sessionPrefs.getMyNick());
            postData.put("clave", sessionPrefs.getMyPass());
            String response = post.post("https://www.userhub.example/app/delete_profile.php", postData);
            if(response != null) {
                try {
                    JSONObject jMain = new JSONObject(response);
                    status = jMain.getInt("STATUS");
                }
                catch (JSONException e) {
                    status = 0;
                }
            }
            else
                status = 0;
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.profile_delete_success), R.color.colorGreen, Snackbar.LENGTH_LONG);
                        // Logging out clears the stored credentials, which no longer name an
                        // account, and finishes with the logout extra.
                        logout();
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeletePicTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... params) {
            HttpPoster post = new HttpPoster();
            final HashMap<String, String> postData = new HashMap<>();
            postData.put("nombre", sessionPrefs.getMyNick());
            postData.put("clave", sessionPrefs.getMyPass());

            String response = post.post("https://www.userhub.example/app/delete_pic.php", postData);
            if(response != null) {
                try {
                    JSONObject jMain = new JSONObject(response);
                    int del = jMain.getInt("STATUS");
                    if(del == 1)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadAccountTask = new LoadAccountTask();
                                loadAccountTask.execute(sessionPrefs.getMyNick(), sessionPrefs.getMyPass());
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
                            }
                        });
                }
                catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                        }
                    });
                }
            }
            else
                runOnUiThread(new Runnable() {
                    public void run() {
                        new SnackbarHelper(CuentaActivity.this, mainLayout, getResources().getString(R.string.alert_error_connection), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
