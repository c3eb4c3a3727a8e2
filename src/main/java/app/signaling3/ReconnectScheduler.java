/*
 * Retries opening the session transport every reconnect interval, starting at once, while the
 * session stays RECONNECTING. Once reconnectTime ms have passed since construction, it closes the
 * session as FAILED instead. For example, with 30000 ms, a run at 30000 ms or later closes the
 * session rather than retrying.
 */
package app.signaling3;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Web socket reconnect scheduler
 */

final class ReconnectScheduler {
  private static final String tag = "l.b.a.e.j";
  private final Future<?> future;

  ReconnectScheduler(
      final WebSocketSession session, final ScheduledExecutorService executor) {

    final long startTime = System.currentTimeMillis();

    // Holding the lock while future is assigned makes a first run that finds the state changed
    // wait before cancelling, so it never sees future unset.
    synchronized (this) {
    future = executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        if (SessionState.RECONNECTING != session.getState()) {
          synchronized (ReconnectScheduler.this) {
            future.cancel(true);
          }
        } else {
          final long current = System.currentTimeMillis();
          final long timeout = startTime + session.getReconnectTime();
          if (current >= timeout) {
            Log.e(
                tag,
                "Reconnect timeout of " + session.getReconnectTime() +
                    " ms reached. Closing session.");
            session.closeSession(SessionState.FAILED);
          } else {
            Log.d(tag, "Trying to reconnect websocket..");
            try {
              session.openTransport();
            } catch (IOException e) {
              Log.d(tag, "Reconnect attempt failed. Will keep trying", e);
            }
          }
        }
      }
    }, 0, session.getReconnectInterval(), TimeUnit.MILLISECONDS);
    }

  }
}
