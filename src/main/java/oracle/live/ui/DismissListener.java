/*
 * Single no-argument callback method for reporting a dismissal.
 */
package oracle.live.ui;

public interface DismissListener
{
    void onDismissed();
}
