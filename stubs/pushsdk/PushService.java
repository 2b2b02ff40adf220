/*
 * Stand-in for a push SDK's service base class, which no registry here serves: the SDK would call
 * onNewToken with the device's token and onMessageReceived with each message. Nothing here talks
 * to a push server.
 */
package pushsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class PushService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(PushMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
