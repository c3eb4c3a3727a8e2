/*
 * Contract for a chainable relay message: set it up with withError, addPayload or relayTo, then
 * send it.
 */
package l.a.a.relay;

import java.util.List;
import java.util.Map;

public interface Message {
    /**
     * Each name must also exist in ControlHeader.MessageType, since RelayMessage converts by name
     * with valueOf.
     */
    enum MessageType {
        REQUEST,

        RESPONSE,

        MESSAGE,

        ERROR
    }

    MessageType getType();
    Message withError(String msg);
    Message addPayload(String action, List<Map<?, ?>> parameters);
    Message relayTo(Message message);
    void send();
}
