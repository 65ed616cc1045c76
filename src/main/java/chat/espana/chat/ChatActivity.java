/*
 * Drives the main chat screen. onCreate builds the views, starts and binds the chat service, and
 * registers this activity's annotated handlers on the event bus. The handlers mostly hop to the UI
 * thread through runnables that each carry a numeric action code. Connection and conversation
 * state live in the shared Chatsi instance (connstate, quitflag, binder, conversations,
 * currentRoom), which this activity reads and mutates. Outgoing text passes through sendMessage's
 * filters and flood counter before going to the service connection. Every show* dialog method
 * first calls dismissAllDialogs, so at most one of the tracked dialogs is open at a time.
 */
package chat.espana.chat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n0_2;
import androidx.lifecycle.p0_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.account.AccountActivity;
import chat.espana.core.ChatsiService;
import chat.espana.emoji.EmojiEditText;
import chat.espana.views.RoundedLetterView;

import com.google.android.gms.internal.ads.bi0;
import com.google.android.gms.internal.ads.do0;
import com.google.android.gms.internal.ads.sb0;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import d.c_2;

import e3.ProfileTask;

import f.i_2;
import f.p_2;
import f.s_2;

import g1.ChatKeyListener;

import g3.Account;
import g3.Conversation;
import g3.MainMenuItem;
import g3.Message;
import g3.UserInfo;
import g3.UserMenuItem;

import h3.ThemeManager;

import i3.NickColors;
import i3.TextFormatter;

import j3.ConversationListView;

import j5.f_2;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import l.c3_2;
import l.h3_2;
import l.m2_2;

import l2.FragmentNavigator;

import l7.UserFlags;

import m2.UpdateSizeRunnable;

import o2.ActivityHandler;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.android.AndroidComponentsImpl;

import p1.k1_2;
import p1.r0_2;

import p6.Styles;

import q0.AccountResultCallback;

import t2.ConversationAdapter;
import t2.MenuGridAdapter;
import t2.ReportReasonAdapter;
import t2.RoomPagerAdapter;
import t2.UserMenuAdapter;

import v2.AdLoadEvent;
import v2.AddConversationEvent;
import v2.AddMessageEvent;
import v2.BackFragmentEvent;
import v2.DialogUserEvent;
import v2.GetRoomsEvent;
import v2.JoinRoomEvent;
import v2.MessageClickEvent;
import v2.MessageLongClickEvent;
import v2.OpenQueryEvent;
import v2.ProfileBlockEvent;
import v2.ProfileFriendEvent;
import v2.ProfileReportEvent;
import v2.ProfileUserEvent;
import v2.QueryAcceptEvent;
import v2.QueryDenyEvent;
import v2.RemoveConversationEvent;
import v2.SelectEvent;
import v2.SendNoticeEvent;
import v2.ServerBannedEvent;
import v2.ServerConnectEvent;
import v2.ServerGlineEvent;
import v2.ServerKickedEvent;
import v2.ServerMentionsEvent;
import v2.ServerNickChangeEvent;
import v2.ServerQuitEvent;
import v2.ServerReconnectEvent;
import v2.ServerRoomListReadyEvent;
import v2.ServerSnackMessageEvent;
import v2.ServerToastEvent;
import v2.ServerWelcomeEvent;
import v2.SettingsBatteryEvent;
import v2.SettingsChangeSizeEvent;
import v2.SettingsEnablePvEvent;
import v2.SettingsNotificationEvent;
import v2.SettingsRestartEvent;
import v2.SnackBarEvent;
import v2.TagEvent;
import v2.UserListEvent;

import w2.ActionRunnable;
import w2.ClickListener;
import w2.DialogClickListener;
import w2.LongClickListener;
import w2.MenuItemClickListener;
import w2.PageChangeListener;
import w2.ProfileCallback;
import w2.ReportClickListener;
import w2.RestartRunnable;
import w2.RoomListAdapter;
import w2.RoomListFragment;
import w2.SettingsFragment;
import w2.TabListFragment;
import w2.TargetRunnable;
import w2.UnusedHolderA;
import w2.UnusedHolderB;
import w2.UserDialogClickListener;
import w2.UserListFragment;
import w2.UserMenuClickListener;
import w2.WebFragment;
import w2.WrapRunnable;

import x2.ChatBinder;

import y2.EmojiParser;
import y2.EmojiPopup;

import y4.EventBusProvider;

@SuppressWarnings("deprecation")
public class ChatActivity extends s_2 implements ServiceConnection {

    /**
     * Set once in the static initializer and never reassigned.
     */
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
    }

    public FloatingActionButton sendButton;
    public RelativeLayout footer;
    public FrameLayout mainLayout;
    public MaterialButton emoticonButton;
    public MaterialButton labelButton;
    public EmojiEditText inputEdit;
    public MaterialCardView inputCard;
    public ThemeManager settings;
    public MaterialButton menuButton;
    public MaterialButton usersButton;
    public MaterialButton leftButton;
    public MaterialButton rightButton;
    public MaterialButton closeButton;
    public MaterialButton moreButton;
    public f_2 bottomdialog;
    public TabLayout tabLayout;
    public ViewPager pager;
    public RelativeLayout progressLayout;
    public RelativeLayout badgeLayout;
    public RelativeLayout mainMenuLayout;
    public RoundedLetterView alertsView;
    public RoundedLetterView badgeView;
    public RoomPagerAdapter roomList;
    /**
     * Read once from settings in onCreate and used to pick the theme, colors and dialog
     * backgrounds, so a theme change takes effect only on a new activity instance.
     */
    public boolean darkTheme;
    /**
     * Assigned `this` in onCreate; sendMessage and the dialog builders reach the activity through
     * it.
     */
    public ChatActivity context;
    /**
     * Each dialog field below holds the last dialog shown of its kind, so dismissAllDialogs can
     * close it later.
     */
    public p_2 alertdialog;
    public p_2 notifydialog;
    public p_2 menudialog;
    public p_2 warningdialog;
    public p_2 infodialog;
    public p_2 optiondialog;
    public p_2 pendingdialog;
    public p_2 adsdialog;
    public p_2 querydialog;
    public p_2 bandialog;
    public p_2 kickdialog;
    public p_2 reportdialog;
    public p_2 blockdialog;
    public p_2 blockedDialog;
    public p_2 ignoredialog;
    public p_2 userdialog;
    public p_2 disconnectDialog;
    public p_2 searchdialog;
    public i_2 searchAdapter;
    public ProfileTask profileTask;
    public Chatsi chatsi;
    public EmojiPopup emojiPopup;
    public ActivityHandler activityHandler;

    public f.f_2 userInfoProvider;
    /**
     * Starts at zero and is not read or written elsewhere in this class.
     */
    public int pendingrem = 0;
    /**
     * Start of the current 10-second flood window in epoch milliseconds; 0 means no window is open
     * yet.
     */
    public long floodtime = 0L;
    /**
     * Counts sends inside the current flood window. The counter is shared across all
     * conversations, but the ban that follows is per conversation name.
     */
    public int floodcounter = 0;
    /**
     * Conversation names that may not be sent to after tripping the flood limit; sendMessage
     * refuses any name in this list.
     */
    public final ArrayList<String> ignoredflood = new ArrayList<>();
    public FragmentNavigator fragmentHelper;
    public RoomListAdapter roomListAdapter;
    public UnusedHolderA holder;
    public UnusedHolderB holder2;
    /**
     * Result launcher used by openAccount; its callback is replaced just before each launch.
     */
    public final r8.h_2 profileActivityResult = new r8.h_2(this, new c_2());

    /**
     * Empty text or a missing current conversation makes the method return at once, leaving the
     * input untouched. Failed checks that build an sb0 alert also return early and keep the text
     * in the box for editing. Text that fails the Latin-block test, or a slash command that is not
     * accepted, falls through and is cleared without being sent.
     */
    public static void sendMessage(ChatActivity activity, String message) {
        // Keeps the unmodified text; moderators in type 2 conversations send this instead of the
        // escaped form.
        String messageDecoded = message;
        Conversation conversation = activity.currentConversation();

        if (conversation != null && !message.equals("") && !message.isEmpty()) {

            // only Latin text may be sent; other characters are stripped before the check
            String cleaned = message.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "");
            boolean send = true;

            // Every remaining char must lie in one of the listed Latin blocks. For example, "hola
            // ñ" passes because ñ is in Latin-1 Supplement, while one Cyrillic or Greek letter
            // sets send to false.
            for (int i = 0; i < cleaned.length(); i++) {
                char c = cleaned.charAt(i);
                if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.BASIC_LATIN &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_A &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_B &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_C &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_EXTENDED_D &&
                        Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
                    send = false;
                    break;
                }
            }

            if (send) {
                int type = conversation.type;

                // The number, length, emoji and link limits below apply only to conversations of
                // type 1.
                if (type == 1) {

                    // Counts every digit anywhere in the text. For example, "llama 612 34 56 78"
                    // has 9 digits, which is at least 8, so it is refused.
                    if (message.replaceAll("\\D", "").length() >= 8) {
                        new sb0(activity.context, activity.footer,
                                activity.getResources().getString(R.string.alert_send_number),
                                R.color.colorRed, -1);
                        return;
                    }

                    // The alert appends the actual length. A 230-char message is refused, while
                    // exactly 200 chars is allowed.
                    if (message.length() > 200) {
                        new sb0(activity.context, activity.footer,
                                activity.getResources().getString(R.string.alert_send_length) + message.length(),
                                R.color.colorRed, 0);
                        return;
                    }

                    // At most 5 emojis are allowed; the sixth triggers the alert.
                    if (5 < EmojiParser.get().findEmojis(message).size()) {
                        new sb0(activity.context, activity.footer,
                                activity.getResources().getString(R.string.alert_send_emoji),
                                R.color.colorRed, -1);
                        return;
                    }

                    // Text containing "youtu" or the second allowed host skips the link test
                    // entirely. Otherwise any "www", "http" or ".com", in any case, blocks the
                    // send.
                    if (!message.toLowerCase().contains("youtu") && !message.toLowerCase().contains("messenger.example")) {
                        if (message.toLowerCase().contains("www") || message.toLowerCase().contains("http") || message.toLowerCase().contains("https") || message.toLowerCase().contains(".com")) {
                            new sb0(activity.context, activity.footer, "NO LINKS", R.color.colorRed, -1);
                            return;
                        }

                    }
                }

                String name = conversation.name;

                // Only connstate 2 counts as connected. Otherwise a local error line is added to
                // the conversation, but the method does not stop here; the send further down still
                // goes ahead if a binder exists.
                if (activity.chatsi.connstate != 2) {
                    Message noConnectMessage = new Message(null, activity.getString(R.string.message_error_disconnected), null, 1, -1092784);
                    activity.chatsi.addMessage(name, noConnectMessage);
                }

                // A conversation banned for flooding refuses the send and keeps the text in the
                // input.
                if (activity.ignoredflood.contains(name)) {
                    new sb0(activity.context, activity.footer,
                            activity.getResources().getString(R.string.alert_send_flood),
                            R.color.colorRed, 0);
                    return;
                }

                // send message
                if (!message.trim().startsWith("/")) {
                    // Type 3 is the local status conversation created in onCreate, so plain text
                    // typed there is neither echoed nor sent.
                    if (type == 3) return;
                    // The message is echoed locally before it goes to the server, so it shows even
                    // when no binder is attached. Kind 5 is used for type 2 conversations and 0
                    // otherwise.
                    Message regular = new Message(
                            activity.chatsi.getNick(),
                            message,
                            activity.userInfoProvider.C(),
                            type == 2 ? 5 : 0,
                            -1
                    );
                    activity.chatsi.addMessage(name, regular);

                    // Only a moderator in a type 2 conversation sends the raw text; everyone else
                    // sends the TextFormatter.escape result.
                    String messageEscaped = (activity.settings.isModerator() && type == 2) ? messageDecoded : TextFormatter.escape(message);

                    Chatsi chatsi = activity.chatsi;
                    // Without a binder the message stays local only; nothing is queued for later.
                    if (chatsi.hasBinder()) {
                        chatsi.binder.service.connection.sendMessage(name, messageEscaped);
                    }

                    // flood protection
                    if (activity.floodtime == 0L) {
                        // The first send after a reset opens a new window at the current time.
                        activity.floodtime = System.currentTimeMillis();
                    }
                    // more than 3 messages within 10 seconds
                    if (System.currentTimeMillis() < activity.floodtime + 10000L && activity.floodcounter > 3) {
                        new sb0(activity.context, activity.footer,
                                activity.getResources().getString(R.string.alert_send_flood),
                                R.color.colorRed, 0);
                        // ignore further sends to this conversation
                        if (!activity.ignoredflood.contains(name)) {
                            activity.ignoredflood.add(name);

                            Handler handler = new Handler();
                            // A TargetRunnable with code 4 for this name runs 30 s later on the
                            // main looper. The name is added only once, so repeated trips do not
                            // stack timers.
                            handler.postDelayed(new TargetRunnable(activity, name, 4), 30000L);

                        }
                    } else if (System.currentTimeMillis() > activity.floodtime + 10000L) {
                        // more than 10 seconds passed
                        activity.floodtime = 0L;
                        activity.floodcounter = 0;
                    } else {
                        activity.floodcounter += 1;
                    }
                } else if (message.trim().startsWith("/") && activity.settings.isModerator() && (message.startsWith("/cs") || message.startsWith("/ns") || message.startsWith("/bs"))) {
                    Chatsi chatsi = activity.chatsi;
                    // Strips the slash, so "/cs info #sala" goes to the connection as "cs info
                    // #sala".
                    String command = message.substring(1);
                    if (chatsi.hasBinder()) {
                        chatsi.binder.service.connection.command(command);
                    }
                }
            }

            activity.inputEdit.setText("");
            // Resets the key listener's meta state (such as shift) on the now-empty editable, so
            // it does not carry over to the next message.
            TextKeyListener.clear(activity.inputEdit.getText());
        }
    }

    public static void postConversationUpdate(ChatActivity activity, Conversation conversation, boolean flag) {
        // Posting through the footer runs the p0_2 runnable (code 1) on the UI thread, whatever
        // thread calls this method.
        activity.footer.post(new p0_2(activity, conversation, flag, 1));
    }

    public final void showUserDialog(UserInfo user, String message) {
        // A user for whom sb0.m is true for their uid gets the blocked dialog instead of the menu.
        dismissAllDialogs();
        if (sb0.m(context, user.uid)) {
            showBlockedDialog(user);
            return;
        }
        String nick = TextFormatter.cleanNick(user.nick);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_user, null);
        TextView title = (AppCompatTextView) view.findViewById(R.id.toolbar_title);
        MaterialButton close = (MaterialButton) view.findViewById(R.id.toolbar_close);
        RoundedLetterView letter = (RoundedLetterView) view.findViewById(R.id.toolbar_letter);
        // The nick color comes from the user's colorKey through the palette that matches the
        // current theme.
        int color = settings.isDark() ? NickColors.forDark(user.colorKey) : NickColors.forLight(user.colorKey);
        // The avatar shows the first char of the cleaned nick in upper case. An empty nick shows
        // "A", which avoids substring(0, 1) on an empty string.
        letter.setTitleText(nick.length() == 0 ? "A" : nick.substring(0, 1).toUpperCase());
        letter.setBackgroundColor(color);
        letter.setTitleColor(darkTheme ? Color.BLACK : Color.WHITE);
        View blocked = (AppCompatImageView) view.findViewById(R.id.toolbar_blocked);
        View favorite = (AppCompatImageView) view.findViewById(R.id.toolbar_favorite);
        View status = (AppCompatImageView) view.findViewById(R.id.toolbar_status);
        ListView list = (ListView) view.findViewById(R.id.list);
        ArrayList<UserMenuItem> options = new ArrayList<>();
        close.setOnClickListener(new ClickListener(this, 11));
        title.setText(nick);
        if (user.status == 1) {
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        if (sb0.m(context, user.uid)) {
            blocked.setVisibility(View.VISIBLE);
        } else {
            blocked.setVisibility(View.GONE);
        }
        // The favorite lookup uses the trimmed, lower-cased nick, the same form addFavorite
        // stores.
        if (sb0.n(context, nick.trim().toLowerCase())) {
            favorite.setVisibility(View.VISIBLE);
        } else {
            favorite.setVisibility(View.GONE);
        }
        Styles.applyIconTint(context, close, darkTheme);
        // The third argument of each UserMenuItem is the action code UserMenuClickListener
        // receives. Entries are 10 (query), 17 (hidden, only when settings.canSeeHidden), 11
        // (profile), 14 (reply), 15 or 16 (favorite toggle), 12 or 13 (block toggle) and 18
        // (report).
        options.add(new UserMenuItem(getResources().getString(R.string.user_query), R.drawable.ic_chat, 10));
        if (settings.canSeeHidden()) {
            options.add(new UserMenuItem(getResources().getString(R.string.user_hidden), R.drawable.ic_eye, 17));
        }
        options.add(new UserMenuItem(getResources().getString(R.string.user_profile), R.drawable.ic_account, 11));
        options.add(new UserMenuItem(getResources().getString(R.string.user_reply), R.drawable.ic_label, 14));
        if (!sb0.n(context, nick.trim().toLowerCase())) {
            options.add(new UserMenuItem(getResources().getString(R.string.user_favorite), R.drawable.ic_star, 15));
        } else {
            options.add(new UserMenuItem(getResources().getString(R.string.user_unfavorite), R.drawable.ic_star, 16));
        }
        if (!sb0.m(context, user.uid)) {
            options.add(new UserMenuItem(getResources().getString(R.string.user_block), R.drawable.ic_block, 12));
        } else {
            options.add(new UserMenuItem(getResources().getString(R.string.user_unblock), R.drawable.ic_block, 13));
        }
        options.add(new UserMenuItem(getResources().getString(R.string.user_report), R.drawable.ic_flag, 18));
        UserMenuAdapter adapter = new UserMenuAdapter(context, options, 1);
        list.setAdapter(adapter);
        // The listener gets the adapter, the user and the original message, so the chosen action
        // can refer back to the message that opened the dialog.
        list.setOnItemClickListener(new UserMenuClickListener(this, adapter, user, message));
        q5.b_2 builder = new q5.b_2(context);
        builder.B(view);
        builder.v(true);
        builder.t = Styles.dialogBackground(context, darkTheme);
        (userdialog = builder.a()).show();
    }

    /**
     * quitflag is set first. With it set, onDestroy skips unbinding and unregistering, and
     * onServiceDisconnected clears the binder.
     */
    public final void disconnect() {
        dismissAllDialogs();
        chatsi.quitflag = true;
        // Every open conversation gets a local disconnected alert before the connection is closed.
        for (Conversation conversation : (LinkedList<Conversation>) chatsi.getConversations()) {
            Message alert = new Message(null, getString(R.string.alert_disconnected), null, 1, -1092784);
            chatsi.addMessage(conversation.name, alert);
        }
        // The service's alerts are turned off before the disconnect, and only when both binder and
        // service are present.
        if (chatsi.hasBinder() && chatsi.hasService()) {
            chatsi.binder.service.alerts.setEnabled(false);
        }
        if (chatsi.hasBinder()) {
            chatsi.binder.getService().getConnection().disconnect();
        }
        // connstate 0 and reset() clear the shared session state; the progress overlay then covers
        // the screen until ActionRunnable 14 runs.
        chatsi.connstate = 0;
        chatsi.reset();
        setProgressVisible(true);
        notifyDisconnected();
    }

    /**
     * Same teardown as disconnect but without the per-conversation alerts, without disabling
     * alerts and without closing the service connection.
     */
    public final void closeSession() {
        dismissAllDialogs();
        chatsi.connstate = 0;
        chatsi.quitflag = true;
        chatsi.reset();
        setProgressVisible(true);
        notifyDisconnected();
    }

    public final void notifyDisconnected() {
        new sb0(context, mainLayout, getResources().getString(R.string.disconnected), R.color.colorRed, -1);
        // ActionRunnable with code 14 runs 1.5 s after the alert is built.
        new Handler().postDelayed(new ActionRunnable(this, 14), 1500L);
    }

    public final void hideKeyboard() {
        // Any failure while hiding the keyboard is swallowed; nothing is retried or reported.
        try {
            if (mainLayout != null) {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The progress dialog cannot be cancelled by the user. ActionRunnable with code 0 runs 3 s
     * later.
     */
    public final void showAdProgress() {
        dismissAllDialogs();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        ((AppCompatTextView) view.findViewById(R.id.message))
                .setText(getResources().getString(R.string.alert_ad));
        q5.b_2 builder = new q5.b_2(context);
        builder.v(false);
        builder.B(view);
        builder.t = Styles.dialogBackground(context, darkTheme);
        (adsdialog = builder.a()).show();
        new Handler().postDelayed(new ActionRunnable(this, 0), 3000L);
    }

    public final void setMainMenuVisible(boolean visible) {
        mainMenuLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void popFragment() {
        // Pops only when fragmentManager's c.t() list is non-empty, the same test onBackPressed
        // uses first.
        if (((n0_2) fragmentHelper.fragmentManager).c.t().size() > 0) {
            fragmentHelper.pop();
        }
    }

    public final void markRead(String name) {
        // Without both binder and service, the read mark is silently dropped.
        if (chatsi.hasBinder() && chatsi.hasService()) {
            chatsi.binder.getService().alerts.markRead(name);
        }
    }

    public final void updateRoomCount() {
        // The size is captured now and handed to UpdateSizeRunnable 500 ms later, so a room added
        // or removed during that gap is not reflected in the value passed.
        final int size = roomList.views.size();
        Handler handler = new Handler();
        handler.postDelayed(new UpdateSizeRunnable(this, size, 1), 500L);
    }

    public final void openAccount(Account account) {
        Intent intent = new Intent(context, AccountActivity.class);
        // A null account launches nothing.
        if (account != null) {
            intent.putExtra("my.account", account);
            intent.putExtra("account.chat", true);
            AccountResultCallback callback = new AccountResultCallback(2, this);
            r8.h_2 launcher = profileActivityResult;
            // The callback is set on the shared launcher before launch, so the
            // AccountResultCallback with code 2 handles this launch's result.
            launcher.r = callback;
            ((androidx.activity.result.e_2) launcher.q).a(intent);
        }
    }

    // removes this activity's EventBus subscriptions
    public final void unregisterEvents() {
        r8.d_2 bus = EventBusProvider.getDefault();
        ChatActivity subscriber = context;
        synchronized (bus) {
            List subscribedTypes = (List) bus.b.get(subscriber);
            if (subscribedTypes != null) {
                for (Class eventType : (List<Class>) subscribedTypes) {
                    List subscriptions = (List) bus.a.get(eventType);
                    if (subscriptions != null) {
                        // Index and size are both decremented after a removal, so the element that
                        // shifts into slot i is examined on the next pass instead of being
                        // skipped.
                        int size = subscriptions.size();
                        for (int i = 0; i < size; i++) {
                            r8.n_2 subscription = (r8.n_2) subscriptions.get(i);
                            if (subscription.a == subscriber) {
                                subscription.c = false;
                                subscriptions.remove(i);
                                i--;
                                size--;
                            }
                        }
                    }
                }
                // The per-subscriber type list is dropped only after all its subscriptions are
                // removed. Unregistering twice reaches the warning branch instead of throwing.
                bus.b.remove(subscriber);
            } else {
                bus.p.a(Level.WARNING,
                        "Subscriber to unregister was not registered before: " + String.valueOf(subscriber.getClass()));
            }
        }
    }

    public final void updateBadge() {
        // The badge shows the number of pager views minus one, so three views display "2".
        badgeView.setTitleText("" + (roomList.views.size() - 1));
    }

    /**
     * Tags are matched ignoring case, and an unknown tag does nothing. Any exception is swallowed,
     * including the one raised when fragment_userlist is requested with no current conversation.
     */
    public final void showFragment(String tag) {
        try {
            if (tag.equalsIgnoreCase("fragment_web")) {
                fragmentHelper.show(new WebFragment(), "fragment_web");
            } else if (tag.equalsIgnoreCase("fragment_roomlist")) {
                fragmentHelper.show(new RoomListFragment(), "fragment_roomlist");
            } else if (tag.equalsIgnoreCase("fragment_settings")) {
                fragmentHelper.show(new SettingsFragment(), "fragment_settings");
            } else if (tag.equalsIgnoreCase("fragment_tablist")) {
                Bundle bundle = new Bundle();
                // The tab list fragment receives the current nick under "my.nick".
                bundle.putString("my.nick", chatsi.getNick());
                Fragment fragment = new TabListFragment();
                fragment.setArguments(bundle);
                fragmentHelper.show(fragment, "fragment_tablist");
            } else if (tag.equalsIgnoreCase("fragment_userlist")) {
                Bundle bundle = new Bundle();
                // The user list fragment receives the current conversation's name under
                // "userlist_name".
                bundle.putString("userlist_name", currentConversation().name);
                Fragment fragment = new UserListFragment();
                fragment.setArguments(bundle);
                fragmentHelper.show(fragment, "fragment_userlist");
            }
        } catch (Exception e) {
        }
    }

    public final boolean isConnected() {
        if (chatsi.hasBinder() && chatsi.hasService()) {
            // The answer comes from the service's connected flag, not from chatsi.connstate, and
            // is false whenever binder or service is missing.
            return chatsi.binder.getService().connected;
        } else {
            return false;
        }

    }

    public final Conversation currentConversation() {
        // currentRoom is lower-cased before the lookup. The result is null when no conversation
        // matches, which sendMessage and onResume check.
        return chatsi.findConversation(chatsi.currentRoom.toLowerCase());
    }

    public final void loadProfile(UserInfo user) {
        setProgressVisible(true);
        (profileTask = new ProfileTask(this, user, new ProfileCallback(this))).execute(new UserInfo[]{user});
    }

    public final void setProgressVisible(boolean visible) {

        if (visible) {
            progressLayout.setVisibility(View.VISIBLE);

        } else {
            progressLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Order: pop a fragment, then close the main menu, then step the pager back. From page 0 it
     * sends the user to the home screen, so with 3 pages back goes 1, 0, home.
     */
    @Override
    public final void onBackPressed() {
        if (((n0_2) fragmentHelper.fragmentManager).c.t().size() > 0) {
            fragmentHelper.pop();
        } else if (mainMenuLayout.getVisibility() == View.VISIBLE) {
            setMainMenuVisible(false);
        } else {
            int item;
            if (pager.getCurrentItem() != 0) {
                item = pager.getCurrentItem() - 1;
            } else {
                if (pager.getCurrentItem() == 0) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }
                item = roomList.views.size();
            }
            pager.setCurrentItem(item, false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // setTheme is called after super.onCreate but before setContentView. The theme has to be
        // chosen before the layout is inflated or the views would not pick it up.
        super.onCreate(savedInstanceState);
        context = this;

        settings = new ThemeManager(this);
        darkTheme = settings.isDark();
        chatsi = Chatsi.getInstance();
        // Cleared so this instance's onDestroy will unbind and unregister, unless a later
        // disconnect sets it again.
        chatsi.quitflag = false;
        Chatsi.initialize(this, darkTheme);

        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_chat);

        // The handler and the user-info provider both keep a reference to this activity.
        // sendMessage reads the provider's C() value for each outgoing message.
        activityHandler = new ActivityHandler(27, this);
        userInfoProvider = new f.f_2(this, 18);

        mainLayout = (FrameLayout) findViewById(R.id.main);
        footer = (RelativeLayout) findViewById(R.id.footer);
        mainMenuLayout = (RelativeLayout) findViewById(R.id.main_menu);
        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        sendButton = (FloatingActionButton) findViewById(R.id.button_send);
        emoticonButton = (MaterialButton) findViewById(R.id.button_emoticon);
        moreButton = (MaterialButton) findViewById(R.id.button_more);
        labelButton = (MaterialButton) findViewById(R.id.button_label);
        menuButton = (MaterialButton) findViewById(R.id.button_menu);
        usersButton = (MaterialButton) findViewById(R.id.button_users);
        leftButton = (MaterialButton) findViewById(R.id.button_left);
        rightButton = (MaterialButton) findViewById(R.id.button_right);
        closeButton = (MaterialButton) findViewById(R.id.button_close);
        badgeView = (RoundedLetterView) findViewById(R.id.badge);
        alertsView = (RoundedLetterView) findViewById(R.id.alerts);
        badgeLayout = (RelativeLayout) findViewById(R.id.badge_content);
        inputEdit = (EmojiEditText) findViewById(R.id.input);
        inputCard = (MaterialCardView) findViewById(R.id.input_card);

        fragmentHelper = new FragmentNavigator(this, mainLayout);

        // Keys, text changes and touches on the input all go to listener fields initialised in the
        // constructor, so they already exist here.
        inputEdit.setOnKeyListener(keyListener);
        inputEdit.addTextChangedListener(textWatcher);
        inputEdit.setOnTouchListener(touchListener);
        inputEdit.setTextSize(Styles.textSizeFor(context, Chatsi.settings.getTextSize()));

        // The IME shows a send action, and the raw input type keeps the field single-class text.
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        tabLayout.setTabMode(TabLayout.MODE_AUTO);
        tabLayout.setupWithViewPager(pager);

        roomList = chatsi.roomList;
        // The pager shares the room adapter held in Chatsi, so pages survive as long as that
        // singleton does.
        pager.setAdapter(roomList);
        pager.addOnPageChangeListener(pageChangeListener);

        labelButton.setOnClickListener(labelClick);
        sendButton.setOnClickListener(sendClick);
        sendButton.setOnLongClickListener(sendLongClick);
        menuButton.setOnClickListener(menuClick);
        usersButton.setOnClickListener(usersClick);
        emoticonButton.setOnClickListener(emoticonClick);
        leftButton.setOnClickListener(leftClick);
        leftButton.setOnLongClickListener(leftLongClick);
        rightButton.setOnClickListener(rightClick);
        rightButton.setOnLongClickListener(rightLongClick);
        closeButton.setOnClickListener(closeClick);
        closeButton.setOnLongClickListener(closeLongClick);
        moreButton.setOnClickListener(moreClick);
        badgeLayout.setOnClickListener(badgeClick);
        progressLayout.setOnClickListener(progressClick);

        // The emoji button starts disabled. ActionRunnable with code 5 runs 2 s later on the main
        // looper.
        emoticonButton.setEnabled(false);

        ArrayList<MainMenuItem> items = new ArrayList<>();
        items.add(new MainMenuItem(R.drawable.ic_edit, getResources().getString(R.string.menu_change_nick)));
        items.add(new MainMenuItem(R.drawable.ic_account, getResources().getString(R.string.menu_account)));
        items.add(new MainMenuItem(R.drawable.ic_star, getResources().getString(R.string.menu_friends)));
        items.add(new MainMenuItem(R.drawable.ic_block, getResources().getString(R.string.menu_blocks)));
        items.add(new MainMenuItem(R.drawable.ic_list, getResources().getString(R.string.menu_rooms)));
        items.add(new MainMenuItem(R.drawable.ic_help, getResources().getString(R.string.menu_help)));
        items.add(new MainMenuItem(R.drawable.ic_settings, getResources().getString(R.string.menu_settings)));
        items.add(new MainMenuItem(R.drawable.ic_power, getResources().getString(R.string.menu_disconnect)));

        // The eight menu entries are laid out four per row. MenuItemClickListener resolves the
        // clicked entry through the adapter.
        MenuGridAdapter adapter = new MenuGridAdapter(context, items, new MenuItemClickListener(this));
        RecyclerView mainMenuList = (RecyclerView) findViewById(R.id.menu_items);
        mainMenuList.setLayoutManager(new GridLayoutManager(context, 4));
        mainMenuList.setAdapter(adapter);
        Handler handlerx = new Handler();
        handlerx.postDelayed(new ActionRunnable(this, 5), 2000L);


        Intent startIntent = new Intent(this, ChatsiService.class);
        startIntent.setAction("START_SERVICE");
        // On API 26 and later the start request goes through d0.e_2.b instead of a plain
        // startService call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            d0.e_2.b(this, startIntent);
        } else {
            startService(startIntent);
        }

        Intent serviceIntent = new Intent(this, ChatsiService.class);

        // Binding starts the service if needed. onServiceConnected later stores the binder in
        // Chatsi.
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        // EventBus registration of this activity's @Subscribe methods
        r8.d_2 bus = EventBusProvider.getDefault();
        ChatActivity subscriber = context;
        if (Styles.isAndroidSdkAvailable()) {
            try {
                if (false) {
                    throw (ClassNotFoundException) null;
                }
                AndroidComponentsImpl components = AndroidComponentsImpl.c;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("It looks like you are using EventBus on Android, make sure to add the \"eventbus\" Android library to your dependencies.");
            }
        }
        // Subscriber methods are cached per class in methodCache. After the first activity
        // instance, this scan is skipped and the cached list is reused.
        Class subscriberClass = subscriber.getClass();
        ConcurrentHashMap methodCache = r8.m_2.a;
        List subscriberMethods = (List) methodCache.get(subscriberClass);
        if (subscriberMethods == null) {
            bi0 findState = r8.m_2.b();
            findState.w = subscriberClass;
            findState.v = subscriberClass;
            findState.q = false;
            findState.x = null;
            // Walks up the class hierarchy from ChatActivity, collecting handlers from each class
            // until a platform or library superclass is reached.
            while ((Class) findState.w != null) {
                i1.a_2.w(findState.x);
                findState.x = null;
                Method[] declaredMethods;
                try {
                    declaredMethods = ((Class) findState.w).getDeclaredMethods();
                } catch (Throwable e) {
                    try {
                        declaredMethods = ((Class) findState.w).getMethods();
                    } catch (LinkageError linkageError) {
                        String error = d4.b_2.d("Could not inspect methods of ".concat(((Class) findState.w).getName()),
                                ". Please make this class visible to EventBus annotation processor to avoid reflection.");
                        throw new androidx.fragment.app.s_2(error, linkageError);
                    }
                    findState.q = true;
                }
                int length = declaredMethods.length;
                for (int i = 0; i < length; i++) {
                    Method method = declaredMethods[i];
                    int modifiers = method.getModifiers();
                    // public and not abstract, static, bridge or synthetic
                    if ((modifiers & 1) != 0 && (modifiers & 0x1448) == 0) {
                        Class[] parameterTypes = method.getParameterTypes();
                        // A handler must take exactly one parameter, and that parameter's type is
                        // the event type it receives.
                        if (parameterTypes.length == 1) {
                            r8.j_2 annotation = method.getAnnotation(r8.j_2.class);
                            if (annotation != null) {
                                Class eventType = parameterTypes[0];
                                Map methodsByType = (Map) findState.s;
                                // A second method for the same event type goes through findState.a
                                // before being accepted. A conflict with the first method already
                                // stored raises IllegalStateException.
                                Object existing = methodsByType.put(eventType, method);
                                if (existing != null) {
                                    if (existing instanceof Method) {
                                        if (!findState.a((Method) existing, eventType)) {
                                            throw new IllegalStateException();
                                        }
                                        methodsByType.put(eventType, findState);
                                    }
                                    if (!findState.a(method, eventType)) {
                                        continue;
                                    }
                                }
                                ThreadMode mode = annotation.threadMode();
                                List found = (List) findState.r;
                                int priority = annotation.priority();
                                boolean sticky = annotation.sticky();
                                found.add(new r8.l_2(method, eventType, mode, priority, sticky));
                            }
                        }
                    }
                }
                if (!findState.q) {
                    Class superclass = ((Class) findState.w).getSuperclass();
                    findState.w = superclass;
                    String superName = superclass.getName();
                    // The walk continues only while the superclass lies outside the java., javax.,
                    // android. and androidx. packages; otherwise w is cleared and the loop ends.
                    if (!superName.startsWith("java.") && !superName.startsWith("javax.") && !superName.startsWith("android.")
                            && !superName.startsWith("androidx.")) {
                        continue;
                    }
                }
                findState.w = null;
            }
            ArrayList methods = r8.m_2.a(findState);
            subscriberMethods = methods;
            // Registering a class with no annotated handlers fails immediately rather than
            // silently receiving nothing.
            if (methods.isEmpty()) {
                String error = "Subscriber " + subscriberClass
                        + " and its super classes have no public methods with the @Subscribe annotation";
                throw new androidx.fragment.app.s_2(error);
            }
            methodCache.put(subscriberClass, subscriberMethods);
        }
        // Each handler is subscribed while holding the bus lock, the same lock unregisterEvents
        // takes.
        synchronized (bus) {
            for (r8.l_2 subscriberMethod : (List<r8.l_2>) subscriberMethods) {
                bus.h(subscriber, subscriberMethod);
            }
        }

        if (darkTheme) {
            pager.setBackgroundColor(d0.f_2.b(context, R.color.colorBackgroundDark2));
        } else {
            pager.setBackgroundColor(d0.f_2.b(context, R.color.colorBackground2));
        }

        Styles.applyIconTint(context, emoticonButton, darkTheme);
        Styles.applyIconTint(context, labelButton, darkTheme);

        if (darkTheme) {
            inputCard.setCardBackgroundColor(d0.f_2.b(context, R.color.colorBackgroundDark));
            footer.setBackgroundColor(d0.f_2.b(context, R.color.colorBackgroundDark2));
        } else {
            inputCard.setCardBackgroundColor(d0.f_2.b(context, R.color.colorBackground));
            footer.setBackgroundColor(d0.f_2.b(context, R.color.colorBackground2));
        }

        if (darkTheme) {
            inputEdit.setHighlightColor(d0.f_2.b(context, R.color.colorMain));
        } else {
            inputEdit.setHighlightColor(d0.f_2.b(context, R.color.colorOpaque));
        }

        Styles.applyIconTint(context, menuButton, darkTheme);
        Styles.applyIconTint(context, usersButton, darkTheme);
        Styles.applyIconTint(context, leftButton, darkTheme);
        Styles.applyIconTint(context, rightButton, darkTheme);
        Styles.applyIconTint(context, moreButton, darkTheme);
        Styles.applyIconTint(context, closeButton, darkTheme);

        if (darkTheme) {
            badgeView.setBackgroundColor(d0.f_2.b(context, R.color.colorWhite));
            badgeView.setTitleColor(Color.BLACK);
        } else {
            badgeView.setBackgroundColor(d0.f_2.b(context, R.color.colorText));
            badgeView.setTitleColor(Color.WHITE);
        }

        // The local status conversation has type 3. sendMessage will not send plain text to it,
        // and EventRemoveConversation will not remove it.
        Conversation statusConversation = new Conversation("status", 3, "");

        AddConversationEvent eventStatus = new AddConversationEvent(statusConversation);
        // Posted after registration above, so this activity's own EventAddConversation handler can
        // receive it and build the conversation's view.
        EventBusProvider.getDefault().d(eventStatus);
        chatsi.currentRoom = "status".toLowerCase();

    }

    @Override
    public final void onPause() {
        super.onPause();
        // visible and the service's background flag tell the rest of the app whether the screen is
        // showing. onResume sets both back.
        chatsi.visible = false;
        if (chatsi.hasBinder() && chatsi.hasService()) {
            chatsi.binder.getService().setBackground(true);
        }
        inputEdit.clearFocus();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onResume() {

        super.onResume();

        chatsi.visible = true;
        if (chatsi.hasBinder() && chatsi.hasService()) {
            chatsi.binder.getService().setBackground(false);
        }

        inputEdit.clearFocus();

        Conversation conversation = currentConversation();
        // Alerts for the current conversation are marked read on return only when its state is 2
        // and it has unread messages.
        if (conversation != null && conversation.state == 2) {
            if (conversation.unread > 0) {
                markRead(conversation.name);
            }
        }

        runOnUiThread(new androidx.activity.b_2(5, this));

        // The screen stays on only while the activity is resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Also cancels any running profile task and hides the progress overlay.
        dismissAllDialogs();

        // After disconnect, closeSession or restart (quitflag true), the binding and the event
        // subscriptions are left in place.
        if (!chatsi.quitflag) {
            try {
                unbindService(this);
            } catch (Exception e) {

            }

            unregisterEvents();

        }

    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // An empty grantResults array, as when the request is cancelled, is stored as
                // false.
                boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(context.getApplicationContext().getString(R.string.key_notification), result).apply();
                break;
            }
        }
    }

    /**
     * Each button listener shares one listener class and is told apart only by its numeric code.
     * The long-click listeners use their own separate code range.
     */
    public final ClickListener labelClick = new ClickListener(this, 5);

    public final ClickListener sendClick = new ClickListener(this, 6);

    public final LongClickListener sendLongClick = new LongClickListener(this, 3);

    public final ClickListener emoticonClick = new ClickListener(this, 8);

    public final ClickListener menuClick = new ClickListener(this, 12);

    public final ClickListener usersClick = new ClickListener(this, 15);

    public final ClickListener moreClick = new ClickListener(this, 16);

    public final ClickListener closeClick = new ClickListener(this, 0);

    public final LongClickListener closeLongClick = new LongClickListener(this, 0);

    public final ClickListener progressClick = new ClickListener(this, 1);

    public final ClickListener badgeClick = new ClickListener(this, 2);

    public final ClickListener leftClick = new ClickListener(this, 3);

    public final LongClickListener leftLongClick = new LongClickListener(this, 1);

    public final ClickListener rightClick = new ClickListener(this, 4);

    public final LongClickListener rightLongClick = new LongClickListener(this, 2);


    public final PageChangeListener pageChangeListener = new PageChangeListener(this);




    /**
     * The key listener, text watcher and touch listener are attached to inputEdit in onCreate.
     */
    public final ChatKeyListener keyListener = new ChatKeyListener(1, this);
    public final c3_2 textWatcher = new c3_2(this, 1);
    public final m2_2 touchListener = new m2_2(1, this);


    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the notification_quit action, matched ignoring case, does anything. It posts a
        // ServerQuitEvent, which ServerQuit below turns into ActionRunnable 12.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("notification_quit")) {
            ServerQuitEvent event = new ServerQuitEvent();
            EventBusProvider.getDefault().d(event);
        }
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        chatsi.binder = (ChatBinder) binder;
        // Reconnects only when connstate is 3 and the activity's launch intent, not one delivered
        // later through onNewIntent, carries the chat_start_service extra. connstate is set to 1
        // before the reconnect call.
        if (chatsi.connstate == 3 && getIntent().hasExtra("chat_start_service")) {
            chatsi.connstate = 1;
            if (chatsi.hasBinder() && chatsi.hasService()) {
                chatsi.binder.getService().reconnect();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {

        // The binder is kept after an unexpected service loss and dropped only when the user is
        // quitting.
        if (chatsi.quitflag) {
            chatsi.binder = null;
        }
    }

    /**
     * Same teardown as disconnect, but the 1.5 s delayed step is a RestartRunnable that receives
     * flag.
     */
    public final void restart(boolean flag) {
        dismissAllDialogs();
        chatsi.quitflag = true;
        if (chatsi.hasBinder()) {
            chatsi.binder.getService().getConnection().disconnect();
        }
        chatsi.connstate = 0;
        chatsi.reset();
        new sb0(context, mainLayout, getResources().getString(R.string.disconnected), R.color.colorRed, -1);
        new Handler().postDelayed(new RestartRunnable(this, flag, 0), 1500L);
    }

    public final void blockUser(String id, String nick) {
        HashMap ignores = sb0.e(context);
        // An empty id, or the fixed id compared next, is refused with blocked_imposible. The
        // refresh steps after the branches still run.
        if (id.isEmpty()) {
            new sb0(context, mainLayout, getResources().getString(R.string.blocked_imposible),
                    R.color.colorRed, -1);
        } else if (id.equalsIgnoreCase("0000000000000")) {
            new sb0(context, mainLayout, getResources().getString(R.string.blocked_imposible),
                    R.color.colorRed, -1);
        } else if (ignores != null && !ignores.isEmpty()) {
            if (sb0.m(context, id)) {
                new sb0(context, mainLayout, getResources().getString(R.string.blocked_already_exist) + " " + nick,
                        R.color.colorRed, 0);
            } else {
                HashMap stored = sb0.e(context);
                if (stored == null) {
                    stored = new HashMap<>();
                }
                // Entries are stored as lower-cased id mapped to lower-cased nick, serialised as
                // JSON under IGNORES3/Ignore_User3. The same keys are used by unblockUser.
                stored.put(id.toLowerCase(), nick.toLowerCase());
                SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE).edit();
                editor.putString("Ignore_User3", new Gson().toJson(stored));
                editor.apply();
                new sb0(context, mainLayout, getResources().getString(R.string.blocked_add) + " " + nick,
                        R.color.colorGreen, -1);
            }
        } else {
            HashMap stored = sb0.e(context);
            if (stored == null) {
                stored = new HashMap<>();
            }
            stored.put(id.toLowerCase(), nick.toLowerCase());
            SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE).edit();
            editor.putString("Ignore_User3", new Gson().toJson(stored));
            editor.apply();
            new sb0(context, mainLayout, getResources().getString(R.string.blocked_add) + " " + nick,
                    R.color.colorGreen, -1);
        }
        // Runs for every outcome above, refusals included. Each conversation then gets a k0.a_2
        // runnable (code 11) with the nick on the UI thread; exceptions during that loop are
        // swallowed.
        UserFlags.set(nick, false);
        chatsi.refresh();
        try {
            for (Conversation conversation : (LinkedList<Conversation>) chatsi.getConversations()) {
                runOnUiThread(new k0.a_2(this, conversation, nick, 11));
            }
        } catch (Exception e) {
        }
    }

    public final void addFavorite(String nick) {
        // Favorites are stored as a JSON list of lower-cased nicks under FAVORITES/Favorite_User.
        // A nick already present in lower case only shows fav_already_exist.
        ArrayList favorites = sb0.k(context);
        if (favorites.isEmpty()) {
            ArrayList stored = sb0.k(context);
            stored.add(nick.toLowerCase());
            SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE).edit();
            editor.putString("Favorite_User", new Gson().toJson(stored));
            editor.apply();
            new sb0(context, mainLayout, getResources().getString(R.string.fav_add) + " " + nick,
                    R.color.colorGreen, -1);
        } else if (favorites.contains(nick.toLowerCase())) {
            new sb0(context, mainLayout, getResources().getString(R.string.fav_already_exist) + " " + nick,
                    R.color.colorGreen, 0);
        } else {
            ArrayList stored = sb0.k(context);
            stored.add(nick.toLowerCase());
            SharedPreferences.Editor editor = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE).edit();
            editor.putString("Favorite_User", new Gson().toJson(stored));
            editor.apply();
            new sb0(context, mainLayout, getString(R.string.fav_add) + " " + nick, R.color.colorGreen, -1);
        }
        chatsi.refresh();
    }

    public final void clearConversation(String name) {
        Conversation conversation = chatsi.findConversation(name);
        if (conversation != null) {
            // Both the full and the filtered message lists are cleared before rebuild, so the list
            // shows nothing. An unknown name does nothing.
            ConversationAdapter adapter = conversation.view.getAdapter();
            adapter.messages.clear();
            adapter.filtered.clear();
            adapter.rebuild();
            adapter.notifyDataSetChanged();
        }
    }

    public final void dismissAllDialogs() {
        // Every dialog field is checked against null and isShowing before dismiss, so calling this
        // with nothing open is harmless.
        Dialog dialog = disconnectDialog;
        if (dialog != null && dialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        dialog = userdialog;
        if (dialog != null && dialog.isShowing()) {
            userdialog.dismiss();
        }
        dialog = searchdialog;
        if (dialog != null && dialog.isShowing()) {
            searchdialog.dismiss();
        }
        dialog = alertdialog;
        if (dialog != null && dialog.isShowing()) {
            alertdialog.dismiss();
        }
        dialog = notifydialog;
        if (dialog != null && dialog.isShowing()) {
            notifydialog.dismiss();
        }
        dialog = menudialog;
        if (dialog != null && dialog.isShowing()) {
            menudialog.dismiss();
        }
        dialog = warningdialog;
        if (dialog != null && dialog.isShowing()) {
            warningdialog.dismiss();
        }
        dialog = infodialog;
        if (dialog != null && dialog.isShowing()) {
            infodialog.dismiss();
        }
        dialog = pendingdialog;
        if (dialog != null && dialog.isShowing()) {
            pendingdialog.dismiss();
        }
        dialog = optiondialog;
        if (dialog != null && dialog.isShowing()) {
            optiondialog.dismiss();
        }
        dialog = blockdialog;
        if (dialog != null && dialog.isShowing()) {
            blockdialog.dismiss();
        }
        dialog = adsdialog;
        if (dialog != null && dialog.isShowing()) {
            adsdialog.dismiss();
        }
        dialog = querydialog;
        if (dialog != null && dialog.isShowing()) {
            querydialog.dismiss();
        }
        dialog = bottomdialog;
        if (dialog != null && dialog.isShowing()) {
            bottomdialog.dismiss();
        }
        dialog = kickdialog;
        if (dialog != null && dialog.isShowing()) {
            kickdialog.dismiss();
        }
        dialog = reportdialog;
        if (dialog != null && dialog.isShowing()) {
            reportdialog.dismiss();
        }
        dialog = bandialog;
        if (dialog != null && dialog.isShowing()) {
            bandialog.dismiss();
        }
        dialog = blockedDialog;
        if (dialog != null && dialog.isShowing()) {
            blockedDialog.dismiss();
        }
        dialog = ignoredialog;
        if (dialog != null && dialog.isShowing()) {
            ignoredialog.dismiss();
        }
        AsyncTask task = profileTask;
        if (task != null) {
            // cancel(true) allows the profile task's thread to be interrupted; loadProfile
            // replaces the field on the next run.
            task.cancel(true);
        }
        // Hiding the overlay here means callers such as disconnect must call
        // setProgressVisible(true) after this method, not before.
        if (progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    public final void unblockUser(String id, String nick) {
        if (sb0.e(context) != null) {
            HashMap stored = sb0.e(context);
            if (stored != null) {
                // The id is lower-cased to match how blockUser stored it. The success message is
                // shown whenever a stored map exists, even if the id was not in it.
                stored.remove(id.toLowerCase());
                SharedPreferences.Editor editor = context.getSharedPreferences("IGNORES3", Context.MODE_PRIVATE).edit();
                editor.putString("Ignore_User3", new Gson().toJson(stored));
                editor.apply();
            }
            new sb0(context, mainLayout, getResources().getString(R.string.blocked_delete) + " " + nick,
                    R.color.colorGreen, -1);
        }
        chatsi.refresh();
    }

    public final void removeChannel(String item) {
        // Only one leading "#" is removed, and the name is lower-cased, so "#Madrid" deletes
        // "madrid" from the CHANNELS/Channel_Item list.
        String name = item.startsWith("#") ? item.substring(1) : item;
        sb0.g(context);
        String lowerName = name.toLowerCase();
        ArrayList channels = sb0.g(context);
        channels.remove(lowerName.toLowerCase());
        SharedPreferences.Editor editor = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE).edit();
        editor.putString("Channel_Item", new Gson().toJson(channels));
        editor.apply();
    }

    public final void showBlockedDialog(UserInfo user) {
        dismissAllDialogs();
        q5.b_2 builder = new q5.b_2(context);
        builder.A(getResources().getString(R.string.blocked_dialog_title));
        builder.x(getResources().getString(R.string.blocked_dialog_text, user.nick));
        builder.t = Styles.dialogBackground(context, darkTheme);
        builder.v(true);
        // Accept goes to UserDialogClickListener with code 1 and the user; cancel goes to
        // DialogClickListener with code 5.
        builder.z(getString(R.string.accept), new UserDialogClickListener(this, user, 1));
        builder.y(getString(R.string.cancel), new DialogClickListener(this, 5));
        (blockedDialog = builder.a()).show();
    }

    public final void showDisconnectDialog() {
        dismissAllDialogs();
        q5.b_2 builder = new q5.b_2(context);
        // The user cannot dismiss this dialog except through its buttons. Accept sends code 9 and
        // cancel sends code 8.
        builder.v(false);
        builder.A(getResources().getString(R.string.menu_disconnect));
        builder.x(getResources().getString(R.string.dialog_disconnect_text));
        builder.t = Styles.dialogBackground(context, darkTheme);
        builder.z(getResources().getString(R.string.accept), new DialogClickListener(this, 9));
        builder.y(getResources().getString(R.string.cancel), new DialogClickListener(this, 8));
        (disconnectDialog = builder.a()).show();
    }

    public final void showReportDialog(String nick, String text) {
        dismissAllDialogs();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_report, null);
        View close = (AppCompatImageView) view.findViewById(R.id.toolbar_close);
        TextView nickView = (AppCompatTextView) view.findViewById(R.id.report_nick);
        AppCompatSpinner reasonSpinner = (AppCompatSpinner) view.findViewById(R.id.report_reason);
        AppCompatTextView verified = (AppCompatTextView) view.findViewById(R.id.report_verified);
        AppCompatEditText details = (AppCompatEditText) view.findViewById(R.id.report_details);
        View reportButton = (Button) view.findViewById(R.id.report_button);
        close.setOnClickListener(new ClickListener(this, 13));
        ReportReasonAdapter reasons = new ReportReasonAdapter(context);
        reasonSpinner.setAdapter(reasons);
        nickView.setText(nick);
        // With prefilled text, the editable details box is hidden but still holds that text, and
        // the read-only verified view shows it. ReportClickListener receives both.
        if (!text.isEmpty()) {
            details.setVisibility(View.GONE);
            details.setText(text);
            verified.setVisibility(View.VISIBLE);
            verified.setText(text);
        }
        reportButton.setOnClickListener(new ReportClickListener(this, reasons, reasonSpinner, text, details, nick));
        do0 builder = new do0(context, R.style.StyleDialogFull);
        builder.n(view);
        builder.i(true);
        (reportdialog = builder.a()).show();
        // The full-screen dialog has no dim behind it and is sized to mainLayout's current width
        // and height.
        if (reportdialog.getWindow() != null) {
            reportdialog.getWindow().setDimAmount(0.0F);
            reportdialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            reportdialog.getWindow().setLayout(mainLayout.getWidth(), mainLayout.getHeight());
        }
    }

    public final void showSearchResults(String[] items) {
        dismissAllDialogs();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_search, null);
        ListView results = (ListView) view.findViewById(R.id.searchlist);
        TextView title = (AppCompatTextView) view.findViewById(R.id.toolbar_title);
        MaterialButton close = (MaterialButton) view.findViewById(R.id.toolbar_close);
        Styles.applyIconTint(context, close, darkTheme);
        close.setOnClickListener(new ClickListener(this, 14));
        Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
        // Sorts the caller's array in place, ignoring case, then sorts the copied list the same
        // way. The title count is the total number of items; for example, three servers give "3"
        // followed by the results string.
        Arrays.sort(items, comparator);
        ArrayList<String> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, comparator);
        String count = Integer.toString(items.length);
        results.setAdapter(searchAdapter = new i_2(context, list));
        title.setText(count + " " + getResources().getString(R.string.results));
        results.setOnItemClickListener(new h3_2(2, this));
        q5.b_2 builder = new q5.b_2(context);
        builder.B(view);
        builder.v(true);
        builder.t = Styles.dialogBackground(context, darkTheme);
        (searchdialog = builder.a()).show();
    }


    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only uiMode is kept from the override; everything else is reset to the base context's
        // configuration. For example, a night-mode override survives but an overridden font scale
        // does not.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Like most handlers below, this only switches to the UI thread and hands the numeric action
     * code to a shared runnable, since the posting thread is not assumed to be the main one.
     */
    @r8.j_2
    public void AdLoad(AdLoadEvent event) {
        runOnUiThread(new ActionRunnable(this, 1));
    }

    /**
     * Has an empty body.
     */
    @r8.j_2
    public void ServerConnect(ServerConnectEvent event) {
    }

    @r8.j_2
    public void ServerQuit(ServerQuitEvent event) {
        runOnUiThread(new ActionRunnable(this, 12));
    }

    @r8.j_2
    public void ServerRoomListReady(ServerRoomListReadyEvent event) {
        // dismissAllDialogs runs on whatever thread delivered the event. The UI step (code 10)
        // runs only when roomListAdapter has been set.
        dismissAllDialogs();
        if (roomListAdapter != null) {
            runOnUiThread(new ActionRunnable(this, 10));
        }
    }

    @r8.j_2
    public void ServerReconnect(ServerReconnectEvent event) {
        runOnUiThread(new ActionRunnable(this, 11));
    }

    @r8.j_2
    public void SettingsEnablePV(SettingsEnablePvEvent event) {
        runOnUiThread(new WrapRunnable(this, 6, event));
    }

    @r8.j_2
    public void SettingsBattery(SettingsBatteryEvent event) {
        runOnUiThread(new WrapRunnable(this, 4, event));
    }

    @r8.j_2
    public void SettingsNotification(SettingsNotificationEvent event) {
        runOnUiThread(new WrapRunnable(this, 5, event));
    }

    @r8.j_2
    public void SettingsRestart(SettingsRestartEvent event) {
        runOnUiThread(new ActionRunnable(this, 8));
    }

    @r8.j_2
    public void SettingsChangeSize(SettingsChangeSizeEvent event) {
        runOnUiThread(new ActionRunnable(this, 9));
    }

    @r8.j_2
    public void ChatTag(TagEvent event) {
        // Called directly rather than through runOnUiThread, so it builds the dialog on the
        // posting thread.
        showSearchResults(event.servers);
    }

    @r8.j_2
    public void ChatSelect(SelectEvent event) {
        runOnUiThread(new WrapRunnable(this, 1, event));
    }

    @r8.j_2
    public void ChatOpenQuery(OpenQueryEvent event) {
        runOnUiThread(new WrapRunnable(this, 3, event));
    }

    @r8.j_2
    public void ChatProfileUser(ProfileUserEvent event) {
        runOnUiThread(new WrapRunnable(this, 0, event));
    }

    @r8.j_2
    public void ProfileFriend(ProfileFriendEvent event) {
        runOnUiThread(new WrapRunnable(this, 9, event));
    }

    @r8.j_2
    public void ProfileBlock(ProfileBlockEvent event) {
        runOnUiThread(new WrapRunnable(this, 8, event));
    }

    @r8.j_2
    public void ProfileReport(ProfileReportEvent event) {
        runOnUiThread(new WrapRunnable(this, 7, event));
    }

    @r8.j_2
    public void ChatUserList(UserListEvent event) {
        runOnUiThread(new ActionRunnable(this, 6));
    }

    @r8.j_2
    public void ChatGetRooms(GetRoomsEvent event) {
        runOnUiThread(new ActionRunnable(this, 7));
    }

    @r8.j_2
    public void ChatJoinRoom(JoinRoomEvent event) {
        String name = event.name;
        // A single leading "#" is stripped before TargetRunnable with code 3 receives the room
        // name.
        String item = name.startsWith("#") ? name.substring(1) : name;

        runOnUiThread(new TargetRunnable(this, item, 3));
    }

    @r8.j_2
    public void ChatDialogUser(DialogUserEvent event) {
        runOnUiThread(new l.j_2(this, 29, event));
    }

    @r8.j_2
    public void ChatQueryAccept(QueryAcceptEvent event) {
        String nick = event.nick;
        runOnUiThread(new TargetRunnable(this, nick, 0));
    }

    @r8.j_2
    public void ChatQueryDeny(QueryDenyEvent event) {
        String nick = event.nick;
        runOnUiThread(new TargetRunnable(this, nick, 1));
    }

    @r8.j_2
    public void ChatSendNotice(SendNoticeEvent event) {
        String nick = event.nick;
        runOnUiThread(new TargetRunnable(this, nick, 2));
    }

    @r8.j_2
    public void ChatBackFragment(BackFragmentEvent event) {
        // Also called directly on the delivering thread.
        popFragment();
    }

    @r8.j_2
    public void ServerBanned(ServerBannedEvent event) {
        runOnUiThread(new WrapRunnable(this, 14, event));
    }

    @r8.j_2
    public void ServerKicked(ServerKickedEvent event) {
        runOnUiThread(new WrapRunnable(this, 15, event));
    }

    @r8.j_2
    public void ServerGline(ServerGlineEvent event) {
        runOnUiThread(new WrapRunnable(this, 16, event));
    }

    @r8.j_2
    public void ServerNickChange(ServerNickChangeEvent event) {
        runOnUiThread(new WrapRunnable(this, 17, event));
    }

    @r8.j_2
    public void ChatMessageClick(MessageClickEvent event) {
        runOnUiThread(new l.j_2(this, 28, event));
    }

    @r8.j_2
    public void ChatSnackBar(SnackBarEvent event) {
        runOnUiThread(new WrapRunnable(this, 2, event));
    }

    @r8.j_2
    public void ServerSnackMessage(ServerSnackMessageEvent event) {
        runOnUiThread(new WrapRunnable(this, 11, event));
    }

    @r8.j_2
    public void ServerWelcomeMessage(ServerWelcomeEvent event) {
        runOnUiThread(new WrapRunnable(this, 13, event));
    }

    @r8.j_2
    public void ServerMentions(ServerMentionsEvent event) {
        runOnUiThread(new WrapRunnable(this, 10, event));
    }

    @r8.j_2
    public void ServerToastMessage(ServerToastEvent event) {
        runOnUiThread(new WrapRunnable(this, 12, event));
    }

    @r8.j_2
    public void ChatMessageLongClick(MessageLongClickEvent event) {
        String nick = event.nick;
        String text = event.text;
        final String pattern = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";
        Pattern urlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

        Matcher m = urlPattern.matcher(text);
        int start = 0;
        int end = 0;
        String weburl = null;
        // the last link in the text wins
        while (m.find()) {
            start = m.start(0);
            end = m.end(0);
            weburl = text.substring(start, end);
        }

        // weburl stays null when the text has no link; the runnable receives nick, weburl and the
        // full text.
        runOnUiThread(new k.g_2(this, nick, weburl, text, 5));
    }

    @r8.j_2
    public void EventAddConversation(AddConversationEvent event) {
        Conversation conversation = event.conversation;
        // A null conversation, or a name already stored (keys are lower case), is ignored, so
        // posting the same room twice builds only one view.
        if (conversation == null) return;

        AbstractMap conversations = chatsi.conversations;
        String name = conversation.name;
        if (conversations.containsKey(name.toLowerCase())) return;

        Conversation conversationTest = chatsi.findConversation(name);
        // Stores the conversation under its lower-cased name. Lookups elsewhere also lower-case,
        // as in currentConversation.
        if (conversationTest == null) {
            chatsi.conversations.put(name.toLowerCase(), conversation);
        }
        ConversationListView conversationListView = new ConversationListView(context, name);

        conversation.view = conversationListView;

        // The adapter is bound to the stored conversation found by name, which is the same object
        // just inserted.
        ConversationAdapter adapter = conversationListView.adapter = new ConversationAdapter(context, chatsi.findConversation(name));
        conversationListView.listView.setAdapter(adapter);

        ConversationListView view = conversation.view;
        r0_2 observed = view.adapter;
        k1_2 observer = new k1_2(view, 1);
        // The k1_2 observer lets the list view follow its adapter's data changes. The view is
        // built on the posting thread; WrapRunnable 18 then runs on the UI thread.
        observed.q.registerObserver(observer);

        runOnUiThread(new WrapRunnable(this, 18, conversation));
    }

    @r8.j_2
    public void EventAddMessage(AddMessageEvent event) {
        Conversation conversation = chatsi.findConversation(event.conversationName);
        // Messages for a conversation that does not exist are dropped.
        if (conversation == null) return;

        runOnUiThread(new k0.a_2(this, event.message, conversation, 12));
    }

    @r8.j_2
    public void EventRemoveConversation(RemoveConversationEvent event) {
        Conversation conversation = chatsi.findConversation(event.name);
        if (conversation == null) return;
        // The type 3 status conversation is never removed.
        if (conversation.type == 3) return;

        final LinkedList views = roomList.views;

        int index = -1;


        // index is the first pager view whose name matches ignoring case, or -1 when none matches.
        // Both the conversation and index go to the f_2 runnable (code 9).
        for (int i = 0, mid = views.size(); i < mid; i++) {
            ConversationListView view = (ConversationListView) views.get(i);
            String name = view.getName();
            if (name.equalsIgnoreCase(conversation.name)) {
                index = i;
                break;
            }
        }

        runOnUiThread(new androidx.activity.f_2(this, conversation, index, 9, 0));
    }


}
