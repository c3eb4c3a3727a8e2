/*
 * Callback that receives a message together with a second string to display.
 */
package oracle.live.ui;

public interface MessageListener {
    void showText(String message, String string);
}
