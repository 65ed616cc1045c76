/*
 * Shows the signed-in user's own profile screen. onCreate gathers the settings, a string
 * translator and the host activity as ChatCallbacks, and takes the profile from that host.
 * onViewCreated binds the views and, when a profile exists, fills them through showProfile, which
 * builds labelled HTML fragments, turns them into styled text with toSpanned and applies dark or
 * light theme colors. A tap on the floating button or on the photo asks the host to open the
 * account menu, and any exception while filling the views shows an error toast and closes the
 * activity.
 */
package chat.espana.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.core.ChatCallbacks;
import chat.espana.core.StringTranslator;
import chat.espana.model.UserProfile;
import chat.espana.prefs.AppSettings;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.UiUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class AccountFragment extends Fragment {
	
	private Activity activity;
	private AppSettings session;
	private StringTranslator formatter;
	private ChatCallbacks host;
	private LinearLayout rootLayout;
	
	private FloatingActionButton fab;
	private ImageView photo;
	private ImageView emoticon;
	private TextView comments;
	private TextView gender;
	private TextView location;
	private TextView dating;
	private TextView time;
	private TextView nick;
	private UserProfile profile;

	/**
	 * One listener is shared by the button and the photo, and it relies on host having been set in
	 * onCreate before any click.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			host.showAccountMenu();
		}
	};

	@SuppressLint("SetTextI18n")
	private void showProfile(UserProfile profile) {
		// load and show photo
		if (profile.getPhotoUrl().isEmpty() || profile.getPhotoUrl().equals("0")) {
			Picasso.with(activity)
					.load(R.drawable.photo_default)
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.placeholder(R.drawable.photo_default)
					.error(R.drawable.photo_default)
					.into(photo);
		} else {
			Picasso.with(activity)
					.load(profile.getPhotoUrl())
					.memoryPolicy(MemoryPolicy.NO_CACHE)
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.placeholder(R.drawable.photo_default)
					.error(R.drawable.photo_default)
					.into(photo);
		}

		// show user emoticon
		String emo = "i_" + profile.getEmoticon().toLowerCase().trim();
		int idEmoticon = getResources().getIdentifier(emo, "drawable", activity.getPackageName());
		emoticon.setImageResource(idEmoticon);

		// show fields content
		nick.setText(session.getMyNick().toUpperCase());
		// Each label is wrapped in bold tags so toSpanned renders it bold, giving text such as
		// "<b>Age</b> 25, <b>Gender</b> " followed by the translated gender.
		gender.setText(toSpanned(
				"<b>" + getResources().getString(R.string.profile_age) + "</b> " + profile.getAge()
		 		+ ", <b>" + getResources().getString(R.string.profile_gender) + "</b> " + formatter.translateGender(profile.getSex())
		));
		location.setText(toSpanned(
				"<b>" + getResources().getString(R.string.profile_location) + "</b> " + formatter.translateCountry(profile.getCountry())
						+ " " + profile.getCity()
		));
		dating.setText(toSpanned(
				"<b>" + getResources().getString(R.string.profile_status) + "</b> " + formatter.translateRelationship(profile.getState())
		));
		// Empty comments hide the view entirely rather than leaving an empty box.
		if (profile.getComments().isEmpty()) {
			comments.setVisibility(View.GONE);
		} else {
			comments.setText(toSpanned(profile.getComments()));
		}
		time.setText(" " + formatter.translateAge(profile.getRegistrationDate().trim()));
		
		// if the profile is disabled, show a notice
		if (profile.getStatus().toLowerCase().equals("off".toLowerCase())) {
			new SnackbarHelper(
					activity,
					rootLayout,
					getResources().getString(R.string.profile_you_disabled),
					R.color.colorRed,
					Snackbar.LENGTH_LONG
			);
		}

		// Each field gets a leading icon, and the dark-theme flag is passed along with it.
		UiUtils.setDrawableLeft(activity, R.drawable.p_sexo, gender, session.isDarkTheme());
		UiUtils.setDrawableLeft(activity, R.drawable.p_ubicacion, location, session.isDarkTheme());
		UiUtils.setDrawableLeft(activity, R.drawable.p_estado, dating, session.isDarkTheme());
		UiUtils.setDrawableLeft(activity, R.drawable.p_alta, time, session.isDarkTheme());

		// Both branches use the same close icon. Dark theme also darkens the comments background
		// and tints the icon with the dark background color; light theme uses the main color with
		// a white tint.
		if (session.isDarkTheme()) {
			comments.setBackgroundColor(activity.getResources().getColor(R.color.colorBackgroundDark));
			fab.setBackgroundColor(getResources().getColor(R.color.colorMainDark));
			fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_close_white));
			UiUtils.tintDrawable(activity, fab.getDrawable(), R.color.colorBackgroundDark);
		} else {
			fab.setBackgroundColor(getResources().getColor(R.color.colorMain));
			fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_close_white));
			UiUtils.tintDrawable(activity, fab.getDrawable(), R.color.colorWhite);
		}
	}

	@SuppressWarnings("deprecation")
	private Spanned toSpanned(final String source) {
		if (source == null) {
			return(new SpannableString(""));
		} else if (source.isEmpty()) {
			return(new SpannableString(""));
		}

		// Android N and later take the mode flag; older versions use the single-argument call,
		// which is why the deprecation warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
		}

		return(Html.fromHtml(source));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rootLayout = view.findViewById(R.id.profile_root);
		fab = view.findViewById(R.id.fab_menu);
		photo = view.findViewById(R.id.profile_photo);
		emoticon = view.findViewById(R.id.profile_emoticon);
		comments = view.findViewById(R.id.profile_comments);
		gender = view.findViewById(R.id.profile_gender);
		location = view.findViewById(R.id.profile_ubication);
		dating = view.findViewById(R.id.profile_dating);
		time = view.findViewById(R.id.profile_time);
		nick = view.findViewById(R.id.profile_nick);
		fab.setOnClickListener(clickListener);
		photo.setOnClickListener(clickListener);
		// When the host gave no profile, the views keep their layout defaults. Any exception while
		// filling them shows a toast and finishes the activity.
		if (this.profile != null) {
			try {
				showProfile(this.profile);
			} catch (Exception e) {
				Toast.makeText(activity, getResources().getString(R.string.alert_error_ocurred),Toast.LENGTH_LONG).show();
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}

		// The root background is set whether or not a profile was shown.
		if (session.isDarkTheme()) {
			rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundDark));
		} else {
			rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		if (activity == null) {
			onDestroy();
		}
		this.session = new AppSettings(activity);
		this.formatter = new StringTranslator(activity);
		try {
			// If the activity does not implement ChatCallbacks, the cast throws and the activity
			// is finished.
			this.host = (ChatCallbacks)activity;
		} catch (Exception e) {
			activity.finish();
		}
		// The profile is read once here, so showProfile shows a snapshot taken when the fragment
		// was created.
		this.profile = this.host.getProfile();
		this.host.setScreenTitle(activity.getResources().getString(R.string.menu_account));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 		Bundle savedInstanceState) {
		// The inflated view is not attached here, because the fragment manager adds it to the
		// container itself.
		return inflater.inflate(R.layout.fragment_account, container, false);
	}
}
