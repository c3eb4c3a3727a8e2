package listener;

import java.util.List;
import java.util.Map;

import app.live.call.Call2;
import app.live.call.CallMessenger;
import app.live.call.Conversation;
import app.live.call.MediaConfig;

/**
 * Told of what the far end relays in a conversation (SessionClient.withMessageHandler): commands,
 * text, data, and recording changes.
 */
public interface EventTag {
    /**
     * A relayed command; a media_direction command carries its media configuration instead of
     * arguments. The messenger answers a request and is null for a plain relay.
     */
    void onCommand(Conversation conversation, Call2 call, String from, String command, MediaConfig config,
                   List<Map<?, ?>> arguments, CallMessenger messenger);

    void onMessage(Conversation conversation, String from, String thread, String content);

    void onCallEvent(Conversation conversation, String from, String tag, Map<?, ?> data);

    void onRecordingChanged(boolean recording);
}
