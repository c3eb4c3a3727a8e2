/*
 * Callbacks for layout changes and show, hide and dismiss events of a floating view.
 */
package oracle.live.ui;

interface FloatingStateCallbacks {
    void onLayoutChanged();

    void onHide();

    void onShow();

    void onDismiss2();
}
