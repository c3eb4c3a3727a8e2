package relay.handler;

import android.util.Log;

import org.json.JSONObject;

import app.call.audio.FrameHeaders;
import app.conversation.ConversationImpl;
import app.signaling2.Action;
import app.signaling2.ControlHeader.MessageType;
import app.signaling2.Message;
import relay.Relay;
import relay.ReliableRelay;

/**
 * Takes reliable relay frames: a request from the far end reaches the conversation's listener
 * with a messenger to answer it; a response or error to one of our requests is taken in by its
 * relay. Everything else passes to the next handler.
 */
public class RelayHandler extends ChainedHandler {
	private static final String TAG = RelayHandler.class.getCanonicalName();

	@Override
	public void handle(ConversationImpl conversation, Message message) {
		JSONObject relay = FrameHeaders.getObject(message, "relay");
		if (Action.RELIABLE_RELAY != Action.getAction(message) || relay == null) {
			getNext().handle(conversation, message);
			return;
		}
		MessageType type = message.getControl().getType();
		if (MessageType.REQUEST == type) {
			MessageHandler2.processRelayMessage(conversation, stream(conversation, message), relay, true);
		} else if (MessageType.RESPONSE == type || MessageType.ERROR == type) {
			Relay request = conversation.getMessageById(relay.optString("relayId"));
			Log.d(TAG, type + " " + message.getHeader().getErrorCode() + " to relay " + relay.optString("relayId"));
			if (request instanceof ReliableRelay) {
				((ReliableRelay) request).processResponse(relay.optString("from"), relay.optString("msgId"));
			}
		} else {
			getNext().handle(conversation, message);
		}
	}
}
