/*
 * Callback that receives an event type together with a media view string.
 */
package listener;

import recording.EventType;

public interface StringEventListener {

    void onStringEvent(EventType eventType, String mediaView);
}
