/*
 * Shows the online users of one chat list in a RecyclerView, with a bold title counting them, a
 * search box and a popup menu that narrows the list to all, blocked, favorite or registered users.
 * The fragment needs its activity to be both a ChatView and a ChatActivity: onCreate takes the
 * host and the "userlist_name" argument, and onViewCreated builds the views and adapter, registers
 * itself as the activity's user list listener and asks the host for a refresh. Users then arrive
 * through onUsersUpdated. Taps on a user go to the host, and long taps start a ProfileLoader for
 * that user.
 */
package chat.espana.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.adapter.UserListAdapter;
import chat.espana.core.ChatView;
import chat.espana.core.ChatsiUser;
import chat.espana.core.ProfileLoader;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;
import chat.espana.text.SnackbarHelper;
import chat.espana.util.AppUtils;
import chat.espana.util.UiUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

@SuppressLint("NonConstantResourceId")
public class UserListFragment extends Fragment implements ChatActivity.UserListListener {

    /**
     * Set in onCreate and used as the Context for preferences, the ignore and favorite lists, the
     * adapter and snackbars.
     */
    private Activity activity;
    private TextView titleView;
    private ImageButton closeButton, menuButton;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout rootLayout;
    /**
     * The full received list, one instance for the fragment's life; the adapter is built on it,
     * the menu filters copy from it, and "all" hands it back to the adapter.
     */
    private final ArrayList<ChatsiUser> users = new ArrayList<>();
    /**
     * The activity cast to ChatView; it gets close requests, plain user taps and the refresh
     * request that starts delivery.
     */
    private ChatView host;
    /**
     * Read from the arguments; every title shows it uppercased with its first character dropped,
     * so it must hold at least one character.
     */
    private String userListName;
    private UserListAdapter adapter;
    /**
     * Holds the ProfileLoader from the latest long-click; each long-click replaces it with a new
     * task.
     */
    private ProfileLoader userInfoTask;
    private AppSettings themePrefs;
    private PopupMenu popupMenu;

    /**
     * Click listener of close button
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.closeFragments();
        }
    };

    /**
     * Click listener of menu button
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUserMenu();
        }
    };

    /**
     * Show popup menu
     */
    public void showUserMenu(){
        // A fresh PopupMenu anchored to the menu button is built and inflated on every call,
        // replacing the previous one.
        popupMenu = new PopupMenu(activity, menuButton);
        popupMenu.getMenuInflater().inflate(R.menu.nav_userlist, popupMenu.getMenu());

        //wire up popup item clicks
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case sets the title as the uppercased name without its first character plus
                // a count, e.g. a name "#espana" with 12 users gives "ESPANA" in bold followed by
                // "(12 online)".
                switch (item.getItemId()) {
                    case R.id.userlist_all:
                        //show all users
                        adapter.setUsers(users);
                        adapter.notifyDataSetChanged();
                        //change title
                        titleView.setText(AppUtils.fromHtmlCompat("<b>" + userListName.toUpperCase().substring(1) + "</b> (" + users.size() + " online)"));
                        break;
                    // Blocked users are matched by hostmask through IgnoreList; when none are
                    // online only a snackbar appears and the list and title stay as they were.
                    case R.id.userlist_blocks:
                        //show ignored users
                        ArrayList<ChatsiUser> ignored = new ArrayList<>();
                        for (ChatsiUser user: users)
                            if(isBlocked(user.getHostmask()))
                                ignored.add(user);
                        if(ignored.size() > 0) {
                            adapter.setUsers(ignored);
                            adapter.notifyDataSetChanged();

                            //change title
                            titleView.setText(AppUtils.fromHtmlCompat("<b>" + userListName.toUpperCase().substring(1) + "</b> (" + ignored.size() + " online)"));
                        }else
                            new SnackbarHelper(activity, rootLayout, getResources().getString(R.string.alert_noblock_online), R.color.colorShowcase, Snackbar.LENGTH_LONG);
                        break;
                    // Favorites are matched by the nick trimmed and lowercased, so " Ana " is
                    // looked up as "ana"; with no match only a snackbar shows.
                    case R.id.userlist_favs:
                        //show favorite users
                        ArrayList<ChatsiUser> favs = new ArrayList<>();
                        for (ChatsiUser user: users)
                            if(isFavorite(user.getNick().trim().toLowerCase()))
                                favs.add(user);
                        if(favs.size() > 0) {
                            adapter.setUsers(favs);
                            adapter.notifyDataSetChanged();

                            //change title
                            titleView.setText(AppUtils.fromHtmlCompat("<b>" + userListName.toUpperCase().substring(1) + "</b> (" + favs.size() + " online)"));
                        }else
                            new SnackbarHelper(activity, rootLayout, getResources().getString(R.string.alert_nofav_online), R.color.colorShowcase, Snackbar.LENGTH_LONG);
                        break;
                    // Only users whose level is exactly 1 count as registered; every other level
                    // is left out.
                    case R.id.userlist_regs:
                        //show registered users
                        ArrayList<ChatsiUser> regs = new ArrayList<>();
                        for (ChatsiUser user: users)
                            if(user.getLevel()==1)
                                regs.add(user);
                        if(regs.size() > 0) {
                            adapter.setUsers(regs);
                            adapter.notifyDataSetChanged();

                            //change title
                            titleView.setText(AppUtils.fromHtmlCompat("<b>" + userListName.toUpperCase().substring(1) + "</b> (" + regs.size() + " online)"));
                        }else
                            new SnackbarHelper(activity, rootLayout, getResources().getString(R.string.alert_noreg_online), R.color.colorShowcase, Snackbar.LENGTH_LONG);
                        break;
                }
                // True marks the click as handled for every item, including ids no case matches.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Changes the appearance (dark or light) of components
     */
    public void applyTheme(){
        // Reads the dark theme setting on each call and uses the views found in onViewCreated, so
        // it can only run after they are assigned.
        if(themePrefs.isDarkTheme()){
            UiUtils.tintDrawable(activity, closeButton.getDrawable(), R.color.colorTextDark);
            UiUtils.tintDrawable(activity, menuButton.getDrawable(), R.color.colorTextDark);
            searchView.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
        }else{
            UiUtils.tintDrawable(activity, closeButton.getDrawable(), R.color.colorText);
            UiUtils.tintDrawable(activity, menuButton.getDrawable(), R.color.colorText);
            searchView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment manager adds
        // it.
        return inflater.inflate(R.layout.layout_userlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        //define UI objects
        rootLayout = v.findViewById(R.id.root);
        titleView = v.findViewById(R.id.toolbar_title);
        closeButton = v.findViewById(R.id.toolbar_close);
        menuButton = v.findViewById(R.id.toolbar_menu);
        progressBar = v.findViewById(R.id.progress);
        searchView = v.findViewById(R.id.search);
        recyclerView = v.findViewById(R.id.user_list);

        //prepare user list recyclerview
        adapter = new UserListAdapter(activity, users, recyclerView, new UserListAdapter.UserListListener() {
            @Override
            public void onUserLongClick(ChatsiUser user) {
                //start async task to obtain user info
                userInfoTask = new ProfileLoader(activity, user, host.getRootView());
                userInfoTask.execute(user);
            }

            @Override
            public void onUserClick(ChatsiUser user) {
                //pass the selected user to the host
                host.showUser(user);
            }
        });

        //setup recyclerview
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setAdapter(adapter);
        // Tells the RecyclerView its size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        //wire up search event
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //filter
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //wire up click events
        closeButton.setOnClickListener(closeClickListener);
        menuButton.setOnClickListener(menuClickListener);

        //apply the selected theme (dark or light)
        applyTheme();

        //start receiving users
        ((ChatActivity)activity).setUserListListener(this);

        //notify the host
        host.refreshUserList();
    }

    /**
     * Query whether the user is ignored
     * @param hostmask User hostmask
     * @return True for ignored
     */
    public boolean isBlocked(String hostmask) {
        // Delegates to IgnoreList with the activity as context.
        return IgnoreList.isIgnored(hostmask, activity);
    }

    /**
     * Query whether the user is favorite
     * @param nick Nickname
     * @return True for favorite
     */
    public boolean isFavorite(String nick) {
        return FavoriteList.isFavorite(nick, activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) onDestroy();
        try{
            // An activity that is not a ChatView makes the cast throw; the exception is caught and
            // the activity finished.
            host = (ChatView) activity;
        }catch (Exception ex){
            activity.finish();
        }
        themePrefs = new AppSettings(activity);

        //get arguments
        Bundle args = getArguments();
        // The list name comes only from the "userlist_name" argument.
        if(args != null)userListName = args.getString("userlist_name");
        else onDestroy();
    }

    @Override
    public void onUsersUpdated(ArrayList<ChatsiUser> nicks) {
        // Received users replace the full list, which the adapter was built on.
        users.clear();
        users.addAll(nicks);
        // The title below counts nicks, which equals users.size() after addAll.
        adapter.notifyDataSetChanged();

        //change title
        titleView.setText(AppUtils.fromHtmlCompat("<b>" + userListName.toUpperCase().substring(1) + "</b> (" + nicks.size() + " online)"));

        //change views
        progressBar.setVisibility(View.GONE);
        // The progress bar hides and the list appears on the first delivery; later deliveries
        // leave them so.
        recyclerView.setVisibility(View.VISIBLE);
    }
}
