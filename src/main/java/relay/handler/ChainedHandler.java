package relay.handler;

import app.conversation.ConversationImpl;
import app.signaling2.Message;
import app.call.audio.FrameHeaders;
import app.conversation.StreamImpl;
import app.live.call.Call2;

public abstract class ChainedHandler {
	private static final ChainedHandler NO_OP_HANDLER = new ChainedHandler() {

		@Override
		public void handle(ConversationImpl conversation, Message message) {
		}

	};
	
	/**
	 * next starts as a shared no-op handler, so getNext().handle is always callable; setNext
	 * rejects null to keep that.
	 */
	private ChainedHandler next=NO_OP_HANDLER;

	public ChainedHandler getNext() {
		return next;
	}
	
	public abstract void handle(ConversationImpl conversation, Message message);
	
	/**
	 * The stream the frame's stream_id names. Without a stream_id, the conversation's default audio
	 * video stream, else its screen share. Null when there is none; an id that names no stream is not
	 * taken for another stream.
	 */
	protected static StreamImpl stream(ConversationImpl conversation, Message message) {
		String streamId = FrameHeaders.getString(message, "stream_id");
		Call2 stream = conversation.getCall(streamId);
		if (stream == null) {
			stream = conversation.getScreenShare(streamId);
		}
		return (StreamImpl) stream;
	}

	public void setNext(ChainedHandler next) {
		if (next == null) {
			throw new RuntimeException("Next handler must not be null");
		}
		this.next = next;
	}
	
}
