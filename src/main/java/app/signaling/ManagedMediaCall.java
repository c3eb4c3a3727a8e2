/*
 * Marker subtype of MediaCall with no added members, returned by createManagedCall.
 */
package app.signaling;

public interface ManagedMediaCall extends MediaCall
{
}
