package app.live.call;

import java.util.List;

import listener.StringEventListener;

/**
 * Groups Window2 instances under a title. Conversation.getWindowManager looks managers up by that
 * title.
 */
public interface WindowManager2 {
    List<Window2> getWindows();
    Window2 getWindow(String id);
    String getTitle();

    /**
     * Initialize the string event listener.
     * @param listener instance to set.
     */
    void setPresence(StringEventListener listener);

    /**
     * Retrieves the current string event listener.
     * @return StringEventListener.
     */
    StringEventListener getPresence();

    Conversation getConversation();
}
