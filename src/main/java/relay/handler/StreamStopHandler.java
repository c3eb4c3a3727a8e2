/*
 * Passes each frame to the call of the stream it names, if that stream resolves, and then always
 * hands it to the next handler.
 */
package relay.handler;

import app.conversation.ConversationImpl;
import app.signaling2.Message;

public class StreamStopHandler extends ChainedHandler {
	
	@Override
	public void handle(ConversationImpl conversation, Message message) {
		if (stream(conversation, message) != null) {
			stream(conversation, message).getCall().receiveFrame(message);
		}
		getNext().handle(conversation, message);
	}
 
}
