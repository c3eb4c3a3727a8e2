package relay.handler;

import app.net.signaling.message.Message;
import app.stream.AudioVideoStream;
import app.stream.ConversationImpl;
import app.call.audio.FrameHelper;

public class StreamStopHandler extends ChainedHandler {
	
	@Override
	public void handle(ConversationImpl conversation, Message message) {
		String streamId = FrameHelper.getStreamId(message);
		AudioVideoStream stream = (AudioVideoStream) conversation.getStream(streamId);
		stream.getConnection().process(message);
		getNext().handle(conversation, message);
	}
 
}
