package relay.handler;

import app.net.signaling.message.Message;
import app.stream.ConversationImpl;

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
	
	public void setNext(ChainedHandler next) {
		if (next == null) {
			throw new RuntimeException("Next handler must not be null");
		}
		this.next = next;
	}
	
}
