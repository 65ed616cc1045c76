/*
 * Lists the chat's open tabs from the Chatsi singleton in a vertical RecyclerView and lets the
 * user switch to a tab, reply in it or close it. onCreate reads the host, the theme settings, the
 * singleton and the nick from the arguments. onViewCreated builds the adapter from these, wires
 * tap, long-press, close and swipe actions to ChatView calls, and registers the fragment with
 * ChatActivity as its message listener. Each message change reloads the list through refreshTabs,
 * and onDestroyView removes the registration.
 */
package chat.espana.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.adapter.TabsAdapter;
import chat.espana.core.ChatView;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;
import chat.espana.text.DividerItemDecoration;
import chat.espana.text.SwipeActionHelper;
import chat.espana.util.UiUtils;

public class TabsFragment extends Fragment implements ChatActivity.MessageListener {
    private Activity activity;
    private ChatView host;
    private AppSettings themeSettings;

    LinearLayout layout;
    RecyclerView tabList;
    TabsAdapter tabsAdapter;

    /**
     * Shared singleton; each refresh asks it for the current tabs instead of keeping a copy here.
     */
    private Chatsi chat;

    ImageButton backButton;
    String nick;

    private void applyTheme() {
        if (themeSettings.isDarkTheme()) {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorTextDark);
            layout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
        } else {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorText);
            layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Rebinds every row from a fresh chat.getTabs() call; notifyDataSetChanged redraws all rows
     * rather than only the changed ones.
     */
    public void refreshTabs() {
        tabsAdapter.setTabs(chat.getTabs());
        tabsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        layout = view.findViewById(R.id.main);
        tabList = view.findViewById(R.id.tab_list);
        // nick comes from the "my.nick" argument read in onCreate.
        tabsAdapter = new TabsAdapter(activity, chat.getTabs(), nick, new TabsAdapter.TabListener() {
            @Override
            public void onTabClick(int unreadCount) {
                // The int the adapter reports is passed unchanged to host.selectPage, and then the
                // fragment closes.
                host.selectPage(unreadCount);
                host.closeFragments();
            }

            @Override
            public void onTabAction(String mainTxt, String subTxt) {
                // Only the main text is forwarded to host.denyQuery; subTxt is not used here.
                host.denyQuery(mainTxt);
            }

            @Override
            public void onTabLongClick(final ChatRoom tab) {
                host.showReplyDialog(tab);
                // Reloads the tabs after the host call so the rows show the state chat.getTabs()
                // reports now.
                refreshTabs();
            }

            @Override
            public void onTabClose(final String title) {
                host.closeTab(title);
                refreshTabs();
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        tabList.setLayoutManager(manager);
        tabList.setVerticalScrollBarEnabled(true);
        tabList.addItemDecoration(new DividerItemDecoration(activity, R.drawable.item_divider));
        tabList.setAdapter(tabsAdapter);
        // Tells the RecyclerView that adapter changes do not change its own size.
        tabList.setHasFixedSize(true);
        final SwipeActionHelper swipeHandler = new SwipeActionHelper(activity, tabList);
        swipeHandler.attach();
        swipeHandler.setListener(new SwipeActionHelper.SwipeListener() {
            @Override
            public void onSwipeLeft(int position, RecyclerView.ViewHolder viewHolder) {
                // Both swipe directions close the tab at the swiped position; neither calls
                // refreshTabs here.
                final ChatRoom tab = tabsAdapter.getTab(position);
                host.closeTab(tab.getTitle());
            }
            @Override
            public void onSwipeRight(int position, RecyclerView.ViewHolder viewHolder) {
                final ChatRoom tab = tabsAdapter.getTab(position);
                host.closeTab(tab.getTitle());
            }
        });
        // Binds the current tabs once the decoration and the swipe helper are attached.
        tabsAdapter.setTabs(chat.getTabs());
        tabsAdapter.notifyDataSetChanged();
        backButton = view.findViewById(R.id.toolbar_close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.closeFragments();
            }
        });
        // backButton is looked up just above, so applyTheme must stay after that lookup.
        applyTheme();
        ((ChatActivity) activity).setMessageListener(this);
    }

    @Override
    public void onMessagesChanged() {
        // ChatActivity calls this only while the fragment is registered, from setMessageListener
        // in onViewCreated until onDestroyView.
        refreshTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) onDestroy();
        try {
            host = (ChatView) activity;
        } catch (final Exception e) {
            activity.finish();
        }
        themeSettings = new AppSettings(activity);
        chat = Chatsi.getInstance();
        Bundle bundle = getArguments();
        // Arguments must carry "my.nick"; without a bundle nick stays null and onDestroy() is called.
        if (bundle != null) {
            nick = bundle.getString("my.nick");
        } else {
            onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tabs, container, false);
    }

    @Override
    public void onDestroyView() {
        // The unregistration after super clears the activity's reference, so onMessagesChanged no
        // longer reaches a fragment whose views are gone.
        super.onDestroyView();
        ((ChatActivity) activity).setMessageListener(null);
    }
}
