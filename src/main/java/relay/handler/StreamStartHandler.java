package relay.handler;

import android.util.Log;

import app.conversation.ConversationImpl;
import app.conversation.StreamImpl;
import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.Message;

/**
 * A START request from the far end goes to the call of the stream it names (a new offer on that
 * stream); one for a stream the conversation does not hold is dropped. Everything else passes to
 * the next handler.
 */
public class StreamStartHandler extends ChainedHandler {
	private static final String TAG = StreamStartHandler.class.getCanonicalName();

	@Override
	public void handle(ConversationImpl conversation, Message message) {
		if (Action.START != Action.getAction(message) || MessageType.REQUEST != message.getControl().getType()) {
			getNext().handle(conversation, message);
			return;
		}
		StreamImpl stream = stream(conversation, message);
		if (stream == null) {
			Log.w(TAG, "No stream for START " + message.getControlString());
			return;
		}
		stream.getCall().receiveFrame(message);
	}
}
