/*
 * Carries server events to a ChatEventListener through broadcasts. The static builders put a
 * payload under one of four shared extra keys: two strings, a boolean and an int. onReceive picks
 * the callback by action and reads back the key that action uses. That pairing is fixed only in
 * onReceive, so a sender must use a builder whose key matches the action it sends.
 */
package chat.espana.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ServerReceiver extends BroadcastReceiver {

    public static final String BROAD_STRING_ONE = "broadcast.server.string.one";
    public static final String BROAD_BOOLEAN = "broadcast.server.boolean";
    public static final String BROAD_STRING_TWO = "broadcast.server.string.two";
    public static final String BROAD_INTEGER = "broadcast.server.integer";

    public static final String BROAD_SERVER_MENTIONS = "broadcast.server.mentions";
    public static final String BROAD_SERVER_SNACK = "broadcast.server.snack";
    public static final String BROAD_SERVER_TOAST = "broadcast.server.toast";
    public static final String BROAD_SERVER_WELCOME = "broadcast.server.welcome";
    public static final String BROAD_SERVER_CHANNELS = "broadcast.server.channels";
    public static final String BROAD_SERVER_BANNED = "broadcast.server.banned";
    public static final String BROAD_SERVER_KICKED = "broadcast.server.kicked";
    public static final String BROAD_SERVER_GLINED = "broadcast.server.glined";
    public static final String BROAD_SERVER_RECONNECT = "broadcast.server.reconnect";
    public static final String BROAD_SERVER_CONNECT = "broadcast.server.connect";
    public static final String BROAD_SERVER_QUIT = "broadcast.server.quit";

    private final ChatEventListener callbacks;

    public ServerReceiver(ChatEventListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The boolIntent, boolFlagIntent, boolStateIntent and boolToggleIntent builders all store
     * under BROAD_BOOLEAN, so the receiver cannot tell which one built an intent.
     */
    public static Intent boolIntent(String action, boolean state) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_BOOLEAN, state);
        return intent;
    }

    public static Intent boolFlagIntent(String action, boolean state) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_BOOLEAN, state);
        return intent;
    }

    public static Intent boolStateIntent(String action, boolean state) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_BOOLEAN, state);
        return intent;
    }

    /**
     * The single-string builders likewise share BROAD_STRING_ONE, so only the action tells the
     * receiver what the text means.
     */
    public static Intent stringIntent(String action, String text) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, text);
        return intent;
    }

    public static Intent boolToggleIntent(String action, boolean invert) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_BOOLEAN, invert);
        return intent;
    }

    public static Intent textIntent(String action, String text) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, text);
        return intent;
    }

    /**
     * Fills both string keys; only the KICKED action reads the second.
     */
    public static Intent twoStringIntent(String action, String text, String text2) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, text);
        intent.putExtra(BROAD_STRING_TWO, text2);
        return intent;
    }

    /**
     * ChatsiService sends BROAD_SERVER_MENTIONS through this with the number of rooms holding
     * mentions.
     */
    public static Intent intIntent(String action, int number) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_INTEGER, number);
        return intent;
    }

    public static Intent nameIntent(String action, String name) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, name);
        return intent;
    }

    public static Intent messageIntent(String action, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, msg);
        return intent;
    }

    public static Intent channelIntent(String action, String channel) {
        Intent intent = new Intent(action);
        intent.putExtra(BROAD_STRING_ONE, channel);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            return;
        }
        if(intent.getAction() == null) {
            return;
        }
        // Intents with no extras stop here, so an action must carry at least one extra to reach
        // its callback.
        if(intent.getExtras() == null) {
            return;
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if(action.equals(BROAD_SERVER_MENTIONS)) {
            // Bundle.getInt yields 0 when the key is absent.
            callbacks.setMentionCount(extras.getInt(BROAD_INTEGER));
        } else if(action.equals(BROAD_SERVER_SNACK)) {
            // Missing string keys read as null, and that null is passed on to the callback.
            callbacks.showSnackbar(extras.getString(BROAD_STRING_ONE));
        } else if (action.equals(BROAD_SERVER_TOAST)) {
            callbacks.showToast(extras.getString(BROAD_STRING_ONE));
        } else if(action.equals(BROAD_SERVER_WELCOME)) {
            callbacks.showWelcome(extras.getString(BROAD_STRING_ONE));
        } else if(action.equals(BROAD_SERVER_CHANNELS)) {
            // A missing BROAD_BOOLEAN reads as false for this and the other boolean actions.
            callbacks.onRoomListReady(extras.getBoolean(BROAD_BOOLEAN));
        } else if(action.equals(BROAD_SERVER_BANNED)) {
            callbacks.onChannelBanned(extras.getString(BROAD_STRING_ONE));
        } else if(action.equals(BROAD_SERVER_KICKED)) {
            // Needs both string keys, as filled by twoStringIntent.
            callbacks.onKicked(extras.getString(BROAD_STRING_ONE), extras.getString(BROAD_STRING_TWO));
        } else if(action.equals(BROAD_SERVER_GLINED)) {
            callbacks.onDisconnectedWithReason(extras.getString(BROAD_STRING_ONE));
        } else if(action.equals(BROAD_SERVER_RECONNECT)) {
            // ChatsiService sends this with true after a connect attempt ends in result 2 or 3.
            callbacks.showLostConnectionDialog(extras.getBoolean(BROAD_BOOLEAN));
        } else if(action.equals(BROAD_SERVER_CONNECT)) {
            callbacks.onConnected(extras.getBoolean(BROAD_BOOLEAN));
        } else if(action.equals(BROAD_SERVER_QUIT)) {
            callbacks.showQuitPrompt(extras.getBoolean(BROAD_BOOLEAN));
        }
    }
}
