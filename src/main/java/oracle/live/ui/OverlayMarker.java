/*
 * Package-private marker interface with no methods.
 */
package oracle.live.ui;

interface OverlayMarker {}
