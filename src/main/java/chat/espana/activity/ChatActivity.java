/*
 * Runs the main chat screen: a ViewPager holds one page per open conversation, kept in step with
 * the rooms held by the shared Chatsi instance, with an input bar, a side drawer and many dialogs
 * and bottom sheets around it. onCreate finds the views, wires listeners and broadcast receivers,
 * then starts and binds the chat service. Once onServiceConnected stores the binder, sending,
 * joining, blocking and nick changes go through service.getService().getListener(). Receivers,
 * adapters and fragments call back through the implemented interface methods, such as addChatPage,
 * refreshChat and closeRoom, which update both chatsi and pagerAdapter. Each dialog built here is
 * kept in a field so dismissDialogs can close it before another opens. Leaving goes through
 * disconnect or disconnectQuietly, which set disconnecting and tear down receivers and the service
 * themselves, so onDestroy skips that work.
 */
package chat.espana.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.adapter.BlockedUsersAdapter;
import chat.espana.adapter.ChatMessageAdapter;
import chat.espana.adapter.ChatPagerAdapter;
import chat.espana.adapter.FavoritesAdapter;
import chat.espana.adapter.FragmentNavigator;
import chat.espana.adapter.MenuAdapter;
import chat.espana.adapter.SearchAdapter;
import chat.espana.adapter.UserAdapter;
import chat.espana.core.AdReceiver;
import chat.espana.core.AutoScrollable;
import chat.espana.core.ChatEventListener;
import chat.espana.core.ChatView;
import chat.espana.core.ChatsiService;
import chat.espana.core.ChatsiUser;
import chat.espana.core.ConversationReceiver;
import chat.espana.core.ProfileLoader;
import chat.espana.core.ServerReceiver;
import chat.espana.core.ServiceBinder;
import chat.espana.core.StatusListener;
import chat.espana.emoji.EmojiEditText;
import chat.espana.emoji.EmojiKeyboard;
import chat.espana.emoji.EmojiUtils;
import chat.espana.fragment.HelpFragment;
import chat.espana.fragment.RoomListFragment;
import chat.espana.fragment.SettingsFragment;
import chat.espana.fragment.TabsFragment;
import chat.espana.fragment.UserListFragment;
import chat.espana.http.HttpPoster;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.model.UserMenuItem;
import chat.espana.model.NamedInteger;
import chat.espana.model.ProfanityFilter;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.ChannelList;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;
import chat.espana.prefs.ReportedList;
import chat.espana.showcaseview.ShowcaseConfig;
import chat.espana.showcaseview.ShowcaseQueue;
import chat.espana.text.CropCircleTransformation;
import chat.espana.text.SnackbarHelper;
import chat.espana.text.SwipeActionHelper;
import chat.espana.util.AppUtils;
import chat.espana.util.LinkActions;
import chat.espana.util.UiUtils;
import chat.espana.views.FAB;
import chat.espana.views.RoundedLetterView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implementing ServiceConnection lets startChatService bind with this activity as the connection,
 * so onServiceConnected and onServiceDisconnected arrive here; the other interfaces are the
 * callbacks other parts of the app use to reach the screen.
 */
public class ChatActivity extends FragmentActivity implements ServiceConnection,
        StatusListener, ChatView, AutoScrollable, ChatEventListener {
    /**
     * Created first in onCreate and read throughout for the theme, the first-run tutorial flag,
     * the hidden and query options, the own nick and the profile photo.
     */
    private AppSettings preferences;
    /**
     * Assigned from Chatsi.getInstance() in onCreate; holds the rooms, the current chat name, chat
     * states, mentions and the connection state that the pages mirror.
     */
    public static Chatsi chatsi;
    /**
     * Start of the current 10 second flood window in milliseconds; 0 means no window is open and
     * checkFlood opens one on the next sent message.
     */
    long floodStart = 0L;
    /**
     * Messages counted inside the current flood window; checkFlood blocks the target once this
     * exceeds 3 while the window is open.
     */
    int floodCount = 0;
    private EmojiKeyboard emojiController;
    private SearchAdapter searchAdapter;
    /**
     * Titles that sendMessage refuses to send to; checkFlood adds a title and removes it again 30
     * seconds later.
     */
    private final ArrayList<String> floodBlockedTargets = new ArrayList<>();
    /**
     * Used by the search button to complete a partly typed nick in the input field.
     */
    private LinkActions inputHelper;
    /**
     * Shows overlay fragments over mainLayout; a non-zero fragment count is what closeFragments
     * and onBackPressed test before clearing them.
     */
    private FragmentNavigator fragments;
    private ImageView profilePhoto;

    /**
     * One page per open conversation, looked up both by index (the pager position) and by title;
     * created in onCreate, so addChatPage guards against it being null.
     */
    private ChatPagerAdapter pagerAdapter;

    /**
     * Null until onServiceConnected delivers the binder; many handlers call service.getService()
     * without a null test, so they expect the binding to be in place.
     */
    private ServiceBinder service;
    private FAB sendButton;
    private RoundedLetterView alertsView;
    private TextView profileNick;
    private ImageButton searchButton;
    private RelativeLayout badgeContent;
    private ImageButton emoticonButton;
    private ImageButton menuButton;
    private ImageButton usersButton;
    private ImageButton moreButton;
    private ImageButton closeButton;
    private EmojiEditText inputEditText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RoundedLetterView badgeView;
    private DrawerLayout drawerLayout;
    private RelativeLayout mainLayout;
    private NavigationView navigationView;
    private RelativeLayout footerLayout;
    /**
     * Set by disconnect and disconnectQuietly before they unregister receivers and unbind;
     * onDestroy reads it to avoid doing that teardown a second time, and onServiceDisconnected
     * only clears service when it is set.
     */
    private boolean disconnecting = false;
    private AlertDialog disconnectDialog;
    private BottomSheetDialog menuSheet;
    private BottomSheetDialog roomMenuSheet;
    private BottomSheetDialog userMenuSheet;
    private boolean darkTheme;
    private AlertDialog kickDialog;
    private AlertDialog banDialog;
    private AlertDialog disconnectedDialog;
    private AlertDialog favoritesDialog;
    private AlertDialog searchDialog;
    private AlertDialog commandDialog;
    private AlertDialog nickDialog;
    private BottomSheetDialog userSheet;
    private AlertDialog lostConnectionDialog;
    /**
     * Mirrors whether the password field of the nick dialog is visible; when true, an empty
     * password blocks the nick change.
     */
    private boolean passwordRequired = false;
    private AlertDialog blockListDialog;
    private AlertDialog progressDialog;
    private AlertDialog closeRoomDialog;
    private AlertDialog noticeDialog;
    private AlertDialog replyDialog;
    private AlertDialog reportDialog;
    /**
     * Background check of a nick against the remote profile service, started only when a nick
     * change is requested without a password.
     */
    private NickCheckTask nickTask;
    /**
     * Profile loader started from the user menus; dismissDialogs cancels it.
     */
    private ProfileLoader userInfoTask;
    private AlertDialog alertDialog;
    /**
     * Each of the three listener fields holds a single listener; calling a setter again replaces
     * the previous one.
     */
    private UserListListener userListListener;
    /**
     * Briefly holds the Handler used by scrollToChat; the field is cleared right after posting.
     */
    private Handler scrollHandler;
    private MessageListener messageListener;
    private RefreshListener refreshListener;
    /**
     * Handler that closes the ad progress dialog; hideAdRunnable sets it back to null when it
     * runs.
     */
    private Handler adDialogHandler;

    /**
     * Notified by onRoomListReady after open dialogs close.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Receives the sorted user list of the current page from refreshUserList.
     */
    public interface UserListListener {
        void onUsersUpdated(ArrayList<ChatsiUser> users);
    }

    /**
     * Notified at the start of refreshChat, addChatPage and closeRoom, before any of their checks,
     * so the listener hears of every call even when nothing else changes.
     */
    public interface MessageListener {
        void onMessagesChanged();
    }

    /**
     * Opened by sendMessage for any slash text other than /enable; the dialog has its own empty
     * input, so the text typed in the chat bar is not carried over, and the send button turns the
     * entered text into a raw protocol line.
     */
    @SuppressLint("InflateParams")
    private void showCommandDialog() {
        // Limpiamos dialogos abiertos
        dismissDialogs();

        // Inflamos layout
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_command, null);

        // Layout items
        final EditText commandInput = v.findViewById(R.id.comando);

        // Boton accion
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text starting with /me or /nick, in any case, leaves the handler without sending
                // anything.
                String command = commandInput.getText().toString();

                // ME local
                if (command.toLowerCase().startsWith("/me")) {
                    return;
                }

                // NICK
                if (command.toLowerCase().startsWith("/nick")) {
                    return;
                }

                // Lamamos al servidor
                if (command.toLowerCase().startsWith("/msg")) {
                    // substring(4) keeps what followed "/msg", including its leading space; for
                    // example "/msg bob hi" becomes "PRIVMSG " + " bob hi".
                    command = "PRIVMSG " + command.substring(4);
                }
                // Removes every leading slash, so "//join #x" becomes "join #x" and is sent as
                // written.
                while (command.startsWith("/")) {
                    command = command.substring(1);
                }
                // Catches msg commands that only appear once the slashes are gone; "//msg bob hi"
                // passes the earlier check, loses its slashes to become "msg bob hi", and then
                // becomes "PRIVMSG " + " bob hi".
                if (command.toLowerCase().startsWith("msg")) {
                    command = "PRIVMSG " + command.substring(3);
                }
                // Sent as a raw line with no further checks, so anything that is neither /me nor
                // /nick goes to the server exactly as rewritten above.
                service.getService().getListener().sendRaw(command);

                // Cerramos dialogo
                commandDialog.dismiss();
            }
        };

        // Boton cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                commandDialog.cancel();
            }
        };

        // Creamos dialogo
        commandDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.dialog_command_title))
                .setView(v)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.send), actionListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        commandDialog.show();
    }

    /**
     * The flag is cleared right after the queue is shown, so the three highlights (input, menu
     * button, users button) appear once only, even if the user leaves before stepping through
     * them.
     */
    private void showTutorial() {
        if (preferences.isFirstChat()) {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(200L);

            ShowcaseQueue queue = new ShowcaseQueue(this);
            queue.setConfig(config);

            queue.addShowcaseSimple(inputEditText, getResources().getString(R.string.tutorial_chat_1), "OK");
            queue.addShowcaseSimple(menuButton, getResources().getString(R.string.tutorial_chat_2), "OK");
            queue.addShowcaseSimple(usersButton, getResources().getString(R.string.tutorial_chat_3), "OK");
            queue.show();

            preferences.setFirstChat(false);
        }
    }

    /**
     * Closes any open dialog first so the room list fragment is not hidden behind it.
     */
    private void openRoomList() {
        dismissDialogs();
        showFragment("fragment_roomlist");
    }

    /**
     * Builds the user bottom sheet. Each row carries a numeric action code (10 to 18) that the
     * click handler switches on; rows are added conditionally, so a row's position does not say
     * which action it is. The title uses the nick with its prefix stripped, while block, report
     * and reply still use user.getNick() as received.
     */
    @Override
    @SuppressLint("InflateParams")
    public void showUser(final ChatsiUser user) {
        // Cerramos dialogos
        dismissDialogs();

        // Nick limpio
        final String nick = AppUtils.stripPrefix(user.getNick());

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_user, null);

        //Toolbar
        TextView toolbarTitle = v.findViewById(R.id.toolbar_title);
        ImageButton toolbarClose = v.findViewById(R.id.toolbar_close);

        // A long press copies the unstripped nick, prefix included, to the clipboard; returning
        // false lets the press go on to other handling.
        toolbarTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                LinkActions.copyToClipboard(user.getNick(), ChatActivity.this,
                        false);
                return false;
            }
        });

        // Close
        if (darkTheme) {
            UiUtils.tintDrawable(this, toolbarClose.getDrawable(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(this, toolbarClose.getDrawable(), R.color.colorText);
        }

        ImageView toolbarBlocked = v.findViewById(R.id.toolbar_blocked);
        ImageView toolbarFavorite = v.findViewById(R.id.toolbar_favorite);
        ImageView toolbarStatus = v.findViewById(R.id.toolbar_status);

        // Menu items
        ListView userMenu = v.findViewById(R.id.nicknamemenu);
        // Rows are added in display order; the third UserMenuItem argument is the action code read
        // back through getItemType.
        ArrayList<UserMenuItem> menuItems = new ArrayList<>();

        // Close dialog
        toolbarClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSheet.dismiss();
            }
        });

        // Toolbar info
        toolbarTitle.setText(nick);

        // Status
        if (user.getLevel() == 1) {
            // Only level 1 shows the status icon; any other level hides it.
            toolbarStatus.setVisibility(View.VISIBLE);
        } else {
            toolbarStatus.setVisibility(View.GONE);
        }

        // Blocked info
        if (isBlocked(user.getHostmask())) {
            // Blocked state is looked up by hostmask and favorite state by the trimmed, lower-case
            // nick; the same two lookups pick the toggle rows below, so the icons and the offered
            // actions agree.
            toolbarBlocked.setVisibility(View.VISIBLE);
        } else {
            toolbarBlocked.setVisibility(View.GONE);
        }

        // Favorite user
        if (isFavorite(nick.trim().toLowerCase())) {
            toolbarFavorite.setVisibility(View.VISIBLE);
        } else {
            toolbarFavorite.setVisibility(View.GONE);
        }

        // Opciones
        menuItems.add(new UserMenuItem(getResources().getString(R.string.user_query),
                R.drawable.user, 10));
        menuItems.add(new UserMenuItem(getResources().getString(R.string.user_profile),
                R.drawable.user_account_padded, 11));

        // Block, unblock
        if (!isBlocked(user.getHostmask())) {
            // Exactly one of block (12) or unblock (13) is offered, depending on the hostmask
            // lookup, and the same holds for favorite (15) and unfavorite (16).
            menuItems.add(new UserMenuItem(getResources().getString(R.string.user_block),
                    R.drawable.block, 12));
        } else {
            menuItems.add(new UserMenuItem(getResources().getString(R.string.user_unblock),
                    R.drawable.block, 13));
        }

        // Favorites
        if (!isFavorite(nick.trim().toLowerCase())) {
            menuItems.add(new UserMenuItem(getResources().getString(R.string.user_favorite),
                    R.drawable.star, 15));
        } else {
            menuItems.add(new UserMenuItem(getResources().getString(R.string.user_unfavorite),
                    R.drawable.star, 16));
        }

        // The hidden-notice row (17) is offered only while the hidden preference is off.
        if (!preferences.isHidden()) {
            menuItems.add(new UserMenuItem(getResources().getString(R.string.user_hidden),
                    R.drawable.eye, 17));
        }

        menuItems.add(new UserMenuItem(getResources().getString(R.string.user_reply),
                R.drawable.comment, 14));

        menuItems.add(new UserMenuItem(getResources().getString(R.string.user_report),
                R.drawable.report, 18));

        // Aplicamos
        final UserAdapter mAdapter = new UserAdapter(this, menuItems);
        // The sheet reads rows through the adapter, so getItemType in the click handler returns
        // the code of whichever row was tapped.
        userMenu.setAdapter(mAdapter);

        // Acciones
        userMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Maps the tapped position to the action code; because rows are conditional,
                // comparing positions directly would pick the wrong action.
                int actionId = mAdapter.getItemType(position);

                // Query
                if (actionId == 10) {
                    closeFragments();
                    // Goes through openPrivateChat, so the query-block and block-list rules
                    // apply.
                    openPrivateChat(nick, user.getHostmask(),
                            user.getLevel());
                }

                // Profile
                if (actionId == 11) {
                    dismissDialogs();
                    // dismissDialogs on the line above cancels any earlier loader before this one
                    // is started with the user and mainLayout.
                    userInfoTask = new ProfileLoader(ChatActivity.this,
                            user, mainLayout);
                    userInfoTask.execute(user);
                }

                // Block
                if (actionId == 12) {
                    // Hostmask and nick are lowercased here, matching the form blockUser stores
                    // and the lookups it makes.
                    blockUser(user.getHostmask().toLowerCase(), user.getNick().toLowerCase());
                }

                // Unblock
                if (actionId == 13) {
                    unblockUser(user.getHostmask().toLowerCase(), user.getNick().toLowerCase());
                }

                // Add favoritos
                if (actionId == 15) {
                    // Passed trimmed and lowercased to addFavorite, whose duplicate test is an exact
                    // match.
                    addFavorite(user.getNick().trim().toLowerCase());
                }

                // Remove from favorites
                if (actionId == 16) {
                    // Same trimmed, lower-case form that addFavorite receives from action 15, so
                    // the stored entry can be found.
                    removeFavorite(user.getNick().trim().toLowerCase());
                }

                // Status content
                if (!preferences.isHidden()) {
                    // This block runs for every tapped row while the hidden preference is off, so
                    // overlay fragments are closed whichever action was chosen; only code 17 then
                    // opens the notice dialog.
                    closeFragments();
                    if (actionId == 17) {
                        // sendNoticeTo ignores the own nick, so no notice dialog opens for
                        // oneself.
                        sendNoticeTo(user.getNick());
                    }
                }

                // Insertar nick en el chat
                if (actionId == 14) {
                    // Closing fragments first keeps the input bar visible for the inserted nick.
                    closeFragments();
                    insertNick(user.getNick());
                }

                // Reportar usuario
                if (actionId == 18) {
                    // ReportedList is keyed by lower-case nick and cleared in initEmojiKeyboard,
                    // so a nick can be reported once per creation of this screen; later attempts
                    // only show a toast.
                    if (!ReportedList.isReported(user.getNick().toLowerCase(), ChatActivity.this)) {
                        showReportDialog(user.getNick(), user.getHostmask());
                    } else {
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.report_alert_send),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Cerramos dialogo
                userSheet.dismiss();
            }
        });

        // Mostramos dialogo
        userSheet = new BottomSheetDialog(this, UiUtils.getBottomSheetTheme(preferences.isDarkTheme()));
        // userSheet is assigned on the line above, before show(), because the close button and the
        // row handler read the field when they fire; dismissing an already dismissed sheet in the
        // handler does nothing.
        userSheet.setContentView(v);
        userSheet.setCancelable(true);
        userSheet.show();
    }

    public static ArrayList<ChatsiUser> sortUsers(ArrayList<ChatsiUser> users) {
        // An empty list is returned untouched.
        if (users.size() > 0) {
            Collections.sort(users, new Comparator<ChatsiUser>() {
                @Override
                public int compare(ChatsiUser u1, ChatsiUser u2) {
                    return (u1.getPrefix() + u1.getNick().toUpperCase()).compareTo(u2.getPrefix() + u2.getNick().toUpperCase());
                }
            });
        }
        return users;
    }

    /**
     * Colors every toolbar icon and the send button for the theme read in onCreate; darkTheme is
     * only set there, so a theme change takes effect when the activity is created again.
     */
    private void applyTheme() {
        if (darkTheme) {
            sendButton.setColorNormal(getResources().getColor(R.color.colorMainDark));
            sendButton.setColorPressed(getResources().getColor(R.color.colorMainDark));
            sendButton.setImageResource(R.drawable.paperplane);
            viewPager.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark2));
            UiUtils.tintDrawable(this, menuButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(this, searchButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(this, usersButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(this, moreButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(this, closeButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(this, emoticonButton.getDrawable(), R.color.colorTextDark);
            // The send button background is tinted after its normal and pressed colors are set.
            UiUtils.tintDrawable(this, sendButton.getBackground(), R.color.colorBackgroundDark);
        } else {
            sendButton.setColorNormal(getResources().getColor(R.color.colorMain));
            sendButton.setColorPressed(getResources().getColor(R.color.colorMain));
            sendButton.setImageResource(R.drawable.paperplane);
            viewPager.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            UiUtils.tintDrawable(this, menuButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, searchButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, usersButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, moreButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, closeButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, emoticonButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(this, sendButton.getBackground(), R.color.colorWhite);
        }
    }

    /**
     * Reached from onNickClick. In a channel it counts, case-insensitively, how many names in the
     * channel's list match the stripped nick: exactly one opens the user sheet (or the pending
     * ad), none shows a not-connected snackbar, and more than one does nothing. In a private chat
     * it opens the private-chat menu for the page's user instead.
     */
    private void openUserChat(ChatsiUser user) {
        // Blindaje de nick original
        String target = AppUtils.stripPrefix(user.getNick());
        // A null or empty stripped nick ends the method without any message.
        if (target == null) {
            return;
        } else if (target.isEmpty()) {
            return;
        }

        // Sala activa
        ChatRoom room = pagerAdapter.getPageData(viewPager.getCurrentItem());

        // Solo en canales
        if (room.getKind() == 1) {
            // getNames may return null, in which case nothing is shown.
            String[] users = service.getService().getListener().getNames(
                    room.getTitle());
            if (users != null) {
                // Aqui estaran las posiciones de los usuarios con el match
                List<Integer> position = new ArrayList<>();

                // Buscamos coincidencia
                for (int i = 0; i < users.length; i++) {
                    // Both sides are stripped and lowercased, so "@Ana" in the list matches a
                    // click on "ana".
                    String nickExtracted = AppUtils.stripPrefix(users[i]);
                    if (nickExtracted.toLowerCase().equals(target.toLowerCase())) {
                        position.add(i);
                    }
                }

                // Match
                if (position.size() == 1) {

                    // A ready ad takes precedence: the ad dialog is shown and the user sheet is
                    // not opened afterwards.
                    if (service.getService().isAdReady()) {
                        showAdDialog();
                    } else {
                        showUser(user);
                    }
                } else if (position.size() == 0) {
                    new SnackbarHelper(ChatActivity.this, mainLayout,
                            getResources().getString(R.string.message_not_connected), R.color.colorRed, Snackbar.LENGTH_LONG);
                }
            }

            // En privados
        } else if (room.getKind() == 2) {

            // Cerramos menu
            dismissDialogs();

            // Perfil
            ChatsiUser roomUser = new ChatsiUser("", room.getTitle(),
                    room.getSubtitle(), room.getPriority());
            // The user is rebuilt from the page: title as nick, subtitle as hostmask and priority
            // as level, the same mapping menuClickListener uses.
            showUserMenu(roomUser);
        }
    }

    /**
     * Enter is consumed by returning true, so no newline reaches the field. The key event is not
     * filtered by action, so both the press and the release call sendMessage; after a successful
     * send the field is empty, and the second call stops at the empty-text check.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (inputEditText.getText() != null) {
                    sendMessage(inputEditText.getText().toString());
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Checks run in this order: a page must be current and the text non-empty; in channels, the
     * digit, length and emoji limits apply; a disconnected state adds a local error line; a
     * flood-blocked target is refused. Plain text is then echoed locally unfiltered, sent through
     * ProfanityFilter, counted by checkFlood and the page refreshed. Early returns keep the typed
     * text so it can be edited.
     */
    private void sendMessage(String message) {
        // Objetivo actual
        ChatRoom target = pagerAdapter.getPageData(viewPager.getCurrentItem());

        // Blindaje chat mal formado
        if (target == null) {
            return;
        }

        // Blindaje mensaje
        if (message.equals("")) {
            return;
        }

        // Campo vacio
        if (message.isEmpty()) {
            return;
        }

        // Chats publicos
        if (target.getKind() == 1) {
            // Bloqueamos numeros (evasion de privados)
            final String pureMessage = message.replaceAll("\\D", "");
            // All non-digits are removed and the remaining digits counted; "call 555 12 34 56"
            // leaves "555123456", 9 digits, and is refused, while "room 101" leaves 3 and passes.
            if (pureMessage.length() >= 8) {
                new SnackbarHelper(ChatActivity.this, footerLayout,
                        getResources().getString(R.string.alert_send_number), R.color.colorRed, Snackbar.LENGTH_LONG);
                return;
            }

            // Demasiado largo
            if (message.length() > 200) {
                // The snackbar appends the actual length, so a 250-character message shows the
                // alert text followed by 250.
                new SnackbarHelper(ChatActivity.this, footerLayout,
                        getResources().getString(R.string.alert_send_length)
                                + message.length(), R.color.colorRed, Snackbar.LENGTH_LONG);
                return;
            }

            // Bloqueamos mas de 5 emojis
            int emojisCount = EmojiUtils.countEmojis(message);
            // More than five emojis, counted by EmojiUtils, are refused; exactly five pass.
            if (5 < emojisCount) {
                new SnackbarHelper(ChatActivity.this, footerLayout,
                        getResources().getString(R.string.alert_send_emoji), R.color.colorRed, Snackbar.LENGTH_LONG);
                return;
            }
        }

        // Error de desconexion
        if (!chatsi.isConnected()) {
            // The error notice goes to chatsi's current chat rather than the target page, and the
            // method carries on past this block to the later steps.
            ChatMessage response = new ChatMessage(null,
                    getString(R.string.message_error_disconnected), null, 1);

            // Notice
            response.setNameColor(-1092784);

            chatsi.getConversation(chatsi.getCurrentChat()).addMessage(response);
            refreshChat(chatsi.getCurrentChat());
        }

        // Flood local
        if (floodBlockedTargets.contains(target.getTitle())) {
            // Checked after the channel limits, so a flood-blocked channel still reports a
            // too-long message first.
            new SnackbarHelper(ChatActivity.this, footerLayout,
                    getResources().getString(R.string.alert_send_flood), R.color.colorRed, Snackbar.LENGTH_LONG);
            return;
        }

        // Chats normales
        if (!message.trim().startsWith("/")) {

            // Sin envio en la pestaña del servidor
            if (target.getKind() == 3) {
                // The server tab accepts no plain text; the method returns before echoing, sending
                // or clearing the input.
                return;
            }

            // Agregamos msg
            ChatMessage msg = new ChatMessage(service.getService()
                    .getListener().getNick(), message, "", 0);

            // Agregamos a la conversacion
            target.addMessage(msg);

            // Filtramos palabras
            final String parsed = ProfanityFilter.filter(message);

            // Enviamos al server
            service.getService().getListener().sendMessage(target.getTitle(), parsed);

            // Verificador
            checkFlood(target.getTitle());

            // Actualizamos
            refreshChat(target.getTitle());

            // Comandos de texto
        } else if (message.trim().toLowerCase().startsWith("/enable")) {
            // Handled locally and case-insensitively: it only turns on chatsi's NickServ flag and
            // shows a confirmation, nothing is sent.
            chatsi.setNickServEnabled(true);
            new SnackbarHelper(ChatActivity.this, footerLayout,
                    "NickServ Activado!", R.color.colorGreen, Snackbar.LENGTH_LONG);

            // Dialog command
        } else if (message.trim().startsWith("/")) {
            // Any other slash text opens the command dialog; the chat bar is then cleared, so the
            // typed command has to be entered again in the dialog.
            showCommandDialog();

            // Otros comandos
        } else {
            service.getService().getListener().sendCommand(message);
        }

        // Reached after the send, /enable and command-dialog branches; clearing both the text and
        // the key listener's meta state leaves the field ready for the next message.
        inputEditText.setText("");
        TextKeyListener.clear(inputEditText.getText());
    }

    /**
     * Loads the bundled default photo, skipping Picasso's memory and disk caches, cropped to a
     * circle.
     */
    private void loadProfilePhoto() {
        Picasso.with(this).load(R.drawable.photo_default)
                .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                .transform(new CropCircleTransformation()).noFade()
                .into(profilePhoto);
    }

    /**
     * Scrolls to the room first, with the delay scrollToChat uses, then shows the reply field. The
     * reply goes through sendMessage, so all its limits apply and the main input field is cleared
     * as well.
     */
    @Override
    public void showReplyDialog(final ChatRoom room) {
        dismissDialogs();
        // scrollToChat switches pages 500 ms later, which is why the send handler re-checks the
        // current page rather than trusting the room passed in.
        scrollToChat(room.getTitle());

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_reply, null);

        // Layout items
        final EmojiEditText replyInput = v.findViewById(R.id.reply);

        // Boton de respuesta
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (replyInput.getText() != null) {
                    // The current page is read when Send is pressed; if it is no longer the room
                    // the dialog was opened for (titles compared ignoring case), the text is
                    // dropped.
                    ChatRoom current = pagerAdapter.getPageData(viewPager.getCurrentItem());
                    if (room.getTitle().equalsIgnoreCase(current.getTitle())) {
                        sendMessage(replyInput.getText().toString());
                    }
                }
                replyDialog.dismiss();
            }
        };

        // Boton cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                replyDialog.cancel();
            }
        };

        // Creamos dialogo
        replyDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.send_message))
                .setView(v)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.send), buttonListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        replyDialog.show();
    }

    /**
     * Refuses an empty hostmask or one equal to AppUtils.defaultCode. When the list already has
     * entries, an existing hostmask only shows a notice; otherwise the hostmask and nick are
     * stored, the user gets a notice and a confirmation snackbar appears. Afterwards any page
     * titled with the nick is closed without moving the pager, and the lists are refreshed.
     */
    public void blockUser(String hostmask, final String nick) {
        // Instancia de lista
        IgnoreList ignoreList = new IgnoreList();

        // Cargamos lista
        HashMap<String, String> ignoredList = ignoreList.load(this);

        // Blindaje host desconocido
        if (hostmask.isEmpty()) {
            // Without a hostmask there is nothing to key the block on.
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.blocked_imposible), R.color.colorRed, Snackbar.LENGTH_LONG);

            // No bloqueamos host ofuscado
        } else if (hostmask.equalsIgnoreCase(AppUtils.defaultCode)) {
            // A hostmask equal to AppUtils.defaultCode, compared ignoring case, is refused with
            // the same message as an empty one.
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.blocked_imposible), R.color.colorRed, Snackbar.LENGTH_LONG);

            // Hay datos
        } else if (ignoredList != null && !ignoredList.isEmpty()) {

            // Si ya existe en la lista
            if (IgnoreList.isIgnored(hostmask, this)) {

                // The duplicate test goes through IgnoreList.isIgnored with the hostmask as passed
                // in.
                new SnackbarHelper(ChatActivity.this, mainLayout,
                        getResources().getString(R.string.blocked_already_exist)
                                + " " + nick, R.color.colorRed, Snackbar.LENGTH_LONG);
            } else {
                // Agregamos
                ignoreList.add(this, hostmask, nick);

                // Avisamos al usuario
                service.getService().getListener().sendNotice(nick,
                        getResources()
                                .getString(R.string.blocked_message));
                // The notice is sent before the snackbar, so the blocked user learns of it even if
                // this screen is closed right after.
                new SnackbarHelper(ChatActivity.this, mainLayout,
                        getResources().getString(R.string.blocked_add) + " "
                                + nick, R.color.colorGreen, Snackbar.LENGTH_LONG);
            }

            // Lista vacia
        } else {

            // Agregamos
            ignoreList.add(this, hostmask, nick);

            // Avisamos al usuario
            service.getService().getListener().sendNotice(nick,
                    getResources()
                            .getString(R.string.blocked_message));
            // An empty or missing list needs no duplicate check; the snackbar here uses the
            // showcase color instead of green.
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.blocked_add) + " "
                            + nick, R.color.colorShowcase, Snackbar.LENGTH_LONG);
        }

        // Actualizamos
        closeRoom(nick, false);
        // The closeRoom call above runs even when the block was refused, acknowledging and
        // closing a page titled with this nick.
        service.getService().getListener().refreshLists();
    }

    /**
     * Channels are stored lowercased, and the duplicate test compares the lowercased name, so
     * "Madrid" and "madrid" give one entry; joinChannel passes the name without its '#'.
     */
    public void saveChannel(String chan) {
        ChannelList channelList = new ChannelList();
        List<String> channels = channelList.load(this);
        if (channels != null && !channels.isEmpty()) {
            if (!channels.contains(chan.toLowerCase())) {
                channelList.add(this, chan.toLowerCase());
            }
        } else {
            channelList.add(this, chan.toLowerCase());
        }
    }

    /**
     * Shows the kick dialog, which also forgets the saved channel and closes its page.
     */
    @Override
    public void onKicked(String channel, String reason) {
        showKickDialog(channel, reason);
    }

    /**
     * The dialog cannot be cancelled by tapping outside, so the user must choose Accept (full
     * disconnect) or Cancel.
     */
    public void showDisconnectDialog() {
        // Limpiamos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.dialog_disconnect_text));

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnectDialog.dismiss();
                // The dialog is dismissed before disconnect, which dismisses the other dialogs and
                // finishes the activity after a delay.
                disconnect();
            }
        };

        // Cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnectDialog.dismiss();
            }
        };

        // Creamos alerta
        disconnectDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), buttonListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        disconnectDialog.show();
    }

    /**
     * Delegates to IgnoreList with the hostmask as given; blockUser stores hostmasks lowercased.
     */
    public boolean isBlocked(String hostmask) {
        return IgnoreList.isIgnored(hostmask, this);
    }

    /**
     * The mention for source is cleared and its chat state set to 1 before any check, so even a
     * refused attempt clears the mention. With the query option on, only favorites may be opened;
     * a blocked hostmask is refused next. Otherwise a page is created if chatsi has no
     * conversation under source, then the pager scrolls to it and the badge is updated.
     */
    @Override
    public void openPrivateChat(String source, String host, int level) {
        // Quitar un alerta
        chatsi.removeMention(source.toLowerCase());

        // Marcamos chat
        chatsi.setChatState(source.toLowerCase(), 1);

        // Solo un snack de notificacion
        if (preferences.isQuery() && !isFavorite(source.trim().toLowerCase())) {
            // The query option is tested before the block list, so a non-favorite blocked user
            // gets the query-blocked message.
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.alert_query_are_blocked), R.color.colorRed, Snackbar.LENGTH_LONG);

            // Usuario bloqueado
        } else if (isBlocked(host)) {
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.alert_send_blocked), R.color.colorRed, Snackbar.LENGTH_LONG);

            // Lanzamos chat
        } else {
            // The lookup uses source as given, while the mention and state calls above use it
            // lowercased.
            if (chatsi.getConversation(source) == null) {
                // Creamos
                ChatRoom room = new ChatRoom.PublicChatRoom(source, host, level);

                // Agregamos sala
                chatsi.addChat(room);

                // Agregamos pagina
                pagerAdapter.addPage(room);

                // Agregamos mensaje de inicio
                ChatMessage msg = new ChatMessage(
                        null,
                        getResources().getString(R.string.message_query_with) + " "
                                + source, null, 1);

                // Notice
                msg.setNameColor(-1092784);

                // Agregamos
                room.addMessage(msg);
            }

            // Rotamos a esa pagina
            scrollToChat(source);

            // Badge privados
            updateBadge();
        }
    }

    /**
     * The 1.5 s delay lets the disconnected snackbar be seen before the activity finishes. The
     * runnable then clears notifications, unregisters receivers, stops and unbinds the service and
     * finishes; both callers in this class set disconnecting first, so onDestroy does not repeat
     * the unregister and unbind.
     */
    public void disconnectAndFinish() {
        new SnackbarHelper(ChatActivity.this, mainLayout,
                getResources().getString(R.string.disconnected), R.color.colorRed, Snackbar.LENGTH_LONG);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clear notifs
                if (service != null) {
                    // service may already be null by the time the delayed runnable runs, hence the
                    // test.
                    service.getService().clearNotifications();
                }

                // Quitamos receivers
                unregisterReceivers();

                // Quitamos servicio
                stopChatService();

                // Cerramos
                dismissDialogs();
                finish();
            }
        }, 1500L);
    }

    /**
     * Reconnect is switched off before quit so the dropped connection is not restarted. The
     * connection state is set to 0 and chatsi reset before leaving.
     */
    public void disconnect() {
        dismissDialogs();
        disconnecting = true;

        // Evitamos auto-ejecucion
        chatsi.setReconnect(false);

        // Desconectamos
        service.getService().getListener().quit();
        chatsi.setConnectionState(0);
        chatsi.reset();

        // Salimos
        disconnectAndFinish();
    }

    /**
     * Same as disconnect but sends no quit and leaves the connection state alone; used by the
     * dialogs shown after a disconnect with a reason and after a lost connection.
     */
    public void disconnectQuietly() {
        dismissDialogs();
        disconnecting = true;

        // Evitamos auto-ejecucion
        chatsi.setReconnect(false);

        // Limpiamos activity
        chatsi.reset();

        // Salimos
        disconnectAndFinish();
    }

    /**
     * Long presses on own messages are ignored. When chat is false, a URL opens the link dialog
     * and anything else inserts the sender's nick; when chat is true, a URL opens the link dialog
     * and anything else copies "source : message" to the clipboard.
     */
    @Override
    public void onMessageLongClick(String source, String message, boolean chat) {

        // Si es nosotros
        if (service.getService().getListener().getNick().toLowerCase()
                .equalsIgnoreCase(source)) {
            // The own nick is lowercased and then compared ignoring case, so any capitalization of
            // source matches.
            return;
        }

        // Util de url
        LinkActions linkActions = new LinkActions(this);

        // Extraemos url
        final String url = LinkActions.extractUrl(message);

        // Menu de vinculos
        if (!chat) {

            // Gestionamos url
            if (url != null) {
                // The trimmed URL, sender and full message are passed on so the dialog can offer
                // actions on each.
                linkActions.showLinkDialog(url.trim(), source, message);
            } else {
                insertNick(source);
            }

            // Copiar al portapapeles
        } else {

            // Gestionamos url
            if (url != null) {
                linkActions.showLinkDialog(url.trim(), source, message);

                // Notificar copia
            } else {
                LinkActions.copyToClipboard(source + " : " + message, this, true);
            }
        }
    }

    /**
     * Closes each tracked dialog that exists and is showing, and cancels the profile loader. The
     * ad progress dialog closes through here too, which is how hideAdRunnable ends it. Most show
     * methods call this first, so only one dialog stays open at a time.
     */
    public void dismissDialogs() {
        // Dialogos
        if (disconnectDialog != null) {
            if (disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        }

        if (userSheet != null) {
            if (userSheet.isShowing()) {
                userSheet.dismiss();
            }
        }

        if (searchDialog != null) {
            if (searchDialog.isShowing()) {
                searchDialog.dismiss();
            }
        }

        if (nickDialog != null) {
            if (nickDialog.isShowing()) {
                nickDialog.dismiss();
            }
        }

        if (favoritesDialog != null) {
            if (favoritesDialog.isShowing()) {
                favoritesDialog.dismiss();
            }
        }

        if (blockListDialog != null) {
            if (blockListDialog.isShowing()) {
                blockListDialog.dismiss();
            }
        }

        if (disconnectedDialog != null) {
            if (disconnectedDialog.isShowing()) {
                disconnectedDialog.dismiss();
            }
        }

        if (banDialog != null) {
            if (banDialog.isShowing()) {
                banDialog.dismiss();
            }
        }

        if (lostConnectionDialog != null) {
            if (lostConnectionDialog.isShowing()) {
                lostConnectionDialog.dismiss();
            }
        }

        if (kickDialog != null) {
            if (kickDialog.isShowing()) {
                kickDialog.dismiss();
            }
        }

        if (commandDialog != null) {
            if (commandDialog.isShowing()) {
                commandDialog.dismiss();
            }
        }

        if (roomMenuSheet != null) {
            if (roomMenuSheet.isShowing()) {
                roomMenuSheet.dismiss();
            }
        }

        if (userMenuSheet != null) {
            if (userMenuSheet.isShowing()) {
                userMenuSheet.dismiss();
            }
        }

        if (menuSheet != null) {
            if (menuSheet.isShowing()) {
                menuSheet.dismiss();
            }
        }

        // progressDialog is the ad wait dialog; a call from anywhere closes it before its 3.5 s
        // timer runs.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (closeRoomDialog != null) {
            if (closeRoomDialog.isShowing()) {
                closeRoomDialog.dismiss();
            }
        }

        if (noticeDialog != null) {
            if (noticeDialog.isShowing()) {
                noticeDialog.dismiss();
            }
        }

        if (replyDialog != null) {
            if (replyDialog.isShowing()) {
                replyDialog.dismiss();
            }
        }

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        if (reportDialog != null) {
            if (reportDialog.isShowing()) {
                reportDialog.dismiss();
            }
        }

        // Tareas
        if (userInfoTask != null) {
            // The field is kept after cancelling, so later calls cancel it again; AsyncTask.cancel
            // on a finished task has no effect.
            userInfoTask.cancel(true);
        }
    }

    /**
     * The emoji keyboard is built 2 s later and only then is the emoji button enabled; until then
     * emojiController is null, which toggleEmoji tests because the send button's long press stays
     * enabled. The reported-users list is also cleared here, once per creation of this screen.
     */
    public void initEmojiKeyboard() {

        // Mostrar iconos de teclado con retardo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Built from mainLayout as the root, bound to the input field and the emoji
                // button.
                emojiController = EmojiKeyboard.Builder.fromRoot(mainLayout)
                        .build(inputEditText, emoticonButton);
                emoticonButton.setEnabled(true);
            }
        }, 2000L);

        ReportedList.clearReported(this);
    }

    /**
     * Removal happens only when the stored list loads; the confirmation is shown whether or not
     * the hostmask was in it, and the lists are refreshed either way.
     */
    public void unblockUser(String hostmask, String nick) {
        IgnoreList ignoreList = new IgnoreList();
        HashMap<String, String> ignoredList = ignoreList.load(this);

        if (ignoredList != null) {

            // Removemos
            ignoreList.remove(this, hostmask);

            new SnackbarHelper(this, mainLayout,
                    getResources().getString(R.string.blocked_delete) + " "
                            + nick, R.color.colorGreen, Snackbar.LENGTH_LONG);
        }

        // Actualizamos
        service.getService().getListener().refreshLists();
    }

    /**
     * Closes the named page and moves the pager back one page.
     */
    @Override
    public void closeTab(String name) {
        closeRoom(name, true);
    }

    /**
     * Strips one leading '#' and lowercases, matching the form saveChannel stores; for example
     * "#Madrid" removes "madrid".
     */
    public void removeChannel(String chan) {

        // Quitamos canal de la lista
        if (chan.startsWith("#")) {
            chan = chan.substring(1);
        }

        // Listando
        ChannelList channelList = new ChannelList();

        // Quitamos
        if (channelList.load(this) != null) {
            channelList.remove(this, chan.toLowerCase());
        }
    }

    /**
     * The nick is removed as given; callers must pass the same form it was stored in, which from
     * the user sheet is trimmed and lower-case.
     */
    public void removeFavorite(String nick) {

        // Instancia de lista
        FavoriteList favoriteList = new FavoriteList();

        // Quitamos favorito
        if (favoriteList.load(this) != null) {
            favoriteList.remove(this, nick);

            // Confirmacion de borrados
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.fav_delete)
                            + " " + nick, R.color.colorRed, Snackbar.LENGTH_LONG);
        }

        // Actualizamos
        service.getService().getListener().refreshLists();
    }

    /**
     * The ready flag is not read; with Play Services present an ad load is started, and if it
     * throws, a second attempt is made whose exception is not caught.
     */
    @Override
    public void onAdReady(boolean ready) {

        // Comprobamos google play
        if (AppUtils.hasPlayServices(this)) {

            // Cargamos
            try {
                service.getService().loadAd();

                // Por si acaso
            } catch (Exception e) {
                service.getService().loadAd();
            }
        }

    }

    /**
     * The argument is not used; this is the same full disconnect.
     */
    public void disconnect(boolean unused) {
        disconnect();
    }

    /**
     * Forgets the saved channel and shows the ban notice; unlike the kick dialog, the channel's
     * page is left open.
     */
    @SuppressLint("SetTextI18n")
    public void showBanDialog(String channel) {
        dismissDialogs();
        removeChannel(channel);
        // substring(1) drops the first character before uppercasing, so "#madrid" is shown as
        // "MADRID"; the name must be at least one character long.
        channel = channel.substring(1).toUpperCase();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.dialog_ban_text) + ": "
                + channel);

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                banDialog.dismiss();
            }
        };

        // Creamos dialogo
        banDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.dialog_ban_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), buttonListener)
                .create();

        // Mostramos
        banDialog.show();
    }

    /**
     * Opens a full-size list of blocked users where a swipe in either direction removes one; an
     * empty list only shows a snackbar.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showBlockList() {

        // Limpiamos dialogos abiertos
        dismissDialogs();

        // Actualizamos
        service.getService().getListener().refreshLists();

        // Cargamos
        IgnoreList blockedUsers = new IgnoreList();
        // The size test below reads the map directly, so load must return a map here, unlike in
        // blockUser and unblockUser, which test for null.
        HashMap<String, String> blocked = blockedUsers.load(this);

        // Lista vacia
        if (blocked.size() == 0) {
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.block_list_empty), R.color.colorShowcase, Snackbar.LENGTH_LONG);

            // Mostramos
        } else {
            // Layout inflater
            LayoutInflater mInflater = LayoutInflater.from(this);
            View v = mInflater.inflate(R.layout.dialog_block, null);

            // Toolbar
            ImageButton closeBlock = v.findViewById(R.id.toolbar_close);

            // Toolbar info
            TextView titleBlock = v.findViewById(R.id.toolbar_title);
            // The title shows the count at opening, for example "(3)" for three entries; it is not
            // updated as entries are swiped away.
            final String theTitle = getResources().getString(
                    R.string.title_blocklist) + " (" + blocked.size() + ")";
            titleBlock.setText(theTitle);

            // Close
            if (darkTheme) {
                UiUtils.tintDrawable(this, closeBlock.getDrawable(), R.color.colorTextDark);
            } else {
                UiUtils.tintDrawable(this, closeBlock.getDrawable(), R.color.colorText);
            }

            // Inflamos la lista
            RecyclerView blockRecycler = v.findViewById(R.id.block_list);

            // Items
            final BlockedUsersAdapter adapter = new BlockedUsersAdapter(this, blocked);

            // Cerrar
            closeBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    blockListDialog.dismiss();
                }
            });

            // Aplicamos
            blockRecycler.setLayoutManager(new LinearLayoutManager(this));
            blockRecycler.setAdapter(adapter);
            blockRecycler.setHasFixedSize(true);

            // Swipe helper
            SwipeActionHelper swipeHelper = new SwipeActionHelper(this, blockRecycler);
            swipeHelper.attach();

            // Both swipe directions do the same: the adapter removes the entry, redraws and the
            // lists are refreshed.
            swipeHelper.setListener(new SwipeActionHelper.SwipeListener() {
                @Override
                public void onSwipeRight(int position, RecyclerView.ViewHolder viewHolder) {
                    adapter.removeBlock(position);
                    adapter.notifyDataSetChanged();
                    service.getService().getListener().refreshLists();

                }

                @Override
                public void onSwipeLeft(int position, RecyclerView.ViewHolder viewHolder) {
                    adapter.removeBlock(position);
                    adapter.notifyDataSetChanged();
                    service.getService().getListener().refreshLists();
                }
            });

            // Dialogo
            blockListDialog = new AlertDialog.Builder(this, UiUtils.getFullDialogTheme(darkTheme))
                    .setView(v)
                    .setCancelable(true)
                    .create();

            // Mostramos
            blockListDialog.show();

            // tamaño
            if (blockListDialog.getWindow() != null) {
                // Applied after show(): transparent background, no dimming and the size of
                // mainLayout, so the dialog covers the chat area like a page.
                blockListDialog.getWindow().getDecorView()
                        .setBackgroundResource(android.R.color.transparent);
                blockListDialog.getWindow().setDimAmount(0.0f);
                blockListDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                blockListDialog.getWindow().setLayout(mainLayout.getWidth(),
                        mainLayout.getHeight());
            }
        }
    }

    /**
     * Used by the close button for channel pages; accepting closes the room and moves the pager
     * back one page.
     */
    @SuppressLint("InflateParams")
    public void showCloseRoomDialog(final ChatRoom room) {
        // Limpiamos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.alert_close_room));

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeRoomDialog.dismiss();
                closeRoom(room.getTitle(), true);
            }
        };

        // Cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeRoomDialog.dismiss();
            }
        };

        // Creamos alerta
        closeRoomDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), buttonListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        closeRoomDialog.show();
    }

    /**
     * Row positions are fixed by the order of the add calls: 0 closes the channel, 1 clears its
     * messages, 2 opens the user list (or the pending ad), 3 opens the room list.
     */
    @SuppressLint("InflateParams")
    public void showChannelMenu() {
        // Cerramos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_menu, null);

        // Menu
        ListView roomMenu = v.findViewById(R.id.list);
        // The channel title is captured when the menu opens, so actions apply to that channel even
        // if the page changes meanwhile.
        final String channel = pagerAdapter.getPageData(
                viewPager.getCurrentItem()).getTitle();

        // Items
        ArrayList<NamedInteger> menuItems = new ArrayList<>();
        // The adapter is created before the rows are added and gets the same list object, so it
        // sees all four rows.
        final MenuAdapter mAdapter = new MenuAdapter(this, menuItems);

        // Opciones
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_close), R.drawable.times));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_clear), R.drawable.broom));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_userlist), R.drawable.users));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_roomlist), R.drawable.bullhorn));

        // Aplicamos
        roomMenu.setAdapter(mAdapter);

        // Acciones
        roomMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Cerrar canal
                if (position == 0) {
                    closeRoom(channel, true);

                    // Limpiar canal
                } else if (position == 1) {
                    closeChat(channel);

                    // Lista de usuarios
                } else if (position == 2) {
                    // A ready ad replaces the user list; the list is not opened after the ad.
                    if (service.getService().isAdReady()) {
                        showAdDialog();
                    } else {
                        showUserList();
                    }

                    // Lista de canales
                } else if (position == 3) {
                    openRoomList();
                }

                // Cerramos dialogo
                menuSheet.dismiss();
            }
        });

        // Mostramos dialogo
        menuSheet = new BottomSheetDialog(this, UiUtils.getBottomSheetTheme(preferences.isDarkTheme()));
        menuSheet.setContentView(v);
        menuSheet.setCancelable(true);
        menuSheet.show();
    }

    /**
     * Same full-size layout as the block list, but for favorite nicks, sorted case-insensitively
     * before display; a swipe either way removes a favorite.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showFavorites() {

        // Limpiamos dialogos abiertos
        dismissDialogs();

        // Actualizamos
        service.getService().getListener().refreshLists();

        // Cargamos
        FavoriteList favoriteList = new FavoriteList();
        // items.size() is read directly below, so load must return a list here.
        ArrayList<String> items = favoriteList.load(this);

        // Vacios
        if (items.size() == 0) {
            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.fav_list_empty), R.color.colorShowcase, Snackbar.LENGTH_LONG);

            // Mostramos
        } else {

            // Ordenamos
            Collections.sort(items, String.CASE_INSENSITIVE_ORDER);

            // Layout inflater
            LayoutInflater mInflater = LayoutInflater.from(this);
            View v = mInflater.inflate(R.layout.dialog_fav, null);

            // Toolbar
            ImageButton closeFav = v.findViewById(R.id.toolbar_close);

            // Toolbar info
            TextView titleFav = v.findViewById(R.id.toolbar_title);
            // The count in the title is taken at opening and stays fixed while entries are swiped
            // away.
            final String theTitle = getResources().getString(
                    R.string.title_favlist) + " (" + items.size() + ")";
            titleFav.setText(theTitle);

            // Close
            if (darkTheme) {
                UiUtils.tintDrawable(this, closeFav.getDrawable(), R.color.colorWhite);
            } else {
                UiUtils.tintDrawable(this, closeFav.getDrawable(), R.color.colorText);
            }

            // Inflamos la lista
            RecyclerView favRecycler = v.findViewById(R.id.fav_list);

            // Items
            final FavoritesAdapter adapter = new FavoritesAdapter(ChatActivity.this, items);

            // Cerrar
            closeFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoritesDialog.dismiss();
                }
            });

            // Aplicamos
            favRecycler.setLayoutManager(new LinearLayoutManager(this));
            favRecycler.setAdapter(adapter);
            favRecycler.setHasFixedSize(true);

            // Swipe manager
            SwipeActionHelper swipe = new SwipeActionHelper(this, favRecycler);
            swipe.attach();

            swipe.setListener(new SwipeActionHelper.SwipeListener() {
                @Override
                public void onSwipeRight(int position, RecyclerView.ViewHolder viewHolder) {
                    adapter.removeFavorite(position);
                    adapter.notifyDataSetChanged();
                    service.getService().getListener().refreshLists();

                }

                @Override
                public void onSwipeLeft(int position, RecyclerView.ViewHolder viewHolder) {
                    adapter.removeFavorite(position);
                    adapter.notifyDataSetChanged();
                    service.getService().getListener().refreshLists();

                }
            });

            // Sizing is applied after show() below, as for the block list.
            favoritesDialog = new AlertDialog.Builder(this, UiUtils.getFullDialogTheme(darkTheme))
                    .setView(v)
                    .setCancelable(true)
                    .create();

            // Mostramos
            favoritesDialog.show();

            // tamaño
            if (favoritesDialog.getWindow() != null) {
                favoritesDialog.getWindow().getDecorView()
                        .setBackgroundResource(android.R.color.transparent);
                favoritesDialog.getWindow().setDimAmount(0.0f);
                favoritesDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                favoritesDialog.getWindow().setLayout(mainLayout.getWidth(),
                        mainLayout.getHeight());
            }
        }
    }

    /**
     * Shows a non-cancellable wait dialog and schedules hideAdRunnable 3.5 s later, which closes
     * it and shows the interstitial. The action that triggered the ad is not resumed afterwards;
     * the user repeats it.
     */
    @SuppressLint("InflateParams, SetTextI18n")
    public void showAdDialog() {
        // Limpiamos dialogos abiertos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_progress, null);

        // Texto del progress
        TextView progressText = v.findViewById(R.id.message);
        progressText.setText(getResources().getString(R.string.alert_ad));

        // Creamos alerta
        progressDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setCancelable(false)
                .setView(v)
                .create();

        // Mostramos
        progressDialog.show();

        // Cerramos el dialogo con retardo
        adDialogHandler = new Handler();
        // A new Handler is created on each call and kept so the runnable can remove its own
        // callbacks.
        adDialogHandler.postDelayed(hideAdRunnable, 3500L);
    }

    /**
     * Runs once per showAdDialog call and clears adDialogHandler afterwards.
     */
    final Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {

            // Cerramos dialogo
            dismissDialogs();

            // service can be null if the activity was destroyed during the 3.5 s wait; then only
            // the dialogs are closed.
            if (service != null) {

                // Mostramos anuncio y reiniciamos temporizador
                showInterstitial();
                // The ad timer is stopped and started again so the next ad is counted from now.
                service.getService().stopAdTimer();
                service.getService().startAdTimer();
            }

            // Cerramos handler
            adDialogHandler.removeCallbacks(hideAdRunnable);
            // Cleared so a later showAdDialog creates a fresh handler.
            adDialogHandler = null;
        }
    };

    /**
     * Shows the server's reason; accepting leaves through disconnectQuietly, since the connection
     * is already gone.
     */
    @SuppressLint("SetTextI18n")
    public void showDisconnectedDialog(String message) {
        // Limpiamos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.reason) + ": "
                + message);

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnectedDialog.dismiss();
                disconnectQuietly();
            }
        };

        // Creamos dialogo
        disconnectedDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.disconnected))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), buttonListener)
                .create();

        // Mostramos
        disconnectedDialog.show();
    }

    /**
     * Exposes the static chatsi instance through the interface.
     */
    @Override
    public Chatsi getApp() {
        return chatsi;
    }

    /**
     * Before the dialog opens, the saved channel is forgotten and its page closed without moving
     * the pager; the title then shows the channel without its first character and uppercased, as
     * in the ban dialog.
     */
    @SuppressLint("SetTextI18n")
    public void showKickDialog(String channel, String reason) {
        dismissDialogs();
        removeChannel(channel);
        closeRoom(channel, false);
        // Same display form as the ban dialog: "#madrid" becomes "MADRID", and the reason follows
        // after a colon.
        channel = channel.substring(1).toUpperCase();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.dialog_kick_text)
                + " " + channel + ": " + reason);

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                kickDialog.dismiss();
            }
        };

        // Creamos
        kickDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.dialog_kick_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), buttonListener)
                .create();

        // Mostramos
        kickDialog.show();
    }

    /**
     * Strips one leading '#', then joins only names longer than two characters: "#ab" leaves "ab"
     * and is ignored, "#abc" is joined as "#abc" and saved as "abc".
     */
    @Override
    public void joinChannel(String channel) {
        if (channel.startsWith("#")) {
            channel = channel.substring(1);
        }

        try {
            if (channel.length() > 2) {
                // Pauses the calling thread for 500 ms before sending the join.
                Thread.sleep(500L);
                service.getService().getListener().joinChannel("#" + channel);
                saveChannel(channel);
                service.getService().getListener().refreshLists();
                // getCount() is one past the last index; ViewPager clamps it to the last page,
                // which is the new channel only if its page has already been added.
                viewPager.setCurrentItem(pagerAdapter.getCount(), false);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is printed and the join is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Validates the new nick in the dialog and shows the first failing rule in errorText, keeping
     * the dialog open; a valid nick closes it. Rules in order: password present when its checkbox
     * is ticked, non-blank, at least 3 characters, the allowed-character pattern, and at most two
     * underscores and dashes.
     */
    public void showNickDialog() {
        // Cerramos dialogo
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_nick, null);

        // Layout items
        final EditText nickInput = v.findViewById(R.id.nicktext);
        final EditText passInput = v.findViewById(R.id.passtext);
        final TextView errorText = v.findViewById(R.id.nickerror);
        final CheckBox passCheck = v.findViewById(R.id.checkBox);
        final Button nickChange = v.findViewById(R.id.nickchange);
        final ImageButton btnClose = v.findViewById(R.id.toolbar_close);

        // The close icon and the button text are colored for the theme, as in the other dialogs.
        if (darkTheme) {
            UiUtils.tintDrawable(this, btnClose.getDrawable(), R.color.colorTextDark);
            nickChange.setTextColor(ContextCompat.getColor(this, R.color.colorBackgroundDark));
        } else {
            UiUtils.tintDrawable(this, btnClose.getDrawable(), R.color.colorText);
            nickChange.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        }

        // Cerrar
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nickDialog.dismiss();
            }
        });

        // The checkbox toggles on the field's visibility, and passwordRequired follows it.
        passCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passInput.getVisibility() == View.GONE) {
                    passInput.setVisibility(View.VISIBLE);
                    passwordRequired = true;
                } else {
                    passInput.setVisibility(View.GONE);
                    passwordRequired = false;
                }
            }
        });

        // Listener de entrada
        nickChange.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View arg0) {
                // Both inputs are trimmed here; the pattern and the own-nick comparison use this
                // trimmed nick.
                String nick = nickInput.getText().toString().trim();
                String pass = passInput.getText().toString().trim();

                // Patron valido
                Pattern pattern = Pattern
                        .compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

                // Password
                if (passwordRequired && pass.trim().isEmpty()) {
                    // The password check comes first, so an empty password is reported even when
                    // the nick is also empty.
                    errorText.setText(getResources().getString(
                            R.string.validation_password));
                    errorText.setVisibility(View.VISIBLE);

                    // Blanco
                } else if (nick.trim().isEmpty()) {
                    errorText.setText(getResources().getString(
                            R.string.validation_blank_nickname));
                    errorText.setVisibility(View.VISIBLE);

                    // Vacio
                } else if (nick.trim().equals("")) {
                    errorText.setText(getResources().getString(
                            R.string.validation_blank_nickname));
                    errorText.setVisibility(View.VISIBLE);

                    // Muy corto
                } else if (nick.trim().length() < 3) {
                    // Length counts trimmed characters: "ab" is refused, "abc" passes this rule.
                    errorText.setText(getResources().getString(
                            R.string.validation_short_nickname));
                    errorText.setVisibility(View.VISIBLE);

                    // Espacios
                } else if (nick.trim().equals(" ")) {
                    errorText.setText(getResources().getString(
                            R.string.validation_blank_nickname));
                    errorText.setVisibility(View.VISIBLE);

                    // Patron
                } else if (!pattern.matcher(nick).matches()) {
                    // The first character must be a letter or underscore and the rest letters,
                    // digits or ^ - ` [ ] { } | _ \; for example "3pepe" fails and "pepe_" passes.
                    errorText.setText(getResources().getString(
                            R.string.validation_invalid_nickname));
                    errorText.setVisibility(View.VISIBLE);

                    // Muchos guiones
                } else if ((nickInput.length() - nick.replaceAll("[_!?]+", "").length())
                        + (nickInput.length() - nick.replaceAll("[-!?]+", "").length()) > 2) {

                    // Counts characters removed by each replacement, using the raw field length.
                    // "a_b-c" has 5 characters; removing underscores leaves 4 and removing dashes
                    // leaves 4, so 1 + 1 = 2 passes. "a__b-c" gives 2 + 1 = 3 and is refused.
                    errorText.setText(getResources().getString(
                            R.string.validation_dash_nickname));
                    errorText.setVisibility(View.VISIBLE);

                } else {
                    // Nick propio
                    if (nick.equalsIgnoreCase(service.getService()
                            .getListener().getNick())) {
                        // Three outcomes: the same nick in other capitalization is changed
                        // directly; with a password, NickServ GHOST and IDENTIFY are sent as raw
                        // lines before the change; without a password the change waits for
                        // NickCheckTask.
                        service.getService().getListener().changeNick(nick);

                        // Con pass
                    } else if (!pass.isEmpty()) {

                        // Ghost
                        service.getService().getListener().sendRaw("NS GHOST " + nick + " " + pass);

                        // Identify
                        service.getService().getListener().sendRaw("NS IDENTIFY " + nick + " " + pass);

                        // Cambiamos
                        service.getService().getListener().changeNick(nick);

                        // Sin contraseña
                    } else {
                        // The task posts the nick and changes it only if the answer is not 1.
                        nickTask = new NickCheckTask();
                        nickTask.execute(nick);
                    }

                    // Cerramos
                    nickDialog.dismiss();
                }
            }
        });

        // Construccion
        nickDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setView(v)
                .setCancelable(true)
                .create();

        // Mostramos
        nickDialog.show();
    }

    /**
     * Sends a notice to nick and writes a local line "ownnick: nick: text" with its own color and
     * icon into the page that is current when Send is pressed.
     */
    public void showNoticeDialog(final String nick) {
        // Cerramos dialogo
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_reply, null);

        // Layout items
        final EmojiEditText replyInput = v.findViewById(R.id.reply);

        // Boton de respuesta
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The current page is captured at click time; nothing is written or sent when
                // there is no current page.
                final ChatRoom room = pagerAdapter.getPageData(viewPager.getCurrentItem());
                if (replyInput.getText() != null && room != null) {
                    // The text is read 200 ms later, after the dialog has closed; the field still
                    // holds its content.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Empty text sends nothing and writes nothing.
                            String data = replyInput.getText().toString();

                            // Vacio
                            if (!data.isEmpty()) {

                                // Agregamos
                                ChatMessage msg = new ChatMessage(
                                        null,
                                        service.getService().getListener().getNick()
                                                + ": " + nick + ": " + data, null, 1);

                                // Color
                                msg.setNameColor(-5552196);

                                // Etiqueta
                                msg.setIconRes(R.drawable.arrow_hidden);

                                // Agregamos a la conversacion
                                room.addMessage(msg);

                                // Enviar notice
                                service.getService().getListener().sendNotice(nick, data);
                                // Refreshing scrolls the page to the new local line and updates
                                // the page's tab state.
                                refreshChat(room.getTitle());
                            }
                        }
                    }, 200L);

                    // Cerramos
                    noticeDialog.dismiss();
                }
            }
        };

        // Boton cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noticeDialog.cancel();
            }
        };

        // Construccion
        noticeDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.send_notice))
                .setView(v)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.send), buttonListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        noticeDialog.show();
    }

    /**
     * Adds a page for an existing conversation named target. A channel page is scrolled to only
     * when more than one chat exists; any exception from that scroll is ignored. The badge is
     * updated after the page is added. This method does not test for an existing page itself;
     * onResume tests before calling it.
     */
    @Override
    public void addChatPage(String target) {

        // Refrescamos
        if (messageListener != null) {
            // The listener hears of the call even if the adapter or conversation is missing.
            messageListener.onMessagesChanged();
        }

        // Evitamos navegar si no instancio adapter
        if (pagerAdapter != null) {

            // Si el tab esta cerrado
            ChatRoom room = chatsi.getConversation(target);
            // Without a conversation under this name, nothing is added.
            if (room != null) {

                // Agregamos pagina
                pagerAdapter.addPage(room);

                // Scroll a canal principal
                if (room.getKind() == 1) {
                    try {
                        if (chatsi.getChatCount() > 1) {
                            // With a single chat no scroll is requested.
                            scrollToChat(target);
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                // Actualizamos
                updateBadge();
            }
        }
    }

    // Mostramos menu
    @SuppressLint("InflateParams")
    public void showUserMenu(final ChatsiUser user) {
        // Cerramos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Menu for a private chat page. Rows by position: 0 closes the conversation, 1 clears it,
        // 2 loads the profile, 3 blocks the user, 4 adds a favorite.
        View v = mInflater.inflate(R.layout.dialog_menu, null);

        // Menu
        ListView roomMenu = v.findViewById(R.id.list);
        // Nick and hostmask are captured when the menu opens.
        final String theNick = user.getNick();
        final String theHost = user.getHostmask();

        // Items
        ArrayList<NamedInteger> menuItems = new ArrayList<>();
        final MenuAdapter mAdapter = new MenuAdapter(this, menuItems);

        // Opciones
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_close), R.drawable.times));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_clear), R.drawable.broom));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_profile), R.drawable.searchuser));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_block), R.drawable.denied));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_favorite), R.drawable.bookmark));

        // Aplicamos
        roomMenu.setAdapter(mAdapter);

        // Acciones
        roomMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Cerrar conversacion
                if (position == 0) {
                    // Closing moves the pager back one page.
                    closeRoom(theNick, true);

                    // Limpiar conversacion
                } else if (position == 1) {
                    // Clears the messages but keeps the page.
                    closeChat(theNick);

                    // Ver perfil
                } else if (position == 2) {
                    // Cancels any earlier profile load before starting this one.
                    dismissDialogs();
                    userInfoTask = new ProfileLoader(ChatActivity.this,
                            user, mainLayout);
                    userInfoTask.execute(user);

                    // Bloquear usuario
                } else if (position == 3) {
                    // blockUser already refreshes the lists; the refresh below runs a second time.
                    blockUser(theHost.toLowerCase(), theNick.toLowerCase());

                    // Actualizamos
                    service.getService().getListener().refreshLists();

                    // Agregar a favoritos
                } else if (position == 4) {
                    // The nick reaches addFavorite as shown, without lowercasing, unlike in showUser.
                    addFavorite(theNick);

                    // Actualizamos
                    service.getService().getListener().refreshLists();
                }

                // Cerramos dialogo
                userMenuSheet.dismiss();
            }
        });

        // Mostramos dialogo
        userMenuSheet = new BottomSheetDialog(this, UiUtils.getBottomSheetTheme(preferences.isDarkTheme()));
        userMenuSheet.setContentView(v);
        userMenuSheet.setCancelable(true);
        userMenuSheet.show();
    }

    /**
     * Clicks on the own nick are ignored. Code and level are read from the clicked message's text;
     * any failure in parsing or in opening the user is swallowed, so the click simply does
     * nothing.
     */
    @Override
    public void onNickClick(String prompt, String message) {
        // Blindaje propios
        if (service.getService().getListener().getNick().toLowerCase()
                .equalsIgnoreCase(prompt)) {
            return;
        }

        // Manejador de errores
        try {
            // Extraemos los datos del prompt
            String code = AppUtils.extractCode(message);
            // Both values go into a new user with an empty first field, the nick as prompt, code
            // as hostmask and level, then to openUserChat.
            int level = AppUtils.extractLevel(message);

            // Vista
            openUserChat(new ChatsiUser("", prompt, code, level));
        } catch (Exception e) {
            // Ignoramos
        }
    }

    /**
     * Offers nine reasons, a room field or a private-chat checkbox, and details. Reasons 0, 3 and
     * 8 only block the user; the others send a report to the server. Either way the nick is marked
     * reported so the user sheet will not offer reporting again.
     */
    public void showReportDialog(final String nick, final String hostmask) {
        // Cerramos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_report, null);

        // Layout items
        final AppCompatSpinner reasonSpinner = v.findViewById(R.id.report_reason);
        final EditText roomInput = v.findViewById(R.id.report_room);
        final CheckBox privateCheck = v.findViewById(R.id.report_pv);
        final EditText detailsInput = v.findViewById(R.id.report_details);
        Button reportButton = v.findViewById(R.id.report_button);

        // Motivos
        String[] reasons = {getResources().getString(R.string.report_0),
                getResources().getString(R.string.report_1),
                getResources().getString(R.string.report_2),
                getResources().getString(R.string.report_3),
                getResources().getString(R.string.report_4),
                getResources().getString(R.string.report_5),
                getResources().getString(R.string.report_6),
                getResources().getString(R.string.report_7),
                getResources().getString(R.string.report_8)};
        // The spinner's positions follow the order of the reasons array, and the click handler
        // maps those positions to fixed reason tags.
        reasonSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.item_spinner, reasons));

        // Enviar reporte
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag sent to the server is the fixed word for the position, not the localized
                // text shown.
                int selected = reasonSpinner.getSelectedItemPosition();

                // Algunos motivos solo bloquean al usuario
                boolean blockOnly = false;
                String reason;
                if (selected == 0) {
                    reason = "Lenguaje";
                    blockOnly = true;
                } else if (selected == 1) {
                    reason = "Sexo";
                } else if (selected == 2) {
                    reason = "Datos";
                } else if (selected == 3) {
                    reason = "Violencia";
                    blockOnly = true;
                } else if (selected == 4) {
                    reason = "Acoso";
                } else if (selected == 5) {
                    reason = "Menor";
                } else if (selected == 6) {
                    reason = "Publicidad";
                } else if (selected == 7) {
                    reason = "Estafa";
                } else if (selected != 8) {
                    // Only a position outside 0 to 8, such as AdapterView.INVALID_POSITION (-1),
                    // gives an empty tag.
                    reason = "";
                } else {
                    reason = "Flood";
                    blockOnly = true;
                }

                String details = detailsInput.getText().toString();
                // Details are required for every reason, including the block-only ones, even
                // though a block sends no details.
                if (details.isEmpty()) {
                    Toast.makeText(ChatActivity.this,
                            getResources().getString(R.string.report_alert_details), Toast.LENGTH_LONG).show();
                } else if (!privateCheck.isChecked() && roomInput.getText().toString().isEmpty()) {
                    Toast.makeText(ChatActivity.this,
                            getResources().getString(R.string.report_alert_room), Toast.LENGTH_LONG).show();
                } else {
                    // "PV" stands for a private chat here; otherwise the typed room is sent.
                    String room = privateCheck.isChecked() ? "PV" : roomInput.getText().toString();
                    // Block-only reasons block by lowercased hostmask and nick and refresh the
                    // lists; no toast is shown and nothing is reported.
                    if (blockOnly) {
                        blockUser(hostmask.toLowerCase(), nick.toLowerCase());
                        service.getService().getListener().refreshLists();
                    } else {
                        String text = "(" + reason + ") " + details;
                        Toast.makeText(ChatActivity.this,
                                getResources().getString(R.string.report_alert_send), Toast.LENGTH_LONG).show();
                        service.getService().getListener().sendReport(nick, room, text);
                    }
                    // Recorded under the lowercased nick, the key the user sheet checks.
                    new ReportedList().add(ChatActivity.this, nick.toLowerCase());
                    reportDialog.dismiss();
                }
            }
        });

        // Creamos dialogo
        reportDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(nick)
                .setView(v)
                .setCancelable(true)
                .create();

        // Mostramos
        reportDialog.show();
    }

    /**
     * Lists the given names sorted case-insensitively; tapping one inserts it, prefix stripped, at
     * the cursor.
     */
    @SuppressLint("SetTextI18n, InflateParams")
    public void showSearchResults(String[] results) {

        // Limpiamos dialogos abiertos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_search, null);

        // ListView
        ListView list;

        // Toolbar
        final TextView toolbarTitle = v.findViewById(R.id.toolbar_title);
        ImageButton toolbarClose = v.findViewById(R.id.toolbar_close);

        // Close
        if (darkTheme) {
            UiUtils.tintDrawable(this, toolbarClose.getDrawable(), R.color.colorTextDark);
        } else {
            UiUtils.tintDrawable(this, toolbarClose.getDrawable(), R.color.colorText);
        }

        // Cerrar
        toolbarClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });

        // Sorts the caller's array in place; the copied list is then sorted again with the same
        // order.
        Arrays.sort(results, String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> resultList = new ArrayList<>(
                Arrays.asList(results));
        Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);

        // The count comes from the array, so duplicates are counted.
        String resultCount = Integer.toString(results.length);

        // Items
        list = v.findViewById(R.id.searchlist);
        searchAdapter = new SearchAdapter(this, resultList);
        list.setAdapter(searchAdapter);

        // Toolbar
        toolbarTitle.setText(resultCount + " " + getResources().getString(R.string.results));

        // Listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The adapter returns the name at the tapped position; a null item inserts nothing
                // but still closes the dialog.
                String item = searchAdapter.getItem(position);
                if (item != null) {
                    AppUtils.insertAtCursor(AppUtils.stripPrefix(item), inputEditText);
                }

                searchDialog.dismiss();
            }
        });

        // Mostramos dialogo
        searchDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setView(v)
                .setCancelable(true)
                .create();

        searchDialog.show();
    }

    /**
     * The reason dialog ends in a quiet disconnect when accepted.
     */
    @Override
    public void onDisconnectedWithReason(String reason) {
        showDisconnectedDialog(reason);
    }

    /**
     * Menu for the server page. Rows by position: 0 disconnects (or shows the pending ad), 1
     * clears the page, 2 opens the room list.
     */
    @SuppressLint("InflateParams")
    public void showServerMenu() {
        // Cerramos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.dialog_menu, null);

        // Menu
        ListView roomMenu = v.findViewById(R.id.list);
        // The server page's title, captured when the menu opens, is what row 1 clears.
        final String channel = pagerAdapter.getPageData(
                viewPager.getCurrentItem()).getTitle();

        // Items
        ArrayList<NamedInteger> menuItems = new ArrayList<>();
        final MenuAdapter mAdapter = new MenuAdapter(this, menuItems);

        // Opciones
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_disconnect), R.drawable.plugdisconnect));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_clear), R.drawable.broom));
        menuItems.add(new NamedInteger(getResources().getString(
                R.string.user_roomlist), R.drawable.bullhorn));

        // Aplicamos
        roomMenu.setAdapter(mAdapter);

        // Acciones
        roomMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Desconectar
                if (position == 0) {
                    // Interstitial
                    if (service.getService().isAdReady()) {
                        // A ready ad replaces the disconnect prompt; disconnecting needs another
                        // tap afterwards.
                        showAdDialog();
                    } else {
                        showDisconnectDialog();
                    }

                    // Limpiar
                } else if (position == 1) {
                    closeChat(channel);

                    // Lista de canales
                } else if (position == 2) {
                    openRoomList();
                }

                // Cerramos dialogo
                roomMenuSheet.dismiss();
            }
        });

        // Mostramos dialogo
        roomMenuSheet = new BottomSheetDialog(this, UiUtils.getBottomSheetTheme(preferences.isDarkTheme()));
        roomMenuSheet.setContentView(v);
        roomMenuSheet.setCancelable(true);
        roomMenuSheet.show();
    }

    /**
     * Copies the current page's users into a new list, sorts it with sortUsers and hands it to the
     * registered listener; without a bound service nothing happens.
     */
    @Override
    public void refreshUserList() {
        if (service != null) {
            ArrayList<ChatsiUser> users = new ArrayList<>();
            ChatRoom room = pagerAdapter.getPageData(viewPager.getCurrentItem());
            // The copy keeps the listener's own collection unsorted.
            users.addAll(service.getService().getListener().getUsers(room.getTitle()));
            ArrayList<ChatsiUser> sorted = sortUsers(users);
            if (userListListener != null) {
                userListListener.onUsersUpdated(sorted);
            }
        }
    }

    /**
     * Replaces the override with the base context's configuration, keeping only its uiMode, so
     * only the night-mode part of the override takes effect.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // setTo copies every field, which is why uiMode is saved first and restored after.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Clears overlay fragments only when there are any.
     */
    @Override
    public void closeFragments() {
        // Cerramos fragments abiertos
        if (fragments.getFragmentCount() > 0) {
            fragments.clearFragments();
        }
    }

    /**
     * Jumps to the page without animation.
     */
    @Override
    public void selectPage(int position) {
        viewPager.setCurrentItem(position, false);
    }

    /**
     * The page is looked up 500 ms later, so a page added just before the call is found. An
     * unknown title leaves the pager where it is. scrollHandler is cleared at once, but the
     * posted runnable still runs.
     */
    public void scrollToChat(final String room) {
        // An empty title schedules nothing.
        if (!room.isEmpty()) {
            scrollHandler = new Handler();
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int index = pagerAdapter.indexOfName(room);
                    if (index >= 0) {
                        viewPager.setCurrentItem(index, false);
                        tabLayout.selectTab(tabLayout.getTabAt(index));
                    }
                }
            }, 500L);
            scrollHandler = null;
        }
    }

    /**
     * Case-insensitive test against the own nick, so no notice dialog opens for oneself.
     */
    @Override
    public void sendNoticeTo(String nick) {
        if (!nick.equalsIgnoreCase(service.getService().getListener().getNick())) {
            showNoticeDialog(nick);
        }
    }

    /**
     * Every snackbar shown through this method uses the red color, whatever the topic.
     */
    @Override
    public void showSnackbar(final String topic) {
        new SnackbarHelper(ChatActivity.this, mainLayout, topic, R.color.colorRed, Snackbar.LENGTH_LONG);
    }

    /**
     * Clears the stored messages first and then the page's adapter; if there is no page under that
     * title, the conversation stays cleared and the resulting exception is swallowed.
     */
    public void closeChat(String room) {
        ChatRoom chat = chatsi.getConversation(room);
        if (chat != null) {
            try {
                chat.clearMessages();
                pagerAdapter.getAdapterByName(chat.getTitle())
                        .clearMessages();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * The duplicate test is an exact contains on the stored list, so "Ana" and "ana" count as
     * different entries; the user sheet passes trimmed lower-case nicks, the private-chat menu
     * passes them unchanged.
     */
    @Override
    public void addFavorite(String nick) {
        // Cargamos
        FavoriteList favoriteList = new FavoriteList();
        List<String> favorites = favoriteList.load(this);

        // Si ya existe en la lista
        if (favorites != null && !favorites.isEmpty()) {
            // An existing entry only shows a notice; in all branches the lists are refreshed at
            // the end.
            if (favorites.contains(nick)) {
                new SnackbarHelper(ChatActivity.this, mainLayout,
                        getResources().getString(R.string.fav_already_exist) + " " + nick, R.color.colorGreen, Snackbar.LENGTH_LONG);
            } else {
                // Agregamos
                favoriteList.add(this, nick);

                new SnackbarHelper(ChatActivity.this, mainLayout,
                        getString(R.string.fav_add) + " " + nick, R.color.colorGreen, Snackbar.LENGTH_LONG);
            }
        } else {
            // Agregamos
            favoriteList.add(this, nick);

            new SnackbarHelper(ChatActivity.this, mainLayout,
                    getResources().getString(R.string.fav_add) + " " + nick, R.color.colorGreen, Snackbar.LENGTH_LONG);
        }

        // Actualizamos
        service.getService().getListener().refreshLists();
    }

    /**
     * Marks the chat with state 2 and closes its page, moving the pager back one page.
     */
    @Override
    public void denyQuery(String from) {
        new SnackbarHelper(ChatActivity.this, mainLayout, getResources().getString(
                R.string.alert_query_deny) + " " + from, R.color.colorRed, Snackbar.LENGTH_LONG);
        // The state is set lowercased, the same form openPrivateChat uses.
        chatsi.setChatState(from.toLowerCase(), 2);
        closeRoom(from, true);
    }

    /**
     * Sets the chat state back to 1, as openPrivateChat does, and keeps the page open.
     */
    @Override
    public void acceptQuery(String from) {
        new SnackbarHelper(ChatActivity.this, mainLayout, getResources().getString(
                R.string.alert_query_accept) + " " + from, R.color.colorGreen, Snackbar.LENGTH_LONG);
        chatsi.setChatState(from.toLowerCase(), 1);
    }

    /**
     * Only channels have a user list; private chats and the server page show the same error, and
     * an exception while showing the fragment shows a general error.
     */
    public void showUserList() {
        ChatRoom room = pagerAdapter.getPageData(viewPager.getCurrentItem());
        if (room.getKind() == 1) {
            // Intentamos mostrar el fragment
            try {
                showFragment("fragment_userlist");
            } catch (Exception e) {
                new SnackbarHelper(ChatActivity.this, mainLayout,
                        getResources().getString(R.string.alert_error_ocurred), R.color.colorRed, Snackbar.LENGTH_LONG);
            }
        } else if (room.getKind() == 2) {
            new SnackbarHelper(this, mainLayout,
                    getResources().getString(R.string.alert_error_userlist), R.color.colorRed, Snackbar.LENGTH_LONG);
        } else if (room.getKind() == 3) {
            new SnackbarHelper(this, mainLayout,
                    getResources().getString(R.string.alert_error_userlist), R.color.colorRed, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * The drawer is locked closed so swiping cannot open it; it opens only through toggleDrawer.
     * The header shows the saved nick and a photo loaded from the account or the default.
     */
    @SuppressLint("SetTextI18n")
    public void setupNavigation() {
        // Bloqueamos el swipe para abrirlo
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Listener de seleccion
        navigationView.setNavigationItemSelectedListener(navigationListener);

        // Vista de cabecera
        final View headerView = navigationView.getHeaderView(0);

        // Cargamos vistas
        profileNick = headerView.findViewById(R.id.profileNick);
        // These header views are read from the first header view of the navigation view.
        profilePhoto = headerView.findViewById(R.id.profilePhoto);
        TextView profileApp = headerView.findViewById(R.id.profileAppName);
        FAB headerQuit = headerView.findViewById(R.id.headerQuit);

        // Datos
        profileNick.setText(preferences.getMyNick());

        // Avatar
        if (preferences.isAuth()) {
            // loadPhoto checks the auth flag again and handles missing or empty photo addresses.
            loadPhoto();
        } else {
            loadProfilePhoto();
        }

        // Temas
        if (darkTheme) {
            navigationView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
            profileApp.setTextColor(getResources().getColor(R.color.colorMainDark));
        } else {
            navigationView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            profileApp.setTextColor(getResources().getColor(R.color.colorMain));
        }

        // Salir
        headerQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectDialog();
            }
        });
    }

    /**
     * The flag is ignored; dialogs are closed before the listener refreshes.
     */
    @Override
    public void onRoomListReady(boolean ready) {
        dismissDialogs();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public void showOptions(String[] names) {
        showSearchResults(names);
    }

    // Alternar drawer izquierdo
    public void toggleDrawer() {
        // Opens the drawer when closed and closes it when open.
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    } // Drawer

    /**
     * The count is set even when zero, but the view is shown only for counts above zero.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void setMentionCount(int size) {
        // Contador de alertas
        alertsView.setTitleText("" + size);

        if (size > 0) {
            alertsView.setVisibility(View.VISIBLE);
        } else {
            alertsView.setVisibility(View.GONE);
        }
    }

    /**
     * Brings this activity to the front with REORDER_TO_FRONT, then shows the pending ad or,
     * failing that, the disconnect prompt; the flag is not read.
     */
    @Override
    public void showQuitPrompt(boolean unused) {
        dismissDialogs();

        // Traemos la actividad al frente
        Intent intent = new Intent(this, ChatActivity.class);
        // REORDER_TO_FRONT reuses the running instance instead of creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        if (service.getService().isAdReady()) {
            showAdDialog();
        } else {
            showDisconnectDialog();
        }
    }

    // Intento de reconectar
    public void reconnect() {
        // Reintentamos conexion
        try {
            // Any failure while reconnecting is swallowed.
            service.getService().getListener().reconnect();
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Font size is stored in pixels and converted to sp for the input field.
     */
    @Override
    public void refreshViews() {
        inputEditText.setTextSize(UiUtils.pxToSp(this, Chatsi.getSettings().getFontSize()));
    }

    /**
     * Accept tries to reconnect; Cancel leaves through the quiet disconnect. The dialog cannot be
     * dismissed by tapping outside, and the flag is not read.
     */
    @Override
    public void showLostConnectionDialog(boolean reconnect) {
        // Limpiamos dialogos
        dismissDialogs();

        // Layout inflater
        LayoutInflater mInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View v = mInflater.inflate(R.layout.dialog_text, null);

        // Texto
        TextView textView = v.findViewById(R.id.text1);
        textView.setText(getResources().getString(
                R.string.dialog_lost_connection_text));

        // OK
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lostConnectionDialog.dismiss();
                reconnect();
            }
        };

        // Cancelar
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lostConnectionDialog.dismiss();
                disconnectQuietly();
            }
        };

        // Creamos alerta
        lostConnectionDialog = new MaterialAlertDialogBuilder(this, UiUtils.getNormalDialogTheme(darkTheme))
                .setTitle(getResources().getString(R.string.dialog_lost_connection_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), buttonListener)
                .setNegativeButton(getResources().getString(R.string.cancel), cancelListener)
                .create();

        // Mostramos
        lostConnectionDialog.show();
    }

    /**
     * A null photo address leaves the current image as it is; an empty one loads the default; any
     * other address is loaded with the default shown on error. All variants skip Picasso's caches
     * and crop to a circle.
     */
    public void loadPhoto() {
        if (preferences.isAuth()) {
            String photoUrl = preferences.getMyPic();
            if (photoUrl == null) {
                return;
            }
            if (photoUrl.isEmpty() && photoUrl.equals("")) {
                // Chosen when the saved address is empty.
                Picasso.with(this).load(R.drawable.photo_default).memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE).transform(new CropCircleTransformation()).noFade().into(profilePhoto);
            } else {
                // A download failure falls back to the default image.
                Picasso.with(this).load(photoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.drawable.photo_default).transform(new CropCircleTransformation()).noFade().into(profilePhoto);
            }
        } else {
            Picasso.with(this).load(R.drawable.photo_default).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(new CropCircleTransformation()).noFade().into(profilePhoto);
        }
    }

    /**
     * After 15 seconds, shows the given text in a red snackbar on the footer that stays until
     * dismissed; empty text shows nothing.
     */
    @Override
    public void showWelcome(final String nick) {
        if (!nick.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SnackbarHelper(ChatActivity.this, footerLayout, nick, R.color.colorRed, Snackbar.LENGTH_INDEFINITE);
                }
            }, 15000L);
        }
    }

    // Mostramos el interstitial si esta listo
    public void showInterstitial() {
        // Shown only with Play Services present, the ad marked ready and an ad object available.
        if (AppUtils.hasPlayServices(this) && service.getService().isAdReady()
                && service.getService().getAd() != null) {
            service.getService().getAd().show(this);
        }
    }

    /**
     * Redraws the named conversation and scrolls to its end, then sets the tab state from the last
     * message: type 1 gives state 5, any other type state 3. Unknown rooms, missing pages and
     * empty conversations stop before the redraw.
     */
    @Override
    public void refreshChat(String room) {
        // Refrescamos
        if (messageListener != null) {
            messageListener.onMessagesChanged();
        }

        ChatRoom chat = chatsi.getConversation(room);
        if (chat == null) {
            return;
        }

        ChatMessageAdapter page = pagerAdapter.getAdapterByName(room);
        if (page == null) {
            return;
        }

        ChatMessage last = chat.getLastMessage();
        if (last == null) {
            return;
        }

        // Redraw and scroll happen before the state is set.
        page.notifyAndScroll();

        // Marcamos el tab segun el tipo del ultimo mensaje
        if (last.getType() == 1) {
            // Only type 1 gives state 5; every other type gives 3.
            chat.setState(5);
        } else {
            chat.setState(3);
        }
    }

    /**
     * Inserts at the cursor position rather than at the end of the text.
     */
    public void insertNick(String nick) {
        AppUtils.insertAtCursor(nick, inputEditText);
    }

    /**
     * Counters are shared by all targets. The first message opens a 10 second window; each message
     * inside it raises the count. A message that finds the count above 3 while the window is open
     * blocks its target for 30 s. Example: messages 1 to 4 raise the count to 4; the fifth, still
     * sent, then blocks the target, and the sixth is refused by sendMessage.
     */
    public void checkFlood(final String target) {
        // Valores por defecto
        if (floodStart == 0L) {
            // The window starts at the first message after a reset.
            floodStart = System.currentTimeMillis();
        }

        // Evaluamos flood
        if (System.currentTimeMillis() < (floodStart + 10000L)
                && floodCount > 3) {

            // Protegemos canal
            new SnackbarHelper(ChatActivity.this, footerLayout,
                    getResources().getString(R.string.alert_send_flood), R.color.colorRed, Snackbar.LENGTH_LONG);

            // Si no existe en lista
            if (!floodBlockedTargets.contains(target)) {
                // The target is listed once; a second detection for the same title does not start
                // another release timer.
                floodBlockedTargets.add(target);

                // Retardar liberacion
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Quitamos de lista
                        floodBlockedTargets.remove(target);

                        // Reestablecemos valores
                        floodStart = 0L;
                        // The release also resets the shared counters, so a new window starts with
                        // the next message.
                        floodCount = 0;
                    }
                }, 30000L);
            }

            // Ignoramos mensajes despejados
        } else if (System.currentTimeMillis() > (floodStart + 10000L)) {
            // A message after the window has expired resets the counters without being counted
            // itself.
            floodStart = 0L;
            floodCount = 0;

        } else {
            // Counting happens only inside an open window and below the limit.
            floodCount++;
        }
    }

    public void registerReceivers() {
        // New receivers are created on each call and replace the fields; each receiver is
        // registered once per action, and unregisterReceivers removes each receiver with one call,
        // covering all its actions.
        conversationReceiver = new ConversationReceiver(this);
        adReceiver = new AdReceiver(this);
        serverReceiver = new ServerReceiver(this);

        // Conversacion
        registerReceiver(conversationReceiver, new IntentFilter("broadcast.conversation.message"));
        // The conversation receiver handles new messages, new conversations and removals.
        registerReceiver(conversationReceiver, new IntentFilter("broadcast.conversation.new"));
        registerReceiver(conversationReceiver, new IntentFilter("broadcast.conversation.remove"));

        // Ads
        registerReceiver(adReceiver, new IntentFilter("broadcast.ad.ready"));

        // Servidor
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.mentions"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.snack"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.toast"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.welcome"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.channels"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.banned"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.kicked"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.glined"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.reconnect"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.connect"));
        registerReceiver(serverReceiver, new IntentFilter("broadcast.server.quit"));
    }

    /**
     * Snackbars and overlays from other parts of the app anchor to mainLayout through this.
     */
    @Override
    public View getRootView() {
        return mainLayout;
    }

    /**
     * Starts the service with its start action, as a foreground service from Android O on and as a
     * plain service before that, then binds with BIND_AUTO_CREATE and BIND_IMPORTANT; the binder
     * arrives later in onServiceConnected.
     */
    public void startChatService() {
        Intent serviceIntent = new Intent(this,
                ChatsiService.class);
        serviceIntent
                .setAction("ACTION_START_FOREGROUND_SERVICE");

        // Versiones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a service started from the background must be started as a
            // foreground service.
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // bindiamos
        bindService(serviceIntent, this, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    /**
     * Title of the page currently shown; expects a page at the current position.
     */
    public String getCurrentChatName() {
        return pagerAdapter.getPageData(viewPager.getCurrentItem()).getTitle();
    }

    /**
     * Shows the ban dialog, which forgets the saved channel.
     */
    @Override
    public void onChannelBanned(String channel) {
        showBanDialog(channel);
    }

    /**
     * Must follow registerReceivers; unregistering a receiver that is not registered throws
     * IllegalArgumentException, which the disconnecting flag keeps onDestroy from doing.
     */
    public void unregisterReceivers() {
        unregisterReceiver(conversationReceiver);
        unregisterReceiver(adReceiver);
        unregisterReceiver(serverReceiver);
    }

    /**
     * Callers pass the trimmed, lower-case nick.
     */
    public boolean isFavorite(String nick) {
        return FavoriteList.isFavorite(nick, this);
    }

    /**
     * Request code 1 is the account screen started from the drawer; after any result other than
     * cancelled, the header photo is reloaded when the user is signed in.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (responseCode == RESULT_CANCELED) {
            return;
        }

        // Only the account screen uses code 1 here.
        if (requestCode == 1) {
            if (preferences.isAuth()) {
                loadPhoto();
            }
        }
    }

    /**
     * Back closes overlay fragments first, then the drawer; otherwise dialogs are closed and the
     * home screen is brought up, so this activity and the chat service keep running instead of
     * finishing.
     */
    @Override
    public void onBackPressed() {
        // Cerramos fragments abiertos primero
        if (fragments.getFragmentCount() > 0) {
            // Clearing fragments consumes the back press.
            fragments.clearFragments();
        } else {
            // Menu
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {

                // Cerramos dialogo
                dismissDialogs();

                // Minimizamos
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                // A HOME intent with NEW_TASK sends the app to the background like the home
                // button.
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }
    } // Backpressed

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Settings, night mode and theme come before setContentView because the theme must be set
     * before views are inflated. Views are found, listeners wired and the pager adapter set; then
     * the drawer is set up, the emoji button disabled until initEmojiKeyboard enables it,
     * receivers registered before the service is started and bound, and the theme colors and
     * first-run tutorial applied last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adaptar tema principal
        preferences = new AppSettings(this);
        darkTheme = preferences.isDarkTheme();
        // darkTheme is read once here and drives every later color choice.
        Chatsi.applyNightMode(darkTheme, this);

        // Asignamos theme
        this.setTheme(UiUtils.getMainTheme(darkTheme));

        // Extendemos vistas
        setContentView(R.layout.layout_chat);

        // Cargamos instancia principal
        chatsi = Chatsi.getInstance();

        // Aplicador de links
        inputHelper = new LinkActions(this);

        // Componentes UI
        mainLayout = findViewById(R.id.main);
        footerLayout = findViewById(R.id.footer);

        // Menu lateral
        drawerLayout = findViewById(R.id.drawer_chat);
        navigationView = findViewById(R.id.main_menu);

        // Cargamos vistas
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        // Inflamos componentes
        sendButton = findViewById(R.id.button_send);
        searchButton = findViewById(R.id.button_search);
        emoticonButton = findViewById(R.id.button_emoticon);
        menuButton = findViewById(R.id.button_menu);
        usersButton = findViewById(R.id.button_users);
        moreButton = findViewById(R.id.button_more);
        closeButton = findViewById(R.id.button_close);
        badgeView = findViewById(R.id.badge);
        alertsView = findViewById(R.id.alerts);
        badgeContent = findViewById(R.id.badge_content);

        // Inflamos el administrador de fragmentos aqui
        fragments = new FragmentNavigator(this, mainLayout);

        // Controles
        inputEditText = findViewById(R.id.input);
        // The Enter key sends the message.
        inputEditText.setOnKeyListener(keyListener);

        // Modificamos el texto
        inputEditText.setTextSize(UiUtils.pxToSp(ChatActivity.this, Chatsi.getSettings().getFontSize()));

        // Tabs
        tabLayout.setupWithViewPager(viewPager);

        // Aplicamos el adaptador
        pagerAdapter = new ChatPagerAdapter(this);
        // The adapter must exist before the page-change listener, which casts the pager's adapter.
        viewPager.setAdapter(pagerAdapter);

        // Listener
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Listeners
        searchButton.setOnClickListener(searchClickListener);
        sendButton.setOnClickListener(sendListener);
        sendButton.setOnLongClickListener(emojiLongClickListener);
        menuButton.setOnClickListener(drawerToggleListener);
        usersButton.setOnClickListener(usersClickListener);
        moreButton.setOnClickListener(menuClickListener);
        closeButton.setOnClickListener(closeRoomListener);
        emoticonButton.setOnClickListener(emojiClickListener);
        // Tapping the badge opens the tab list fragment or the pending ad.
        badgeContent.setOnClickListener(tabsClickListener);

        // Menu lateral
        setupNavigation();

        // Iniciamos con el teclado desactivado
        emoticonButton.setEnabled(false);
        // Receivers, service start and theme follow, in that order.
        initEmojiKeyboard();

        // Inicializamos Receivers
        registerReceivers();

        // Iniciamos el servicio
        startChatService();

        // Aplicamos tema
        applyTheme();

        // Tutorial primer uso
        showTutorial();
    } // OnCreate

    /**
     * Dialogs are closed first. Unless a disconnect is already tearing down, receivers are
     * unregistered, the binder dropped and the service unbound, leaving it running for a later
     * return.
     */
    @Override
    public void onDestroy() {
        // Cerramos dialogos
        dismissDialogs();

        // When disconnecting, disconnectAndFinish has already unregistered and unbound.
        if (!disconnecting) {

            // Quitamos Receivers
            unregisterReceivers();

            // Liberamos panel
            service = null;

            // Quitamos servicio
            unbindService(this);
        }

        super.onDestroy();
    } // Destroy

    /**
     * Marks the app hidden, asks the service to hold its wake lock while hidden, removes input
     * focus and lets the screen turn off.
     */
    @Override
    public void onPause() {
        super.onPause();

        chatsi.setVisible(false);
        if (service != null) {
            // The wake lock keeps the connection alive while this screen is not visible.
            service.getService().setWakeLockHeld(true);
        }

        // Ocultar el teclado
        inputEditText.clearFocus();

        // Permitimos apagar la pantalla
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } // Pause

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reconciles pages with chatsi's rooms: missing pages are added, mentions are acknowledged for
     * rooms in state 2 with unread messages, and pages whose room is gone are removed. Then the
     * app is marked visible, the wake lock released, focus cleared and the screen kept on.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Actualizo menu
        Collection<ChatRoom> sessions = chatsi.getRooms();

        // check pager adapter
        for (ChatRoom room : sessions) {
            // The title identifies both the page and the conversation.
            final String name = room.getTitle();

            // A chat with no page under its title gets its page back through addChatPage,
            // which also updates the badge.
            if (pagerAdapter.getAdapterByName(name) == null && pagerAdapter.indexOfName(name) == -1) {
                addChatPage(name);
            }

            // Marcar como actualizado
            if (room.getState() == 2 && room.getUnreadCount() > 0) {
                // Tells the service to mark that room's mentions as seen.
                Intent intent = new Intent(this, ChatsiService.class);
                intent.setAction("ACTION_ACK_NEW_MENTIONS");
                intent.putExtra("MENTIONS_NAME", name);
                startService(intent);
            }
        }

        // check Adapters size
        int count = pagerAdapter.getCount();
        // Stale pages are looked for only when there are more pages than rooms.
        if (count > sessions.size()) {

            // Iterate pager count
            for (int i = 0; i < count; i++) {
                // Uses the rooms collection's contains, so a page counts as stale when its room
                // object is no longer held by chatsi.
                if (!sessions.contains(pagerAdapter.getPageData(i))) {
                    pagerAdapter.removePage(i);
                    count--;
                    // Stepping back keeps the next page from being skipped; with four pages and
                    // the one at index 1 stale, it is removed, count drops to 3 and the loop
                    // checks index 1 again, which now holds the former third page.
                    i--;
                }
            }
        }

        // Marked visible after the pages are in step.
        chatsi.setVisible(true);
        if (service != null) {
            service.getService().setWakeLockHeld(false);
        }

        // Ocultar el teclado
        inputEditText.clearFocus();

        // Mantenemos la pantalla encendida
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } // Resume

    /**
     * Stores the binder. Only when the connection state is 3 and the launching intent carries
     * "chat_start_service" is the state set to 1 and a connection started.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service returns a ServiceBinder, which the cast relies on.
        service = (ServiceBinder) binder;

        // Conectamos si se solicita
        if (chatsi.getConnectionState() == 3 && getIntent().hasExtra("chat_start_service")) {
            // The state is set before startConnect so the check above does not start a second
            // connection.
            chatsi.setConnectionState(1);
            service.getService().startConnect();
        }
    } // Connected

    /**
     * Outside a disconnect the binder is kept, so later calls still go through it.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (disconnecting) {
            service = null;
        }
    } // Disconnected

    /**
     * Stops the ad timer while the binder is still there, then stops the service with its stop
     * action and unbinds.
     */
    public void stopChatService() {
        // Detenemos temporizador de anuncios
        if (service != null) {
            service.getService().stopAdTimer();
        }

        // Detenemos el servicio
        Intent serviceIntent = new Intent(this,
                ChatsiService.class);
        serviceIntent
                .setAction("ACTION_STOP_FOREGROUND_SERVICE");
        // The stop action tells the service to leave foreground mode.
        stopService(serviceIntent);

        // Quitamos el bind
        unbindService(this);
    }

    /**
     * Shown near the top of the screen, 50 pixels down.
     */
    @Override
    public void showToast(String channel) {
        Toast toast = Toast.makeText(this, channel, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.show();
    }

    /**
     * Before initEmojiKeyboard's delayed setup runs, emojiController is null and nothing happens.
     */
    public void toggleEmoji() {
        // Alternamos teclados
        if (emojiController != null) {
            if (!emojiController.isShowing()) {
                emojiController.show();
            } else {
                emojiController.dismiss();
            }
        }
    }

    /**
     * Shows the chat count minus one, so with three chats the badge reads 2, and tells the adapter
     * to redraw the tabs.
     */
    @SuppressLint("SetTextI18n")
    public void updateBadge() {
        // The count comes from chatsi, not from the pager.
        badgeView.setTitleText("" + (chatsi.getChatCount() - 1));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the overlay fragment for one of five names, compared ignoring case; unknown names do
     * nothing and any exception is swallowed.
     */
    public void showFragment(String id) {
        try {
            if (id.equalsIgnoreCase("fragment_help")) {
                fragments.showFragment(new HelpFragment(), "fragment_help");
            } else if (id.equalsIgnoreCase("fragment_roomlist")) {
                fragments.showFragment(new RoomListFragment(), "fragment_roomlist");
            } else if (id.equalsIgnoreCase("fragment_settings")) {
                fragments.showFragment(new SettingsFragment(), "fragment_settings");
            } else if (id.equalsIgnoreCase("fragment_tablist")) {

                Bundle args = new Bundle();
                // The tab list receives the own nick, which needs a bound service.
                args.putString("my.nick", service.getService().getListener().getNick());
                Fragment f = new TabsFragment();
                f.setArguments(args);
                fragments.showFragment(f, "fragment_tablist");
            } else if (id.equalsIgnoreCase("fragment_userlist")) {

                // Argumentos
                Bundle args = new Bundle();
                // The user list receives the current page's title.
                args.putString("userlist_name", getCurrentChatName());

                // Creamos el fragment
                Fragment f = new UserListFragment();
                f.setArguments(args);
                fragments.showFragment(f, "fragment_userlist");
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Called by the fragment that wants room-list refreshes.
     */
    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setUserListListener(UserListListener userListListener) {
        this.userListListener = userListListener;
    }

    /**
     * Finds the page by trimmed title. If found, its mentions are acknowledged; a channel is also
     * left on the server and dropped from the saved list. The page and conversation are removed
     * unless the page is the server page. When closing is true, the pager moves to the previous
     * page.
     */
    @Override
    public void closeRoom(String room, boolean closing) {
        // Refrescamos menu secundario
        if (messageListener != null) {
            messageListener.onMessagesChanged();
        }

        // Nombre limpio
        String name = room.trim();

        // Indice de chat
        int index = pagerAdapter.indexOfName(name);
        // Looked up with the index before it is tested; the block below runs only for a found
        // page.
        ChatRoom theChat = pagerAdapter.getPageData(index);

        // Si existe
        if (index != -1) {

            // Marcar como actualizado
            Intent intent = new Intent(this, ChatsiService.class);
            // The service is told the room's mentions are handled, since its page is going away.
            intent.setAction("ACTION_ACK_NEW_MENTIONS");
            intent.putExtra("MENTIONS_NAME", name);
            startService(intent);

            // Salimos de canal
            if (theChat.getKind() == 1) {
                // Only channels are parted and removed from the saved list.
                service.getService().getListener().partChannel(name);
                removeChannel(name);
            }

            // Cerramos pagina
            if (theChat.getKind() != 3 && chatsi.getChatCount() > 0) {
                // The server page is kept, and a page is removed only while chatsi still counts
                // chats.
                pagerAdapter.removePage(index);
                chatsi.removeChat(name);
                updateBadge();
            }

            // En privados o al cerrar
            if (closing) {
                // Moves to the previous page; for the first page this is -1, which ViewPager
                // treats as 0.
                viewPager.setCurrentItem(index - 1, false);
            }
        }
    }

    /**
     * May return null before binding or after onDestroy.
     */
    @Override
    public ServiceBinder getServiceBinder() {
        return service;
    }

    @Override
    public void onConnected(boolean connected) {
    }

    // Receivers
    ConversationReceiver conversationReceiver;
    /**
     * Set by registerReceivers and read by unregisterReceivers.
     */
    AdReceiver adReceiver;
    ServerReceiver serverReceiver;

    // Boton buscar: lista de usuarios o completa nick
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        // With an empty input, shows the current page's names; with text, completes the typed nick
        // against that page.
        @Override
        @SuppressLint("RestrictedApi")
        public void onClick(View arg0) {
            // Blindaje de escritura
            if (inputEditText.getText() == null) {
                return;
            }

            // Whitespace-only input counts as empty.
            if (inputEditText.getText().toString().trim().equals("")) {

                // Traemos usuarios
                String[] names = service.getService().getListener()
                        .getNames(
                                pagerAdapter.getPageData(
                                        viewPager.getCurrentItem()).getTitle());

                // Mostramos
                if (names != null) {
                    showOptions(names);
                }

                // Con texto
            } else {
                // Completamos si necesario
                inputHelper.completeMention(inputEditText,
                        pagerAdapter.getPageData(viewPager.getCurrentItem()),
                        service);
            }
        }
    }; // Search onClick

    // Paperplane
    View.OnClickListener sendListener = new View.OnClickListener() {
        // Same path as the Enter key.
        @Override
        public void onClick(View v) {

            // Blindaje de escritura
            if (inputEditText.getText() == null) {
                return;
            }

            // Enviamos datos
            sendMessage(inputEditText.getText().toString());
        }
    };

    // Larga
    View.OnLongClickListener emojiLongClickListener = new View.OnLongClickListener() {
        // Returning true consumes the long press so no click follows.
        @Override
        public boolean onLongClick(View v) {
            toggleEmoji();

            return true;
        }
    };

    // Emoticonos
    View.OnClickListener emojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleEmoji();
        }
    };

    // Menu
    View.OnClickListener drawerToggleListener = new View.OnClickListener() {
        // A pending ad takes the tap instead of the drawer.
        @Override
        public void onClick(View v) {
            // Anuncio pendiente
            if (service.getService().isAdReady()) {
                showAdDialog();
            } else {
                toggleDrawer();
            }
        }
    };

    // Usuarios
    View.OnClickListener usersClickListener = new View.OnClickListener() {
        // A pending ad takes the tap instead of the user list.
        @Override
        public void onClick(View v) {
            if (service.getService().isAdReady()) {
                showAdDialog();
            } else {
                showUserList();
            }
        }
    };

    // Cerrar
    View.OnClickListener closeRoomListener = new View.OnClickListener() {
        // Channels ask for confirmation before closing; other pages close at once.
        @Override
        public void onClick(View arg0) {
            ChatRoom room = pagerAdapter.getPageData(
                    viewPager.getCurrentItem());

            if (room != null) {
                // The server page goes to closeRoom as well, which keeps the page but still moves
                // back one page.
                if (room.getKind() == 1) {
                    showCloseRoomDialog(room);
                } else {
                    // Private pages close without a prompt.
                    closeRoom(room.getTitle(), true);
                }
            }
        }
    };

    // Menu de canal
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Picks the menu for the current page's kind: server, channel or private chat.
        @Override
        public void onClick(View arg0) {

            // Room seleccionado
            ChatRoom room = pagerAdapter.getPageData(
                    viewPager.getCurrentItem());

            // Server
            if (room.getKind() == 3) {
                // Kind 3 is the server page.
                showServerMenu();
            } else if (room.getKind() == 1) {
                showChannelMenu();
            } else if (room.getKind() == 2) {
                ChatsiUser roomUser = new ChatsiUser("", room.getTitle(), room.getSubtitle(),
                        room.getPriority());
                showUserMenu(roomUser);
            }
        }
    };

    // Menu de tab
    View.OnClickListener tabsClickListener = new View.OnClickListener() {
        // A pending ad takes the tap instead of the tab list.
        @Override
        public void onClick(View arg0) {

            // Si hay anuncio listo
            if (service.getService().isAdReady()) {
                showAdDialog();
            } else {
                showFragment("fragment_tablist");
            }
        }
    };

    // Logica de navegacion
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        // Handles drawer items by id; the drawer is closed after any item and the item is reported
        // as handled.
        @SuppressLint("NonConstantResourceId")
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            // Que tipo de item cliqueo?
            switch (menuItem.getItemId()) {

                // Cuenta
                case R.id.nav_account:
                    // Request code 1 is what onActivityResult checks to reload the photo.
                    startActivityForResult(new Intent(ChatActivity.this, CuentaActivity.class), 1);
                    break;

                // Bloqueados
                case R.id.nav_blocks:
                    showBlockList();
                    break;

                // Change nick
                case R.id.nav_changenick:
                    showNickDialog();
                    break;

                // Lista de canales
                case R.id.nav_channellist:
                    openRoomList();
                    break;

                // Disconnect
                case R.id.nav_disconnect:
                    showDisconnectDialog();
                    break;

                // Favoritos
                case R.id.nav_favorites:
                    showFavorites();
                    break;

                // Ayuda
                case R.id.nav_help:
                    showFragment("fragment_help");
                    break;

                // Reconectar
                case R.id.nav_reconnect:
                    reconnect();
                    break;

                // Settings
                case R.id.nav_settings:
                    showFragment("fragment_settings");
                    break;

                default:
                    break;
            }

            // Cerramos
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // Closed after every item, including ones that opened a dialog.
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            // Returning true marks the item as selected.
            return true;
        } // Item selected
    }; // Navigation listener

    // Listener de pagina seleccionada
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
            // Do nothing
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Do nothing
        }

        // The page that was current gets state 1, the newly shown page state 2 and becomes
        // chatsi's current chat; if it has unread messages, the service is told to acknowledge its
        // mentions first.
        @Override
        public void onPageSelected(int position) {
            // Item actual
            int tabCurrent = viewPager.getCurrentItem();

            // Adapter de tabs
            ChatPagerAdapter pager = (ChatPagerAdapter) viewPager
                    .getAdapter();
            if (pager != null) {

                // Objetos de los tabs
                ChatRoom room = pager.getPageData(tabCurrent);
                ChatRoom oldRoom = chatsi.getConversation(chatsi.getCurrentChat());

                // Marcamos tab anterior
                if (oldRoom != null) {
                    // The previous page is found through chatsi's current chat name, which is
                    // updated at the end of this method.
                    oldRoom.setState(1);
                }

                // Marcar como actualizado
                if (room.getUnreadCount() > 0) {
                    // Unread mentions are acknowledged only when there are any.
                    Intent intent = new Intent(ChatActivity.this,
                            ChatsiService.class);
                    intent.setAction("ACTION_ACK_NEW_MENTIONS");
                    intent.putExtra("MENTIONS_NAME",
                            room.getTitle());
                    startService(intent);
                }

                // Marcamos la visualizacion
                room.setState(2);

                // Marcamos nuevo tab como actual
                chatsi.setCurrentChat(room.getTitle());
            }
        } // Selected
    };

    /**
     * Posts the lowercased nick to the remote profile service in the background and reads STATUS
     * from the JSON answer. Status 1 means the nick is registered and a snackbar is shown; any
     * other value, including the 0 used for a missing or unreadable answer, goes on to change the
     * nick.
     */
    @SuppressLint("StaticFieldLeak")
    private class NickCheckTask extends AsyncTask<String, Void, Integer> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        String nick;
        // Estado
        int status = 0;

        @Override
        protected Integer doInBackground(String... params) {
            // Only the first parameter is used.
            nick = params[0];

            // Http
            HttpPoster httpPoster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<>();

            // Añadimos parametros al POST
            postData.put("nombre", nick.toLowerCase());

            // Lanzamos peticion
            String response = httpPoster.post("https://www.profiles.example/app/check.php", postData);

            // Evaluamos respuesta
            if (response != null) {
                // A parse error or a missing STATUS key leaves status at 0.
                try {
                    // Recibimos estado
                    status = new JSONObject(response).getInt("STATUS");

                } catch (Exception e) {
                    // Failures are treated as not registered, so the change goes ahead.
                    status = 0;
                }
            } else {
                status = 0;
            }
            // Devolvemos status
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Nick en uso
            if (status.intValue() == 1) {

                // onPostExecute already runs on the main thread, so the runnable runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Limpiamos
                        dismissDialogs();

                        new SnackbarHelper(ChatActivity.this, mainLayout, getResources().getString(
                                R.string.login_nick_registered), R.color.colorRed, Snackbar.LENGTH_LONG);
                    }
                });

                // Cambiamos nick
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Limpiamos
                        dismissDialogs();

                        // The binder may be gone by the time the answer arrives; then the nick is
                        // not changed.
                        if (service != null) {

                            // Cambiar nickname
                            service.getService().getListener().changeNick(nick);
                        }
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
