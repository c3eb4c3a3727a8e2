/*
 * Hands any client that binds the binder inherited from CommunicationService.
 */
package oracle.live.ui;

import android.content.Intent;
import android.os.IBinder;

public class CallService extends CommunicationService {
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
