/*
 * Declares callbacks for dismissing, showing a message or error, and setting an integer state.
 */
package oracle.live.ui;

interface StatusCallbacks {
    void onDismiss();
    void showMessage(String str);
    void setState(int state);
    void showError(String str);
}
