/*
 * Callback that FloatingMessagePresenter calls each time its maximize button is clicked.
 */
package oracle.live.ui;

interface MaximizeListener {
    public void onMaximize();
}
