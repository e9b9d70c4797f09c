// Stand-in (stubs/): the push-notifications plugin's FCM service. Each message it receives goes
// to the web layer as event "pushNotificationReceived" {data}, held until its first listener.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Listeners;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    /** Lado web: oyentes de los avisos push. */
    public static final Listeners web = new Listeners();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSObject data = new JSObject();
        for (Map.Entry<String, String> e : remoteMessage.getData().entrySet()) data.put(e.getKey(), e.getValue());
        // Capacitor's own event also carries the message id, title and body; this stub sends the
        // data alone.
        web.emitir("pushNotificationReceived", new JSObject().put("data", data), true);
    }
}
