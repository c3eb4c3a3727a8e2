/*
 * Callback that receives an event type together with a window manager.
 */
package listener;

import app.live.call.WindowManager2;

import recording.EventType;

public interface StreamEventListener {

    void onStreamEvent(EventType eventType, WindowManager2 windowManager);
}
