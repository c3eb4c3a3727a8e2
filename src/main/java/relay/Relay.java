/*
 * Contract for a relay channel that builds request, response, error and plain messages, sends
 * them, and reports its id, target, type, participants and session id.
 */
package relay;

import java.util.List;
import java.util.Map;

import app.live.call.Window2;

public interface Relay {
    String getId();

    String getTarget();

    Message createError(String id);

    List<Window2> getMessages();

    Message createMessage(String id);

    String getType();

    Message createResponse(String id);

    Message relayParams(String command, List<Map<?,?>> params);

    Message send(Message message);

    String getSessionId();
}
