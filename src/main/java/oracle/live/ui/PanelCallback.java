/*
 * Contract for reading and setting a single ready flag.
 */
package oracle.live.ui;

public interface PanelCallback {
    boolean isReady();
    void setReady(boolean status);
}
