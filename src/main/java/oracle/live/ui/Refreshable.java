/*
 * Declares a single refresh callback, which ConnectAvatarController.notifyListeners calls on each
 * registered listener.
 */
package oracle.live.ui;

public interface Refreshable {
    void refresh();
}
