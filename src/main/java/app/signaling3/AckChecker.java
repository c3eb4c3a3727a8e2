/*
 * Periodically acknowledges the session's latest pending inbound message. start schedules
 * checkAndAck at the session's ack interval with no initial delay. Each run sends an
 * acknowledgement built from that message only when its sequence is newer than the last one acked,
 * and the task cancels itself once the session leaves CONNECTED. start and stop share the single
 * future field, so repeated start calls keep one schedule.
 */
package app.signaling3;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.signaling2.Message;
import app.signaling2.MessageFactory;

/**
 * Ack checker
 */
final class AckChecker {

  private static final String tag = "l.b.a.e.h";
  private final WebSocketSession session;
  private final ScheduledExecutorService executor;
  private Future<?> future;
  /**
   * Starts at -1 so that a first message with sequence 0 is still acked. For example, after acking
   * 4, a pending message still at 4 is skipped.
   */
  private int lastAckedSeq = -1;

  AckChecker(final WebSocketSession session, final ScheduledExecutorService executor) {
    this.session = session;
    this.executor = executor;
  }


  private void ackMessage(final Message inbound) {
    Log.d(tag, "Acking....");
    final Message acknowledgement =
        MessageFactory.createAcknowledgement(inbound);
    session.sendMessage(acknowledgement);
  }

  private void checkAndAck() {
    if (session.getState() != SessionState.CONNECTED) {
      stop();
    } else {
      final Message lastInbound = session.getPendingResponse();
      if (null != lastInbound && lastInbound.getControl().getSequence() != null
          && lastInbound.getControl().getSequence() > lastAckedSeq) {
        ackMessage(lastInbound);
        lastAckedSeq = lastInbound.getControl().getSequence();
        Log.d(tag, "Acked message in sequence " + lastInbound.getControl().getSequence());
      }
    }
  }

  public void start() {
    if (future == null) {
      final Runnable job = new Runnable() {
        public void run() {
          checkAndAck();
        }
      };
      future =
          executor.scheduleAtFixedRate(
              job, 0, session.getAckInterval(), TimeUnit.MILLISECONDS);
    }
  }

  public void stop() {
    if (future != null) {
      Log.d(tag, "Stopping Ack checker...");
      future.cancel(true);
      future = null;
    }
  }
}
