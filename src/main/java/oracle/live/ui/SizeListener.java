/*
 * Public callback that receives a new size as an int.
 */
package oracle.live.ui;

public interface SizeListener {
    void onSizeChanged(int size);
}
