package chat.espana.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Disconnect button of the connected notification and asks the chat screen to quit
 * (ServerReceiver turns BROAD_SERVER_QUIT into the quit prompt).
 */
public class BroadcastNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("notification_quit".equals(intent.getAction())) {
            context.sendBroadcast(ServerReceiver.boolIntent(ServerReceiver.BROAD_SERVER_QUIT, true));
        }
    }
}
