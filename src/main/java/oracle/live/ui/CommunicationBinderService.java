/*
 * Returns the binder inherited from CommunicationService to clients that bind.
 */
package oracle.live.ui;

import android.content.Intent;
import android.os.IBinder;

public class CommunicationBinderService extends CommunicationService {

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }
}
