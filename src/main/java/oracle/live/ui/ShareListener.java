/*
 * Receives the close-button clicks that CallOverlay forwards to each registered listener.
 */
package oracle.live.ui;

interface ShareListener {
    void onClick2();
}
