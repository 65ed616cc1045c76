/*
 * Returned by ChatsiService.onBind, so a bound client calls getService to reach the running
 * service directly.
 */
package chat.espana.core;

import android.os.Binder;

public class ServiceBinder extends Binder {
    private final ChatsiService service;

    public ServiceBinder(ChatsiService service) {
        this.service = service;
    }

    public ChatsiService getService() {
        return this.service;
    }
}
