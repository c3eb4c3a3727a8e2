/*
 * An empty package-private interface that declares no methods or constants.
 */
package oracle.live.ui;

interface CallViewMarker {
}
