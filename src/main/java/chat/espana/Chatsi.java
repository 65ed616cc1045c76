package chat.espana;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import chat.espana.core.ChatsiService;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;

/**
 * The application object: holds the session state shared by the screens and the service. Rooms
 * are keyed by their lower-case title; the server room (kind 3, "status") is always present.
 * Connection state: 0 off, 1 connecting, 2 connected, 3 start requested.
 */
public class Chatsi extends Application {

    private static Chatsi instance;
    private static AppSettings settings;

    private final LinkedHashMap<String, ChatRoom> rooms = new LinkedHashMap<>();
    private int connectionState = 0;
    private String nick;
    private String login;
    private String realName;
    private String appName;
    private String currentChat;
    private ArrayList<String> onConnectCommands;
    private boolean startService;
    private boolean reconnect;
    private boolean nickServEnabled;
    private boolean visible;

    public Chatsi() {
        addStatusRoom();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
    }

    public static Chatsi getInstance() {
        return instance;
    }

    public static AppSettings getSettings() {
        return settings;
    }

    public static void applyNightMode(boolean dark, Activity activity) {
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void reloadSettings(Context context) {
        settings = new AppSettings(context);
    }

    private void addStatusRoom() {
        ChatRoom status = new ChatRoom.GroupChatRoom("status");
        addChat(status);
        currentChat = status.getTitle();
    }

    /**
     * Forgets the session: rooms (the server room is made again), current chat, identity and
     * commands. The connection state is left as it is.
     */
    public void reset() {
        rooms.clear();
        addStatusRoom();
        nick = null;
        login = null;
        realName = null;
        onConnectCommands = null;
        startService = false;
        reconnect = false;
        nickServEnabled = false;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == 2;
    }

    /**
     * True while no session is requested: before the login asks for one and after reset.
     */
    public boolean isClosing() {
        return !startService;
    }

    /**
     * A connection can be tried only while a network is up.
     */
    public boolean canConnect() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public void setStartService(boolean startService) {
        this.startService = startService;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public void setNickServEnabled(boolean nickServEnabled) {
        this.nickServEnabled = nickServEnabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getLogin() {
        return login;
    }

    public void setLoginCode(String login) {
        this.login = login;
    }

    public String getRealName() {
        return realName;
    }

    public void setDeviceSignature(String realName) {
        this.realName = realName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setOnConnectCommands(ArrayList<String> onConnectCommands) {
        this.onConnectCommands = onConnectCommands;
    }

    public ArrayList<String> getOnConnectCommands() {
        return onConnectCommands;
    }

    /**
     * Case-insensitive; null when no room has that title.
     */
    public ChatRoom getConversation(String title) {
        return title == null ? null : rooms.get(title.toLowerCase());
    }

    public Collection<ChatRoom> getRooms() {
        return rooms.values();
    }

    /**
     * A copy, so removing from it leaves the rooms as they are.
     */
    public ArrayList<ChatRoom> getTabs() {
        return new ArrayList<>(rooms.values());
    }

    public void addChat(ChatRoom room) {
        rooms.put(room.getTitle().toLowerCase(), room);
    }

    public void removeChat(String title) {
        rooms.remove(title.toLowerCase());
    }

    public int getChatCount() {
        return rooms.size();
    }

    public String getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(String currentChat) {
        this.currentChat = currentChat;
    }

    /**
     * State of the private chat with nick: 1 query accepted, 2 denied.
     */
    public void setChatState(String nick, int state) {
        ChatRoom room = getConversation(nick);
        if (room != null) {
            room.setState(state);
        }
    }

    /**
     * Asks the service to drop the mentions of the chat with nick.
     */
    public void removeMention(String nick) {
        ChatRoom room = getConversation(nick);
        if (room != null) {
            Intent intent = new Intent(this, ChatsiService.class);
            intent.setAction("ACTION_ACK_NEW_MENTIONS");
            intent.putExtra("MENTIONS_NAME", room.getTitle());
            startService(intent);
        }
    }

    /**
     * The level recorded in the private chat with nick (its priority), 0 when there is none.
     */
    public Integer getUserLevel(String nick) {
        ChatRoom room = getConversation(nick);
        return room != null && room.getKind() == 2 ? room.getPriority() : 0;
    }
}
