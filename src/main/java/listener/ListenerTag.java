package listener;

/**
 * Marker interface without members; implementing it changes no behaviour.
 */
public interface ListenerTag {
}
