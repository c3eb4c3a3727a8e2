/*
 * Declares one callback that receives a new state as an int.
 */
package oracle.live.ui;

public interface StatusListener {

    public void onStateChanged(int state);
}
