/*
 * Keeps outbound messages in send order until the peer acknowledges them, so that a reconnect can
 * resend whatever is still unacknowledged. enqueue appends sequenced messages and advances
 * lastSeq, and ack drops messages from the head. nextSeq and getLastSeq give the two edges of the
 * window that register requests report. The queue object is the lock for every list change.
 */
package app.signaling3;

import android.util.Log;

import app.signaling2.ControlHeader;
import app.signaling2.Message;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

final class MessageQueue {
	private static final String TAG = MessageQueue.class.getName();

	private final Queue<Message> queue = new LinkedList<>();

	private Integer lastSeq;

	public MessageQueue(int inboundSeq) {
		this.lastSeq = inboundSeq;
	}

	/**
	 * Returns the oldest unacknowledged sequence, or one past lastSeq when nothing is waiting. For
	 * example, lastSeq 7 with an empty queue gives 8, and a queue holding 5, 6, 7 gives 5.
	 */
	public Integer nextSeq() {
		synchronized (queue) {
			return (queue.isEmpty() ? (getLastSeq() + 1) : queue.peek().getControl().getSequence());
		}
	}

	/**
	 * Pops from the head while sequences are at or below seq and stops at the first higher one, so
	 * it relies on ascending order; queue 5, 6, 7 with ack(6) leaves only 7.
	 */
	public void ack(int seq) {
		Log.d(TAG, "Acked " + seq);
		synchronized (queue) {
			boolean flag = true;
			while (flag) {
				Message top = queue.peek();
				if (top != null && top.getControl().getSequence() <= seq) {
					queue.remove();
					Log.d(TAG, "Removed: " + top.getControl());
				} else {
					flag = false;
				}
			}
		}
	}

	public void enqueue(Message msg) {
		// Reconnect register requests, acknowledgements and messages without a sequence are never
		// queued, so they are never resent.
		if (!RegisterHandler.isReconnectRequest(msg, lastSeq) && msg.getControl().getType() != ControlHeader.MessageType.ACKNOWLEDGEMENT) {
			Integer seq = msg.getControl().getSequence();
			if (seq != null)
				synchronized (queue) {
					lastSeq = seq;
					queue.add(msg);
					Log.d(TAG, "Added: " + msg.getControl());
				}
		}
	}

	/**
	 * Restores lastSeq from upperSeq and appends the stored messages after any already queued; a
	 * null json changes nothing.
	 */
	protected void loadFromJson(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		lastSeq = JsonUtils.getInteger(json, "upperSeq");
		JSONObject messageQueue = JsonUtils.getJsonObject(json, "msgQueue");
		String[]   messages     = JsonUtils.getStringArray(messageQueue, "array");

		synchronized (queue) {
			for (String messageAsString : messages) {
				queue.add(new Message(messageAsString));
			}
		}
	}

	public List<Message> getMessages() {
		synchronized (queue) {
			return new ArrayList<Message>(queue);
		}
	}

	public Integer getLastSeq() {
		return lastSeq;
	}
}
