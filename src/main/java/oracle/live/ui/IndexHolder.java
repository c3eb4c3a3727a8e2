/*
 * Mutable int holder starting at 0, whose index callers can read and update in place.
 */
package oracle.live.ui;

public class IndexHolder  {

    public int index = 0;
}
