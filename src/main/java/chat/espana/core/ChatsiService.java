/*
 * Keeps the chat connection alive as a long-running Android service. It starts connection attempts
 * on a background task, posts their outcome into every room's conversation, and reports to the UI
 * through broadcasts, retrying after a delay when a reconnect is flagged. It also counts mentions
 * per room, folds them into one notification, and releases them when a room is acknowledged.
 * Shared state lives in the Chatsi object, whose connection state gates startConnect, the
 * reconnect runnable and the task's precondition checks. A scheduled timer marks an ad ready every
 * 840 seconds, and a loaded interstitial is kept for callers of getAd.
 */
package chat.espana.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import chat.espana.Chatsi;
import chat.espana.R;
import chat.espana.activity.ChatActivity;
import chat.espana.model.ChatMessage;
import chat.espana.model.ChatRoom;
import chat.espana.prefs.AppSettings;
import chat.espana.util.AppUtils;
import chat.espana.util.DeviceFingerprint;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatsiService extends Service {

    /**
     * The latest connection task. startConnect replaces it on each call, so cancelConnectTask can
     * only reach the most recent one.
     */
    @SuppressLint("StaticFieldLeak")
    private ConnectTask connectTask;
    private final ServiceBinder binder;
    private NotificationHelper notifications;
    private PowerManager.WakeLock wakeLock;
    private InterstitialAd interstitialAd;
    /**
     * Created anew by each startAdTimer call; stopAdTimer shuts down only the scheduler held here.
     */
    private ScheduledExecutorService adExecutor;
    private Chatsi chatsi;
    /**
     * Non-null only while a reconnect is scheduled. cancelReconnect nulls it, which lets
     * showReconnecting drop an earlier pending run before posting a new one.
     */
    private Handler handler;
    /**
     * Set true on the timer thread and cleared by stopAdTimer; callers read it through isAdReady.
     */
    private boolean adReady;
    private AppSettings settings;
    /**
     * Total unread mentions across all rooms, raised by addMention and lowered by removeMention,
     * where it is clamped at zero.
     */
    private int mentionCount = 0;
    /**
     * Nicks shown by showMentions, kept newest first, each stored with a trailing space.
     */
    private final ArrayList<String> pendingMentions;

    /**
     * Posted 8 seconds after showReconnecting. Unless the state is 2, the value set after a
     * successful connect, it drops any running task, sets state 1, flags a reconnect and starts a
     * new attempt. At state 2 it only clears the pending reconnect and task.
     */
    final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (chatsi.getConnectionState() != 2) {
                cancelConnectTask();
                chatsi.setConnectionState(1);
                chatsi.setReconnect(true);
                startConnect();
            } else {
                cancelReconnect();
                cancelConnectTask();
            }
        }
    };
    /**
     * Rooms with unread mentions keyed by toKey(title), in first-mention order; updateNotification
     * lists them in that order.
     */
    public final LinkedHashMap<String, ChatRoom> mentions;
    /**
     * One Connection for the service's whole lifetime; each ConnectTask picks it up through
     * getListener.
     */
    private final Connection listener;

    @SuppressLint("UseSparseArrays")
    public ChatsiService() {
        pendingMentions = new ArrayList<>();
        binder = new ServiceBinder(this);
        // Replaced in onCreate by Chatsi.getInstance(), so code running after onCreate works on
        // the shared instance.
        chatsi = new Chatsi();
        mentions = new LinkedHashMap<>();
        listener = new Connection(this) {
        };
    }

    /***
     * Starts the service in the foreground with its notification
     */
    private void startForegroundNotification() {
        startForeground(1, NotificationHelper.buildConnectedNotification(this));
    }

    /**
     * Stops the ad timer, clears notifications, leaves the foreground (removing its notification)
     * and stops the service, in that order. A failure while clearing notifications is swallowed,
     * so the service still stops.
     */
    private void stopAll() {
        stopAdTimer();
        try {
            clearNotifications();
        } catch (Exception ex) {
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Posts a reconnecting notice into each room, broadcasts a refresh for each, then schedules
     * reconnectRunnable 8000 ms later. Cancelling first keeps at most one reconnect pending from
     * this path.
     */
    public void showReconnecting() {
        cancelReconnect();
        ChatMessage m;
        for (ChatRoom chatRoom : chatsi.getRooms()) {
            m = new ChatMessage(null, getString(R.string.alert_reconnecting),
                    null, 1);
            m.setNameColor(-1092784);
            chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
            Intent intent = ConversationReceiver
                    .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                            chatRoom.getTitle());
            sendBroadcast(intent);
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(reconnectRunnable, 8 * 1000);
    }

    public void clearNotifications() {
        notifications.cancelAll();
    }

    /***
     * sets the wake lock on (true) or off (false)
     *
     * @param held must the wake lock held or not?
     */
    @SuppressLint("WakelockTimeout")
    public void setWakeLockHeld(boolean held) {
        // Below Lollipop the call does nothing in either direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (held) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // A lock is taken only while the device is interactive, and the one lock is reused.
                if (pm != null && pm.isInteractive()) {
                    if (wakeLock == null)
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                getClass().getCanonicalName());
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }
            } else {
                // Release is tried without checks; with no lock created or none held, the
                // resulting exception is swallowed.
                try {
                    wakeLock.release();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void showMentions(String nick) {
        // Newest first: the queue is turned back to oldest first before the nick is added.
        Collections.reverse(pendingMentions);
        pendingMentions.add(nick + " ");
        Collections.reverse(pendingMentions);
        // Example: queue [b , a ] plus nick c becomes [a , b ], then [a , b , c ], then [c , b , a
        // ]. toString gives "[c , b , a ]", and stripping the brackets shows "c , b , a ".
        String text = pendingMentions.toString();
        // Passed code 3, unlike updateNotification (2) and notifyStatus (1).
        notifications.showNotification(3, getString(R.string.app_name),
                text.substring(1, text.length() - 1),
                settings.isVibrateHighlight(), settings.isSoundHighlight(),
                settings.isLedHighlight(), 0, true);
    }

    /**
     * Requests one interstitial using the ad unit id from resources. A loaded ad stays in
     * interstitialAd until it is dismissed or fails to show, and a failed load leaves it null, so
     * getAd returns null whenever no unused ad is held.
     */
    public void loadAd() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getResources().getString(R.string.ad_mob), request,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }
                });
    }

    /**
     * Given text is shown as is. With null, the text is chosen here: a list of mentioned rooms
     * when any mention is counted, otherwise a not-connected or connected line depending on
     * whether the state is 0.
     */
    public void updateNotification(String text, boolean vibrate, boolean sound, boolean lights,
            boolean preview) {
        if (text == null) {
            if (mentionCount >= 1) {
                StringBuilder sbChannels = new StringBuilder();
                for (ChatRoom chatRoom : mentions.values()) {
                    // Example: rooms a and b build "a - b - ", and dropping the last two
                    // characters leaves "a - b " for the message.
                    sbChannels.append(chatRoom.getTitle()).append(" - ");
                }
                //Show a notification with all the conversations where mentions happened
                text = getString(R.string.alert_mentions,
                        sbChannels.substring(0, sbChannels.length() - 2));
            } else if (chatsi.getConnectionState() == 0) {
                text = getString(R.string.alert_not_connected);
            } else {
                text = getString(R.string.alert_connected);
            }
        }
        notifications.showNotification(2, getString(R.string.app_name),
                text, vibrate, sound, lights, mentionCount, preview);
    }

    /**
     * Each call creates a single-thread scheduler that first fires after 840 s (14 minutes) and
     * then every 840 s. Each run marks an ad ready and broadcasts it from the scheduler's thread,
     * not the main thread.
     */
    public void startAdTimer() {
        adExecutor = Executors.newSingleThreadScheduledExecutor();
        adExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                adReady = true;
                // Allow the activity to show an Ad
                Intent intent = AdReceiver
                        .buildAdIntent(AdReceiver.BROAD_AD_READY, true);
                sendBroadcast(intent);
            }
        }, 840L, 840L, TimeUnit.SECONDS);
    }

    /***
     * Cancel the Connection Task if needed
     */
    public void cancelConnectTask() {
        // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask reports to
        // onCancelled rather than onPostExecute, so none of the result handling there runs.
        if(connectTask != null && !connectTask.isCancelled()) {
            connectTask.cancel(true);
        }
    }

    /**
     * Nulling the handler makes a second call do nothing.
     */
    public void cancelReconnect() {
        if(handler != null) {
            handler.removeCallbacks(reconnectRunnable);
            handler = null;
        }
    }

    /***
     * Stops the ad timer
     */
    public void stopAdTimer() {
        // shutdown stops further runs from starting, but a run already under way can still set
        // adReady and broadcast after the flag is cleared below.
        if (adExecutor != null && !adExecutor.isShutdown()) {
            adExecutor.shutdown();
        }
        adReady = false;
    }

    /***
     * Method to show notifications to the user
     *
     * @param message the text message to show
     */
    public void notifyStatus(String message) {
        notifications.showNotification(1, getString(R.string.app_name),
                message, false, false, false,
                0, false);
    }

    /***
     * Removes the mentions of a room
     *
     */
    public synchronized void removeMention(String roomTitle) {
        if (roomTitle == null) {
            return;
        }
        // Synchronized with addMention so the count and map change together. Example: count 5 with
        // 3 unread in this room leaves 2, and the notification is rebuilt from the rooms left. If
        // the room held 7, the count clamps to 0 and notification 2 is cancelled.
        ChatRoom room = mentions.remove(toKey(roomTitle));
        if (room == null) {
            return;
        }

        // The unread count must be read before resetUnread, or zero would be subtracted.
        mentionCount -= room.getUnreadCount();
        room.resetUnread();
        if (mentionCount < 0) {
            mentionCount = 0;
        }

        // The broadcast below carries the number of rooms still holding mentions, not the mention
        // total.
        if (mentionCount == 0) {
            cancelNotification(2);
        } else {
            //If there are still pending mentions notify the user
            updateNotification(null, false,
                    false, false, false);
        }
        //Notify the user interface that we are not mentioned anymore
        Intent intent = ServerReceiver
                .intIntent(ServerReceiver.BROAD_SERVER_MENTIONS, mentions.size());
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The settings must exist before any connect task or notification call reads them.
        settings = new AppSettings(getBaseContext());
        chatsi = Chatsi.getInstance();
        notifications = new NotificationHelper(this);
        // An ad is requested only when Play services are present, but the timer starts regardless.
        if (AppUtils.hasPlayServices(this)) {
            loadAd();
        }
        startAdTimer();
    }

    @Override
    public void onDestroy() {
        // Stops the ad timer, removes any pending reconnect and releases the wake lock. The
        // release swallows the failure when no lock is held.
        super.onDestroy();
        stopAdTimer();
        cancelReconnect();
        setWakeLockHeld(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only three action strings are handled, and any other action is ignored. After a sticky
        // restart the intent is null and nothing runs. For ACK, a missing MENTIONS_NAME extra
        // gives null, which removeMention ignores.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("ACTION_START_FOREGROUND_SERVICE")) {
                startForegroundNotification();
            } else if (action.equals("ACTION_STOP_FOREGROUND_SERVICE")) {
                stopAll();
            } else if (action.equals("ACTION_ACK_NEW_MENTIONS")) {
                //Notify the user interface that we are not mentioned anymore
                removeMention(intent.getStringExtra("MENTIONS_NAME"));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /***
     * Launches the main activity again when the task is removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed: it shows a toast and starts ChatActivity again.
        Toast.makeText(this, getResources().getString(R.string.alert_kill_service),
                Toast.LENGTH_LONG).show();
        Intent actIntent = new Intent(this, ChatActivity.class);
        // NEW_TASK is required because a service has no task of its own to start an activity into.
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(actIntent);

    }

    /***
     * Method to notify that we have been mentioned
     *
     * @param room  the room where we have been mentioned
     * @param text  the text that matched the mention
     */
    public synchronized void addMention(ChatRoom room, String text, boolean vibrate,
            boolean sound, boolean lights, boolean notify) {
        // Each call counts one mention, even for a room already listed. Example: the first mention
        // in room a shows the matched text. A second mention anywhere makes the count 2, and the
        // summary then lists rooms instead. The broadcast carries the number of rooms held.
        if (room == null) {
            return;
        }

        //Increase the one room and global mentions
        room.incrementUnread();
        mentionCount++;

        //Add to list; the title of the room
        String key = toKey(room.getTitle());
        // Keeps the first ChatRoom object stored for a title; LinkedHashMap would keep the
        // insertion order either way.
        if (!mentions.containsKey(key)) {
            mentions.put(key, room);
        }

        //Show to notification area
        if (mentionCount == 1) {
            updateNotification(text, vibrate, sound, lights, notify);
        } else {
            updateNotification(null, vibrate, sound, lights, notify);
        }
        //Notify the user interface that we have been mentioned
        Intent intent = ServerReceiver
                .intIntent(ServerReceiver.BROAD_SERVER_MENTIONS, mentions.size());
        sendBroadcast(intent);
    }

    /***
     * Method to remove notifications from notification bar
     *
     * @param code the id of the notification to remove
     */
    public void cancelNotification(int code) {
        notifications.cancelNotification(code);
    }

    /***
     * The async task to make the connection in a new thread
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * We send the command to establish the connection
         *
         * @param voids None.
         * @return the result code of the connection attempt
         */
        @Override
        protected Integer doInBackground(Integer... voids) {
            // Runs off the main thread. It posts a connecting notice to each room, waits 1.5 s,
            // chooses nick, login and real name, and queues NickServ commands when a password is
            // stored, then connects. It returns 1 once connect returns, 2 for an unknown host, 3
            // for other I/O errors and 4 for anything else, including an interrupted sleep.
            ChatMessage m;
            Intent intent;
            for (ChatRoom chatRoom : chatsi.getRooms()) {
                m = new ChatMessage(null, getString(R.string.alert_connecting), null,
                        1);
                m.setNameColor(-14043402);
                chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
                intent = ConversationReceiver
                        .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                                chatRoom.getTitle());
                sendBroadcast(intent);
            }
            try {
                Thread.sleep(1500L);

                DeviceFingerprint fp = new DeviceFingerprint(ChatsiService.this);
                // Nick priority: the saved setting first, then the nick already in Chatsi, then a
                // random guest nick.
                String nick;
                //Set a random guest number
                if (settings.getMyNick() == null || settings.getMyNick().isEmpty()) {
                    if (chatsi.getNick() == null || chatsi.getNick().isEmpty()) {
                        // Math.random() is in [0,1), so random is 1..60000; for example, 0.5 gives
                        // 30001, appended to the guest prefix.
                        int random = (int) (Math.random() * 60000 + 1);
                        nick = getResources().getString(R.string.message_guest) + random;
                    } else {
                        nick = chatsi.getNick();
                    }
                } else {
                    nick = settings.getMyNick();
                }
                // Login and real name already in Chatsi win; otherwise the device fingerprint
                // supplies them.
                if(chatsi.getLogin() != null) {
                    listener.setLogin(chatsi.getLogin());
                } else {
                    listener.setLogin(fp.getLoginCode());
                }
                if(chatsi.getRealName() != null) {
                    listener.setRealName(chatsi.getRealName());
                } else {
                    listener.setRealName(fp.buildDeviceSignature());
                }
                listener.setEncoding("UTF-8");
                // With a password, GHOST frees the nick from another session and IDENTIFY then
                // logs in; Chatsi keeps both to send on connect. Without a password, commands
                // already stored in Chatsi are left untouched.
                if(settings.getMyPass() != null && !settings.getMyPass().isEmpty()) {
                    ArrayList<String> onServer = new ArrayList<>();
                    onServer.add("PRIVMSG NICKSERV :GHOST " + nick + " " + settings.getMyPass());
                    onServer.add("PRIVMSG NICKSERV :IDENTIFY " + nick + " " + settings.getMyPass());
                    chatsi.setOnConnectCommands(onServer);
                }
                // Every listener field is set before this call; an exception thrown from it
                // chooses the result code below.
                listener.connect(nick);
                return 1;
            } catch (UnknownHostException e) {
                return 2;
            } catch (IOException e) {
                return 3;
            } catch (Exception e) {
                return 4;
            }
        }

        /**
         * We get the result of the connection
         *
         * @param result the result code of the connection attempt
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread with doInBackground's result. The notice texts differ by
            // result: 2 uses the lost-connection title, and 3, 4 and others use the
            // connection-error text.
            ChatMessage m;
            Intent intent;
            cancelConnectTask();
            chatsi.setConnectionState(0);
            // Result 1 sets state 2 and stops retries; any other leaves it 0. Results 2 and 3 flag
            // a reconnect and tell the UI. Result 4 and anything else post an error and clear the
            // reconnect flag.
            if (result == 1) {
                chatsi.setConnectionState(2);
                cancelReconnect();
            } else if (result == 2) {
                //Notify UI directly about not being able to connect
                for (ChatRoom chatRoom : chatsi.getRooms()) {
                    m = new ChatMessage(null, getString(R.string.dialog_lost_connection_title),
                            null, 1);
                    m.setNameColor(-1092784);
                    chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
                    intent = ConversationReceiver
                            .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                                    chatRoom.getTitle());
                    sendBroadcast(intent);
                }
                //Prepare for reconnect
                chatsi.setReconnect(true);
                intent = ServerReceiver.boolStateIntent(ServerReceiver.BROAD_SERVER_RECONNECT, true);
                //Tell the user interface to update the views
                sendBroadcast(intent);
            } else if (result == 3) {
                for (ChatRoom chatRoom : chatsi.getRooms()) {
                    m = new ChatMessage(null, getString(R.string.alert_error_connection),
                            null, 1);
                    m.setNameColor(-1092784);
                    chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
                    intent = ConversationReceiver
                            .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                                    chatRoom.getTitle());
                    sendBroadcast(intent);
                }
                //Prepare for reconnect
                chatsi.setReconnect(true);
                intent = ServerReceiver.boolStateIntent(ServerReceiver.BROAD_SERVER_RECONNECT, true);
                //Tell the user interface to update the views
                sendBroadcast(intent);
            } else if (result == 4) {
                for (ChatRoom chatRoom : chatsi.getRooms()) {
                    m = new ChatMessage(null, getString(R.string.alert_error_connection),
                            null, 1);
                    m.setNameColor(-1092784);
                    chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
                    intent = ConversationReceiver
                            .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                                    chatRoom.getTitle());
                    sendBroadcast(intent);
                }
                chatsi.setReconnect(false);
            } else {
                for (ChatRoom chatRoom : chatsi.getRooms()) {
                    m = new ChatMessage(null, getString(R.string.alert_error_connection),
                            null, 1);
                    m.setNameColor(-1092784);
                    chatsi.getConversation(chatRoom.getTitle()).addMessage(m);
                    intent = ConversationReceiver
                            .buildConversationIntent(ConversationReceiver.BROAD_CONVERSATION_MESSAGE,
                                    chatRoom.getTitle());
                    sendBroadcast(intent);
                }
                chatsi.setReconnect(false);
            }
        }

        /***
         * Check preconditions before attempt connection
         */
        @Override
        protected void onPreExecute() {
            // Any failed check cancels the task before its background work starts; a cancelled
            // task then reports to onCancelled, not onPostExecute.
            if (listener == null) {
                cancelConnectTask();
                return;
            }

            if (chatsi == null) {
                cancelConnectTask();
                return;
            }

            // State 2 is set after a successful connect, so this task does not start over an
            // established connection.
            if (chatsi.getConnectionState() == 2) {
                cancelConnectTask();
                return;
            }

            if (chatsi.isClosing()) {
                cancelConnectTask();
                return;
            }

            if (!chatsi.canConnect()) {
                cancelConnectTask();
                return;
            }
            if (isCancelled()) {
                cancelConnectTask();
            }
        }

        final Connection listener;

        /**
         * The listener is read once through the synchronized getter, and the background thread
         * then uses that captured reference.
         */
        private ConnectTask() {
            listener = getListener();
        }

    }

    /**
     * Creates and runs a new ConnectTask unless the state is 2. AsyncTask.execute must be invoked
     * on the main thread and runs tasks one at a time on the shared serial executor.
     */
    public void startConnect() {
        //Create the new connect
        if(chatsi.getConnectionState() != 2) {
            connectTask = new ConnectTask();
            connectTask.execute();
        } else {
            cancelConnectTask();
        }
    }

    public boolean isAdReady() {
        return adReady;
    }

    /***
     * @return the connection used to manage the chat
     */
    public synchronized Connection getListener() {
        return listener;
    }

    /**
     * Concatenating with an empty string turns a null title into the text "null", so every title
     * yields a non-null key.
     */
    public String toKey(String roomName) {
        return "" + roomName;
    }

    /**
     * Null until an ad loads, and null again after it is dismissed or fails to show.
     */
    public InterstitialAd getAd() {
        return interstitialAd;
    }

    /**
     * Every bind receives the same ServiceBinder created in the constructor.
     */
    @Override
    public ServiceBinder onBind(Intent intent) {
        return binder;
    }

    /***
     * Notifies that the connection has succeeded.
     */
    public synchronized void notifyConnected() {
        notifyStatus(getResources().getString(R.string.alert_connected));
    }

    /***
     * Notifies that a disconnect has happened.
     */
    public synchronized void notifyDisconnected() {
        notifyStatus(getResources().getString(R.string.alert_disconnected));
    }

    public AppSettings getSettings() {
        return settings;
    }
}
