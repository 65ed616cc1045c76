/*
 * Lets the user pick a chat room from the server's room list or type a room name to join.
 * onViewCreated wires the views, registers this fragment with ChatActivity as its refresh listener
 * and asks the room list manager for a list. The list arrives later through onRefresh, which takes
 * the manager's list, sorts it by descending count and hands it to the adapter. Either way of
 * choosing a room calls host.joinChannel and then closes the fragments. onCreate must run first so
 * that activity, host and themeSettings are set.
 */
package chat.espana.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.adapter.RoomListAdapter;
import chat.espana.core.ChatView;
import chat.espana.model.NamedCount;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the room list sorted by count; choosing a room or entering a name shows that name in a
 * toast and calls host.closeFragments().
 */
public class RoomListFragment extends Fragment implements ChatActivity.RefreshListener {
    private Activity activity;
    private ChatView host;
    private AppSettings themeSettings;
    LinearLayout layout;
    ImageButton backButton;
    Button joinButton;
    ProgressBar progressBar;
    ListView roomListView;
    RoomListAdapter roomAdapter;
    LinearLayout footerLayout;
    EditText channelNameInput;

    /**
     * Starts empty so the adapter built in onViewCreated has a list before onRefresh delivers the
     * real one.
     */
    ArrayList<NamedCount> rooms = new ArrayList<>();

    /**
     * Tints the toolbar icon and sets the background colors for the dark or light theme.
     */
    public void applyTheme() {
        if (themeSettings.isDarkTheme()) {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorTextDark);
            // Only the dark branch recolors the footer; in the light branch it keeps the
            // background it was inflated with.
            footerLayout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark2));
            layout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
        } else {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorText);
            layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        layout = view.findViewById(R.id.main);
        roomListView = view.findViewById(R.id.chanList);
        backButton = view.findViewById(R.id.toolbar_close);
        channelNameInput = view.findViewById(R.id.nameChannel);
        joinButton = view.findViewById(R.id.joinChannel);
        footerLayout = view.findViewById(R.id.footerbar);
        progressBar = view.findViewById(R.id.progress);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.closeFragments();
            }
        });
        // The adapter starts with the empty rooms list; later data reaches it through setRooms in
        // onRefresh.
        roomAdapter = new RoomListAdapter(activity, rooms);
        roomListView.setAdapter(roomAdapter);
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The adapter maps the clicked position to a name, so positions follow the order
                // set in onRefresh.
                host.joinChannel(roomAdapter.getRoomName(position));
                host.closeFragments();
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed: "  ab " becomes "ab", which has length 2 and is ignored,
                // while " abc " becomes "abc" and is joined.
                final String channelName = channelNameInput.getText().toString().trim();
                // Only names longer than two characters are accepted.
                if (!channelName.trim().equals("") && !channelName.trim().equals(" ") && !channelName.isEmpty() && channelName.trim().length() > 2) {
                    host.joinChannel(channelName);
                    host.closeFragments();
                }
            }
        });
        ((ChatActivity) activity).setRefreshListener(this);
        // The fragment is registered just above, before this request, so the reply can reach
        // onRefresh; until it arrives the list has no rows.
        host.getServiceBinder().getService().getListener().getRoomListManager().requestRoomList();
        applyTheme();
    }

    @Override
    public void onRefresh() {
        // A null result leaves the progress bar and the list untouched, so the fragment waits for
        // a later refresh.
        rooms = host.getServiceBinder().getService().getListener().getRoomListManager().getRoomList();
        if (rooms != null) {
            progressBar.setVisibility(View.GONE);
            roomListView.setVisibility(View.VISIBLE);
            try {
                // Sorts in place in descending order: for counts 3 and 10, compare(3, 10) returns
                // Integer.compare(10, 3) = 1, so the room with 10 comes first.
                Collections.sort(rooms, new Comparator<NamedCount>() {
                    public int compare(NamedCount a, NamedCount b) {
                        return Integer.compare(b.getCount(), a.getCount());
                    }
                });
            } catch (Exception e) {
            }
            // If sorting threw, the list is still passed on in the order it arrived.
            roomAdapter.setRooms(rooms);
        }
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_roomlist, container, false);
    }
}
