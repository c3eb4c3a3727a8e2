/*
 * Contract for an object that can be told to release what it holds.
 */
package oracle.live.ui;

public interface Stoppable {
    void release();
}
