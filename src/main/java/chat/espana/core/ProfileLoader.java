/*
 * Fetches one chat user's profile on a background thread, then shows it either as a dialog or as a
 * red error snackbar. doInBackground strips the nick, requests the profile over HTTP GET, and
 * parses the JSON reply into a ProfileInfo. The reply's STATUS is kept in the age field, and the
 * profile values go into setters whose names don't match their contents. onPostExecute runs on the
 * UI thread and maps that status either to showProfile or to a status-specific message. The nick
 * field is written in the background and read later by the popup menu actions. The host activity
 * doubles as the ChatView that receives those actions.
 */
package chat.espana.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import chat.espana.R;
import chat.espana.http.HttpGetter;
import chat.espana.model.ProfileInfo;
import chat.espana.prefs.AppSettings;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.AppUtils;
import chat.espana.util.UiUtils;
import chat.espana.views.ObservableScrollView;
import chat.espana.views.ScrollViewListener;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameter and progress type is ChatsiUser and the result type is ProfileInfo; only the first
 * parameter is read.
 */
public class ProfileLoader extends AsyncTask<ChatsiUser, ChatsiUser, ProfileInfo> {

    private AlertDialog dialog;
    private final AppSettings preferences;
    private final StringTranslator formatter;
    private final Activity activity;
    private final ChatsiUser user;
    private final View anchorView;
    private ChatView listener;
    /**
     * Set in doInBackground to the stripped nick, so it is only valid once the task has run; the
     * popup menu passes this value rather than the raw user nick.
     */
    private String nick;




    public ProfileLoader(Activity activity, ChatsiUser user, View anchorView) {

        this.activity = activity;
        this.user = user;
        this.preferences = new AppSettings(activity);
        this.formatter = new StringTranslator(activity);
        this.anchorView = anchorView;

        try {
            // When the activity does not implement ChatView the cast throws, the exception is
            // swallowed and listener stays null.
            this.listener = (ChatView) activity;
        }
        catch (Exception ignored){
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    private void showProfile(ProfileInfo profile){

        // Closes a dialog this loader already has open, so two profile dialogs are never stacked
        // from the same instance.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Each value is read back through the same mismatched setter that doInBackground used, for
        // example country through getName and sign-up through getPhotoUrl. The two methods must
        // change together.
        String pais = profile.getName();
        String ciudad = profile.getCity();
        String sexo = profile.getPhone();
        String edad = profile.getCompany();
        String foto = profile.getWebsite();
        String estado = profile.getBio();
        String frase = profile.getLocation();
        String emoticon = profile.getFax();
        String alta = profile.getPhotoUrl();

        // The age is shown only when it is neither empty nor "Anonimo"/"Anónimo" in any letter
        // case. For example "25" becomes ", 25 " plus the years string, while "ANONIMO" becomes an
        // empty suffix.
        if (!edad.toLowerCase().equalsIgnoreCase("Anonimo".toLowerCase()) &&  !edad.toLowerCase().equalsIgnoreCase("An\u00f3nimo") && !edad.isEmpty()) {
            edad = ", " + edad + " " + activity.getResources().getString(R.string.profile_years);
        }
        else {
            edad = "";
        }

        // Create the layout inflater and view.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The root is null because the view goes into a dialog built further down.
        View layout = inflater.inflate(R.layout.dialog_profile, null);

        // Find the views.
        final FrameLayout profileRoot = layout.findViewById(R.id.profile_root);
        final RelativeLayout progress = layout.findViewById(R.id.progress);
        final LinearLayout background = layout.findViewById(R.id.profile_background);
        final ObservableScrollView scroll = layout.findViewById(R.id.profile_content);
        final ImageView photo = layout.findViewById(R.id.profile_photo);
        ImageView emoticonIm = layout.findViewById(R.id.profile_emoticon);
        TextView fraseTv = layout.findViewById(R.id.profile_comments);
        TextView edadTv = layout.findViewById(R.id.profile_gender);
        TextView ubicacionTv = layout.findViewById(R.id.profile_ubication);
        TextView estadoTv = layout.findViewById(R.id.profile_dating);
        TextView altaTv = layout.findViewById(R.id.profile_time);
        TextView nick = layout.findViewById(R.id.profile_nick);

        final ImageButton backBt = layout.findViewById(R.id.toolbar_back);
        final ImageButton menuBt = layout.findViewById(R.id.toolbar_menu);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog is assigned before show() further down, so it is set by the time any
                // click can arrive.
                dialog.dismiss();
            }
        });
        menuBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(activity, menuBt);
                popup.getMenu().add(0, 0, 0, activity.getResources().getString(R.string.user_query));
                popup.getMenu().add(0, 1, 0, activity.getResources().getString(R.string.user_favorite));
                popup.getMenu().add(0, 2, 0, activity.getResources().getString(R.string.user_close));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // The item ids are the ones given to add() above: 0 opens a private chat,
                        // 1 adds a favorite and 2 only closes.
                        int pos = item.getItemId();
                        if (pos == 0) {
                            // Passes the stripped nick together with the hostmask and level of the
                            // user this loader was built with. Fragments are then closed before
                            // the dialog is dismissed.
                            listener.openPrivateChat(ProfileLoader.this.nick, user.getHostmask(),user.getLevel());
                            listener.closeFragments();
                            dialog.dismiss();
                        }
                        else if (pos == 1) {
                            listener.addFavorite(ProfileLoader.this.nick);
                            dialog.dismiss();
                        }
                        else if (pos == 2) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        nick.setText(user.getNick());
        // The loading overlay takes the anchor view's height at this moment, which is 0 if the
        // anchor has not been laid out.
        progress.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, anchorView.getHeight()));

        UiUtils.setDrawableLeft(activity, R.drawable.p_sexo, edadTv, preferences.isDarkTheme());
        UiUtils.setDrawableLeft(activity, R.drawable.p_ubicacion, ubicacionTv, preferences.isDarkTheme());
        UiUtils.setDrawableLeft(activity, R.drawable.p_estado, estadoTv, preferences.isDarkTheme());
        UiUtils.setDrawableLeft(activity, R.drawable.p_alta, altaTv, preferences.isDarkTheme());

        if (preferences.isDarkTheme()) {
            background.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark2));
            nick.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            UiUtils.tintDrawable(activity, backBt.getDrawable(), R.color.colorWhite);
            UiUtils.tintDrawable(activity, menuBt.getDrawable(), R.color.colorWhite);
        }
        else {
            background.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
            nick.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
            UiUtils.tintDrawable(activity, backBt.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(activity, menuBt.getDrawable(), R.color.colorText);
        }
        // A phrase of five characters or fewer is hidden; a longer one is rendered as HTML.
        if (!frase.isEmpty() && frase.length() > 5 ){
            fraseTv.setVisibility(View.VISIBLE);
            fraseTv.setText(AppUtils.fromHtmlCompat(frase));
        }
        else {
            fraseTv.setVisibility(View.GONE);
        }
        // Concatenates the translated gender with the age suffix built above, for example the
        // gender text followed by ", 25 " and the years string.
        edadTv.setText(" " + AppUtils.fromHtmlCompat(formatter.translateGender(sexo) + edad));
        // The translated country is wrapped in bold tags and the city is appended directly after
        // it with no separator.
        ubicacionTv.setText(" " + AppUtils.fromHtmlCompat("<b>" + formatter.translateCountry(pais) + "</b>" + ciudad));
        estadoTv.setText(" " +formatter.translateRelationship(estado));
        altaTv.setText(" " +formatter.translateAge(alta.trim()));

        ScrollViewListener view = new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // Parallax: the photo moves down 0.7 px per scrolled pixel, so after scrolling 100
                // px it has shifted 70 px and appears to move only 30.
                photo.setTranslationY(y * 0.7f);
            }
        };
        scroll.setScrollViewListener(view);

        // Looks up a drawable named "i_" plus the lowercased emoticon; getIdentifier returns 0
        // when no drawable has that name.
        int res = activity.getResources().getIdentifier("i_" + emoticon.toLowerCase(), "drawable", activity.getPackageName());

        emoticonIm.setImageResource(res);

        // showProfile is reached from onPostExecute, which is already on the UI thread, so this
        // runnable runs immediately, before the dialog is created.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Both caches are bypassed, so the photo is fetched fresh on every open. Success
                // and error both reveal the content and hide the progress overlay, so a failed
                // photo still shows the profile.
                Picasso.with(activity).load(foto).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.photo_default).noFade().into(photo, new Callback() {
                    @Override
                    public void onSuccess() {
                        scroll.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                        scroll.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    }
                });
                profileRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the sizing runs only on the first
                        // layout pass.
                        profileRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Makes the photo square by giving it a height equal to the root's
                        // measured width.
                        photo.getLayoutParams().height = profileRoot.getMeasuredWidth();
                    }
                });

                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        });

        // Show the dialog.
        dialog = new AlertDialog.Builder(activity, UiUtils.getSemiDialogTheme(preferences.isDarkTheme()))
                .setCancelable(true)
                .setView(layout)
                .create();
        dialog.show();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ProfileInfo doInBackground(ChatsiUser... params) {

        // Stored in the field so the menu actions can use the same stripped nick later.
        nick = AppUtils.stripPrefix(params[0].getNick());
        HttpGetter getter = new HttpGetter();
        // The nick is lowercased and URI-encoded before it goes into the query string.
        String urlString = "https://profiles.example/app/perfil.php?nick=" + Uri.encode(nick.toLowerCase());
        String response = getter.get(urlString);
        ProfileInfo info = new ProfileInfo();

        // A null response means the request failed, and the ProfileInfo is returned without any
        // field set here.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);

                // getInt throws JSONException when STATUS is missing, which leads to status 0
                // below.
                int status = json.getInt("STATUS");

                // Any status other than 1 carries no profile fields; only the code is stored for
                // onPostExecute to map.
                if (status != 1) {
                    info.setAge(status);
                }
                else {
                    String pais = json.getString("PAIS");
                    String ciudad = json.getString("CIUDAD");
                    String sexo = json.getString("SEXO");
                    String edad = json.getString("EDAD");
                    String foto = json.getString("FOTO");
                    String estado = json.getString("ESTADO");
                    String frase = json.getString("FRASE");
                    String emoticon = json.getString("EMOTICON");
                    String alta = json.getString("ALTA");

                    info.setEmail(nick);
                    info.setName(pais);
                    info.setCity(ciudad);
                    info.setPhone(sexo);
                    info.setCompany(edad);
                    info.setWebsite(foto);
                    info.setBio(estado);
                    info.setLocation(frase);
                    info.setFax(emoticon);
                    info.setPhotoUrl(alta);
                    info.setAge(status);
                }
            }
            catch (JSONException e) {
                // Unparseable JSON or a missing field is reported as status 0, the generic error.
                info.setAge(0);
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(final ProfileInfo result) {

        if (result != null){
            if (result.getAge() == 0){
                showError(activity.getResources().getString(R.string.apache_profile_response0));
            }
            else if (result.getAge() == 1){
                try {
                    // Any exception while building the dialog falls back to the generic error
                    // message.
                    showProfile(result);
                }
                catch (Exception ignored){
                    showError(activity.getResources().getString(R.string.apache_profile_response0));
                }
            }
            else if (result.getAge() == 2){
                showError(activity.getResources().getString(R.string.apache_profile_response2));
            }
            else if (result.getAge() == 3){
                showError(activity.getResources().getString(R.string.apache_profile_response3));
            }
            else if (result.getAge() == 4){
                showError(activity.getResources().getString(R.string.apache_profile_response4));
            }
            else if (result.getAge() == 5){
                showError(activity.getResources().getString(R.string.apache_profile_response5));
            }
            else {
                // Statuses outside 0 to 5 also get the generic message.
                showError(activity.getResources().getString(R.string.apache_profile_response0));
            }
        }
    }

    private void showError(String error) {
        // The message goes to SnackbarHelper in red with long duration, against the ChatView's
        // root view.
        new SnackbarHelper(activity, listener.getRootView(), error, R.color.colorRed, Snackbar.LENGTH_LONG);
    }
}
