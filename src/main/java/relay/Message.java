/*
 * Relay message contract with chainable setters, one of four message types, and send. RelayMessage
 * implements the setters by returning itself.
 */
package relay;

import java.util.List;
import java.util.Map;

public interface Message {
    Message setNextMessage(Message next);

    Message setReason(String reason);

    Message addParam(String name, List<Map<?, ?>> value);

    MessageType getType();

    void send();

    enum MessageType {
        REQUEST,
        RESPONSE,
        MESSAGE,
        ERROR
    }
}
