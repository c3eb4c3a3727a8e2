/*
 * Lets a caller register a StatusProvider as the status listener.
 */
package app.live.view;

public interface StatusSource {
    void setStatusListener(StatusProvider listener);
}
