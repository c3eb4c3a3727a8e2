/*
 * Empty marker interface, used as the type of diagnostics settings objects.
 */
package app.callbacks;

public interface ConfigMarker {
}
