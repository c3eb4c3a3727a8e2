/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package listener;

public interface EventMarker {
}
