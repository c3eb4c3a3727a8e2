package l.a.a.relay;

import java.util.List;
import java.util.Map;

import app.signaling.CallView;

/**
 * Addresses relay messages by a target controller name or "*", and optionally by a list of
 * endpoints.
 */
public interface Relay {
    String getId();
    String getSource();
    String getTarget();
    String getServiceType();
    List<CallView> getEndpoints();
    Message createError(String error);
    // A convenience method for creating a relay request
    Message createRequest(String action, List<Map<?, ?>> parameters);
    // A convenience method for creating a relay message
    Message createMessage(String messageId);
    // A convenience method for creating a relay response
    Message createResponse(String messageId);

    /**
     * In ReliableRelay, a null return means the message was not sent because the session was not
     * connected.
     */
    Message dispatch(Message message);
}
