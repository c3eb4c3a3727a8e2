/*
 * Schedules a one-shot ICE server enquiry. scheduleEnquiry arms a delayed task that, after the
 * given number of seconds, asks the session's "register" package, cast to RegisterHandler, to send
 * an enquiry for the stored session id. setSessionId should run before the task fires, since the
 * id is read only then. A pending enquiry blocks new ones until it finishes or cancel clears it,
 * and the ICE server list is only held for callers.
 */
package app.signaling3;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ice server enquiry scheduler
 */
public class IceServerEnquirer {

  private static final String tag = "l.b.a.e.e";
  private final ScheduledExecutorService executor;
  private final WebSocketSession session;
  private Future<?> future;
  private String sessionId;
  private List<IceServerProvider.IceServer> iceServers = new ArrayList<>();


  IceServerEnquirer(
      final WebSocketSession session, final ScheduledExecutorService executorService) {
    this.session = session;
    this.executor = executorService;
  }

  /**
   * Returns the smallest positive lifetime, or -1 when the list is empty or no lifetime is above
   * 0. For lifetimes 0, 600 and 300 the result is 300.
   */
  public static long getShortestLifetime(final List<IceServerProvider.IceServer> iceServers) {
    long smallest = -1L;
    for (IceServerProvider.IceServer iceServer : iceServers) {
      final long lifetime = iceServer.getLifetime();
      if (lifetime > 0 && (smallest > 0 && lifetime < smallest || smallest < 0)) {
        smallest = lifetime;
      }
    }
    return smallest;
  }

  // Run once until it finishes
  private void enquire() {
    Log.d(tag, "Enquiring....");
    ((RegisterHandler)session.getPackage("register")).sendIceEnquiry(sessionId);
  }

  public List<IceServerProvider.IceServer> getIceServers() {
    return iceServers;
  }

  public void scheduleEnquiry(final long lifetime) {
    if (future != null && !future.isDone()) {
      Log.d(tag, "iceEnquiry already scheduled");
      return;
    }

    final Runnable enquiry = new Runnable() {
      @Override
      public void run() {
        IceServerEnquirer.this.enquire();
      }
    };
    Log.d(tag, "Scheduling iceEnquiry in: " + lifetime + " seconds.");
    future = executor.schedule(enquiry, lifetime, TimeUnit.SECONDS);
  }

  public void setSessionId(final String sessionId) {
    this.sessionId = sessionId;
  }

  public void setIceServers(final List<IceServerProvider.IceServer> servers) {
    this.iceServers = servers;
  }

  public void cancel() {
    if (future != null) {
      Log.d(tag, "Stopping Ice server enquirer...");
      future.cancel(true);
      future = null;
    }
  }
}
