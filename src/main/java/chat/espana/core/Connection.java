package chat.espana.core;

import android.os.Handler;
import android.os.Looper;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.model.NamedCount;
import chat.espana.prefs.AppSettings;
import chat.espana.prefs.ChannelList;
import chat.espana.prefs.FavoriteList;
import chat.espana.prefs.IgnoreList;
import chat.espana.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The IRC client of the service: connects to the chat server named in the resources, parses each
 * line into the rooms of Chatsi and tells the screens through broadcasts. Outgoing lines go
 * through the MessageQueue, which the SenderThread drains one line per second.
 */
public abstract class Connection {

    private final ChatsiService service;
    private final Chatsi chatsi;
    private final MessageQueue queue = new MessageQueue();
    private ReaderThread reader;
    private SenderThread sender;
    private String nick = "";
    private String login;
    private String realName;
    private String encoding = "UTF-8";
    private boolean welcomed;
    private boolean glined;
    private boolean quitting;
    /** Lower-case channel to (lower-case nick to prefixed nick, e.g. "@Bob"). */
    private final HashMap<String, LinkedHashMap<String, String>> channels = new HashMap<>();
    /** NAMES replies (353) being gathered until their end (366). */
    private final HashMap<String, LinkedHashMap<String, String>> names = new HashMap<>();
    /** Lower-case nick to the user's code, its ident without the '~'. */
    private final HashMap<String, String> codes = new HashMap<>();
    private ArrayList<NamedCount> rooms;
    private ArrayList<NamedCount> roomList;

    public Connection(ChatsiService service) {
        this.service = service;
        this.chatsi = Chatsi.getInstance();
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Opens the socket to the chat server of the resources, registers with NICK/USER and starts
     * the reader and sender threads.
     */
    public synchronized void connect(String nick) throws IOException {
        disconnect();
        this.nick = nick;
        welcomed = false;
        glined = false;
        quitting = false;
        Socket socket = new Socket(service.getString(R.string.irc_host),
                Integer.parseInt(service.getString(R.string.irc_port)));
        // A read timeout makes the reader send a PING.
        socket.setSoTimeout(5 * 60 * 1000);
        reader = new ReaderThread(this, socket,
                new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding)),
                new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding)));
        sendRawLine("NICK " + nick);
        sendRawLine("USER " + login + " 8 * :" + realName);
        sender = new SenderThread(this, queue);
        reader.start();
        sender.start();
    }

    private void disconnect() {
        if (reader != null) {
            reader.stopReading();
        }
        if (sender != null) {
            sender.interrupt();
        }
    }

    public String getNick() {
        return nick;
    }

    public int getMaxLineLength() {
        return 512;
    }

    /** Writes the line at once, without the queue. */
    public void sendRawLine(String line) {
        reader.sendLine(line);
    }

    public void sendRaw(String line) {
        queue.enqueue(line);
    }

    /** A typed "/command args" goes out as the raw line "command args". */
    public void sendCommand(String command) {
        sendRaw(command.replaceFirst("^/+", ""));
    }

    public void sendMessage(String target, String text) {
        sendRaw("PRIVMSG " + target + " :" + text);
    }

    public void sendNotice(String target, String text) {
        sendRaw("NOTICE " + target + " :" + text);
    }

    /** Sends the report to the report target of the resources. */
    public void sendReport(String nick, String room, String text) {
        sendMessage(service.getString(R.string.report_target), nick + " " + room + " " + text);
    }

    public void changeNick(String nick) {
        sendRaw("NICK " + nick);
    }

    public void joinChannel(String channel) {
        sendRaw("JOIN " + channel);
    }

    /** Only a channel still joined is parted (a kick has already taken us out). */
    public synchronized void partChannel(String channel) {
        if (channels.containsKey(channel.toLowerCase())) {
            sendRaw("PART " + channel);
        }
    }

    /** Asks the server for fresh user lists of the joined channels. */
    public synchronized void refreshLists() {
        for (String channel : channels.keySet()) {
            sendRaw("NAMES " + channel);
        }
    }

    /** Sends QUIT and closes the connection off the calling (UI) thread; no reconnect follows. */
    public void quit() {
        quitting = true;
        new Thread() {
            @Override
            public void run() {
                if (reader != null) {
                    sendRawLine("QUIT");
                }
                disconnect();
            }
        }.start();
    }

    /** Starts a new connect task of the service. */
    public void reconnect() {
        service.startConnect();
    }

    public Connection getRoomListManager() {
        return this;
    }

    /** Clears the room list and sends LIST; the list is there again once the server ends it. */
    public void requestRoomList() {
        roomList = null;
        sendRaw("LIST");
    }

    public ArrayList<NamedCount> getRoomList() {
        return roomList;
    }

    /** Names of a joined channel with their prefixes, or null for a channel not joined. */
    public synchronized String[] getNames(String channel) {
        LinkedHashMap<String, String> users = channels.get(channel.toLowerCase());
        return users == null ? null : users.values().toArray(new String[0]);
    }

    public synchronized ArrayList<ChatsiUser> getUsers(String channel) {
        ArrayList<ChatsiUser> users = new ArrayList<>();
        String[] list = getNames(channel);
        if (list != null) {
            for (String name : list) {
                String bare = AppUtils.stripPrefix(name);
                users.add(new ChatsiUser(name.substring(0, name.length() - bare.length()), bare,
                        codeOf(bare), levelOf(bare)));
            }
        }
        return users;
    }

    private String codeOf(String nick) {
        String code = codes.get(nick.toLowerCase());
        return code == null ? AppUtils.defaultCode : code;
    }

    /** 1 (registered) for a user with op or voice in a joined channel, else 0. */
    private int levelOf(String nick) {
        for (LinkedHashMap<String, String> users : channels.values()) {
            String name = users.get(nick.toLowerCase());
            if (name != null && !name.equals(AppUtils.stripPrefix(name))) {
                return 1;
            }
        }
        return 0;
    }

    /** The "code:level" user info that messages carry in their time field. */
    private String userInfo(String nick) {
        return codeOf(nick) + ":" + levelOf(nick);
    }

    /** Adds the message to the room, if there is one, and tells the screens. */
    private void post(String title, ChatMessage message) {
        ChatRoom room = chatsi.getConversation(title);
        if (room != null) {
            room.addMessage(message);
            service.sendBroadcast(ConversationReceiver.buildConversationIntent(
                    ConversationReceiver.BROAD_CONVERSATION_MESSAGE, room.getTitle()));
        }
    }

    private void info(String title, String text, String who) {
        ChatMessage message = new ChatMessage(null, text, who == null ? null : userInfo(who), 1);
        message.setNameColor(-14043402);
        post(title, message);
    }

    /**
     * Handles one line from the server: ":source COMMAND params :trailing".
     */
    public synchronized void handleLine(String line) {
        String source = "";
        String code = AppUtils.defaultCode;
        if (line.startsWith(":")) {
            source = line.substring(1, line.indexOf(' '));
            line = line.substring(line.indexOf(' ') + 1);
        }
        String from = source.contains("!") ? source.substring(0, source.indexOf('!')) : source;
        if (source.contains("@")) {
            code = source.substring(source.indexOf('!') + 1, source.indexOf('@')).replace("~", "");
            codes.put(from.toLowerCase(), code);
        }
        int colon = line.indexOf(" :");
        ArrayList<String> p = new ArrayList<>(Arrays.asList(
                (colon >= 0 ? line.substring(0, colon) : line).split(" ")));
        if (colon >= 0) {
            p.add(line.substring(colon + 2));
        }
        String command = p.get(0);
        String text = p.size() > 1 ? p.get(p.size() - 1) : "";
        AppSettings settings = service.getSettings();
        boolean self = from.equalsIgnoreCase(nick);

        if (command.equals("PING")) {
            sendRawLine("PONG :" + text);
        } else if (command.equals("001")) {
            welcomed = true;
            nick = p.get(1);
            chatsi.setNick(nick);
            service.notifyConnected();
            service.sendBroadcast(ServerReceiver.boolIntent(ServerReceiver.BROAD_SERVER_CONNECT, true));
            service.sendBroadcast(ServerReceiver.stringIntent(ServerReceiver.BROAD_SERVER_WELCOME, text));
            // The on-connect commands (NickServ GHOST/IDENTIFY with the saved password) go first.
            if (chatsi.getOnConnectCommands() != null) {
                for (String raw : chatsi.getOnConnectCommands()) {
                    sendRaw(raw);
                }
            }
            // The saved channels come without their '#'.
            for (String channel : new ChannelList().load(service)) {
                joinChannel("#" + channel);
            }
        } else if (command.equals("433") && !welcomed) {
            // Nick in use while registering: take a guest nick.
            nick = service.getString(R.string.message_guest) + (int) (Math.random() * 60000 + 1);
            sendRawLine("NICK " + nick);
        } else if (command.equals("474")) {
            service.sendBroadcast(ServerReceiver.channelIntent(ServerReceiver.BROAD_SERVER_BANNED, p.get(2)));
        } else if (command.equals("352")) {
            codes.put(p.get(6).toLowerCase(), p.get(3).replace("~", ""));
        } else if (command.equals("353")) {
            String channel = p.get(3).toLowerCase();
            if (!names.containsKey(channel)) {
                names.put(channel, new LinkedHashMap<String, String>());
            }
            for (String name : text.split(" ")) {
                names.get(channel).put(AppUtils.stripPrefix(name).toLowerCase(), name);
            }
        } else if (command.equals("366")) {
            LinkedHashMap<String, String> users = names.remove(p.get(2).toLowerCase());
            if (users != null && channels.containsKey(p.get(2).toLowerCase())) {
                channels.put(p.get(2).toLowerCase(), users);
            }
        } else if (command.equals("321")) {
            rooms = new ArrayList<>();
        } else if (command.equals("322") && rooms != null) {
            rooms.add(new NamedCount(p.get(2), Integer.parseInt(p.get(3))));
        } else if (command.equals("323")) {
            roomList = rooms;
            service.sendBroadcast(ServerReceiver.boolIntent(ServerReceiver.BROAD_SERVER_CHANNELS, true));
        } else if (command.equals("JOIN")) {
            String channel = p.get(1);
            if (self) {
                channels.put(channel.toLowerCase(), new LinkedHashMap<String, String>());
                sendRaw("WHO " + channel);
                if (chatsi.getConversation(channel) == null) {
                    chatsi.addChat(new ChatRoom.DirectChatRoom(channel));
                    service.sendBroadcast(ConversationReceiver.buildConversationIntent(
                            ConversationReceiver.BROAD_CONVERSATION_NEW, channel));
                }
            } else if (channels.containsKey(channel.toLowerCase())) {
                channels.get(channel.toLowerCase()).put(from.toLowerCase(), from);
                if (settings.isShowJoin()) {
                    info(channel, from + " ha entrado en la sala", from);
                }
            }
        } else if (command.equals("PART") && channels.containsKey(p.get(1).toLowerCase())) {
            if (self) {
                channels.remove(p.get(1).toLowerCase());
            } else {
                if (settings.isShowPartquit()) {
                    info(p.get(1), from + " ha salido de la sala", from);
                }
                channels.get(p.get(1).toLowerCase()).remove(from.toLowerCase());
            }
        } else if (command.equals("QUIT")) {
            for (String channel : channels.keySet()) {
                if (channels.get(channel).containsKey(from.toLowerCase())) {
                    if (settings.isShowPartquit()) {
                        info(channel, from + " se ha desconectado (" + text + ")", from);
                    }
                    channels.get(channel).remove(from.toLowerCase());
                }
            }
        } else if (command.equals("KICK") && channels.containsKey(p.get(1).toLowerCase())) {
            String channel = p.get(1);
            String victim = p.get(2);
            if (victim.equalsIgnoreCase(nick)) {
                channels.remove(channel.toLowerCase());
                service.sendBroadcast(ServerReceiver.twoStringIntent(ServerReceiver.BROAD_SERVER_KICKED, channel, text));
            } else {
                if (settings.isShowKicks()) {
                    info(channel, victim + " ha sido expulsado por " + from + " (" + text + ")", victim);
                }
                channels.get(channel.toLowerCase()).remove(victim.toLowerCase());
            }
        } else if (command.equals("NICK")) {
            String newNick = p.get(1);
            if (self) {
                nick = newNick;
                chatsi.setNick(newNick);
            }
            codes.put(newNick.toLowerCase(), code);
            for (String channel : channels.keySet()) {
                String old = channels.get(channel).remove(from.toLowerCase());
                if (old != null) {
                    channels.get(channel).put(newNick.toLowerCase(),
                            old.substring(0, old.length() - from.length()) + newNick);
                    if (settings.isShowChangenick()) {
                        info(channel, from + " ahora es " + newNick, newNick);
                    }
                }
            }
        } else if (command.equals("MODE") && channels.containsKey(p.get(1).toLowerCase())) {
            LinkedHashMap<String, String> users = channels.get(p.get(1).toLowerCase());
            boolean add = true;
            int arg = 3;
            for (char c : p.get(2).toCharArray()) {
                if (c == '+' || c == '-') {
                    add = c == '+';
                } else if ((c == 'o' || c == 'v') && arg < p.size()) {
                    String target = p.get(arg++);
                    if (users.containsKey(target.toLowerCase())) {
                        users.put(target.toLowerCase(), (add ? (c == 'o' ? "@" : "+") : "") + target);
                    }
                } else if ("bkheI".indexOf(c) >= 0 || (c == 'l' && add)) {
                    if (c == 'b' && add && settings.isShowBans() && arg < p.size()) {
                        info(p.get(1), from + " ha prohibido la entrada a " + p.get(arg), null);
                    }
                    arg++;
                }
            }
        } else if (command.equals("PRIVMSG") && !IgnoreList.isIgnored(code, service)) {
            String target = p.get(1);
            if (text.startsWith("\u0001")) {
                // Of the CTCP requests only ACTION is shown, in italics.
                if (!text.startsWith("\u0001ACTION ")) {
                    return;
                }
                text = "\u001D" + text.substring(8).replace("\u0001", "");
            }
            boolean channel = target.startsWith("#");
            String title = channel ? target : from;
            if (!channel && chatsi.getConversation(from) == null) {
                // A new private chat: refused while queries are blocked, unless a favourite.
                if (settings.isQuery() && !FavoriteList.isFavorite(from.toLowerCase(), service)) {
                    return;
                }
                ChatRoom room = new ChatRoom.PublicChatRoom(from, code, levelOf(from));
                chatsi.addChat(room);
                room.addMessage(new ChatMessage(from, service.getString(R.string.message_query_with)
                        + " " + from, userInfo(from), 1));
                service.sendBroadcast(ConversationReceiver.buildConversationIntent(
                        ConversationReceiver.BROAD_CONVERSATION_NEW, from));
                service.showMentions(from);
            }
            post(title, new ChatMessage(from, text, userInfo(from), 0));
            if (chatsi.getConversation(title) != null
                    && (!channel || text.toLowerCase().contains(nick.toLowerCase()))) {
                service.addMention(chatsi.getConversation(title), from + ": " + text,
                        settings.isVibrateHighlight(), settings.isSoundHighlight(),
                        settings.isLedHighlight(), settings.isNotification());
            }
        } else if (command.equals("NOTICE") && from.equalsIgnoreCase("NickServ")) {
            service.sendBroadcast(ServerReceiver.textIntent(ServerReceiver.BROAD_SERVER_SNACK, text));
        } else if (command.equals("NOTICE") && source.contains("!")) {
            if (!IgnoreList.isIgnored(code, service)) {
                ChatMessage message = new ChatMessage(null, from + ": " + text, userInfo(from), 3);
                message.setNameColor(-5552196);
                // The current chat may name a room already closed (after a kick): then the status room.
                String current = chatsi.getCurrentChat();
                post(chatsi.getConversation(current) != null ? current : "status", message);
            }
        } else if (command.equals("ERROR")) {
            // Closing link from the server, e.g. a G-line or a kill: no reconnect follows.
            if (!quitting) {
                glined = true;
                service.sendBroadcast(ServerReceiver.messageIntent(ServerReceiver.BROAD_SERVER_GLINED, text));
            }
        } else if (command.startsWith("4")) {
            service.sendBroadcast(ServerReceiver.textIntent(ServerReceiver.BROAD_SERVER_TOAST, text));
        } else if ((command.equals("NOTICE") || Character.isDigit(command.charAt(0)))
                && !command.equals("315") && settings.isShowInfo()) {
            info("status", String.join(" ", p.subList(2, p.size())), null);
        }
    }

    /**
     * Called by the reader when the server closed the connection or it broke. Unless the server
     * ended it (ERROR), the service shows the reconnecting lines and retries.
     */
    public void onDisconnect() {
        if (sender != null) {
            sender.interrupt();
        }
        synchronized (this) {
            channels.clear();
        }
        chatsi.setConnectionState(0);
        service.notifyDisconnected();
        if (!glined && !quitting) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.showReconnecting();
                }
            });
        }
    }
}
