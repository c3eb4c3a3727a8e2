/*
 * Sends websocket pings at the session's idle ping interval and reports a timeout to the session
 * when there has been no socket activity for twelve intervals. start replaces any running
 * schedule, and the task stops itself once the session leaves CONNECTED. start and stop are
 * synchronized on the sender, so only one thread at a time swaps the future field.
 */
package app.signaling3;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ping-Pong over websocket
 */
final class PingPongSender {

  private static final String tag = "l.b.a.e.i";
  private final WebSocketSession session;
  private final ScheduledExecutorService executor;
  private Future<?> future;

  PingPongSender(final WebSocketSession session, final ScheduledExecutorService executor) {
    this.session = session;
    this.executor = executor;
  }

  // Returns false when there was no web socket activity for too long
  private boolean isTimedOut() {
    final long current = System.currentTimeMillis();
    final long noActivity = current - session.getLastActivity();
    // With an idle ping interval of 5000 ms, more than 60000 ms without activity counts as timed
    // out.
    final long timeout = 12 * session.getIdlePingInterval();
    if (noActivity > timeout) {
      Log.e(tag, "Timeout! No web socket activity for " + noActivity + " ms");
      return false;
    }
    return true;
  }

  public synchronized void start() {
    final Runnable pingTask = new Runnable() {
      @Override
      public void run() {
        if (session.getState() != SessionState.CONNECTED) {
          stop();
        } else {
          Log.d(tag, "Sending ping");
          try {
            session.sendPing();
            final boolean isConnected = isTimedOut();
            if (!isConnected) {
              session.onTimeout();
            }
          } catch (RuntimeException e) {
            Log.w(tag, "Failed to send ping");
          }
        }
      }
    };

    stop();

    final int initialDelay = session.getIdlePingInterval();
    final int repeatInterval = session.getIdlePingInterval();
    Log.d(tag, "Scheduling Ping-Pong with interval " + repeatInterval);
    future =
        executor.scheduleAtFixedRate(
            pingTask, initialDelay, repeatInterval, TimeUnit.MILLISECONDS);
  }

  public synchronized void stop() {
    if (future != null) {
      Log.d(tag, "Stopping PingPong sender...");
      future.cancel(true);
      future = null;
    }
  }
}
