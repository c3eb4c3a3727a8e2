/*
 * Receives call-screen events: resolution code shown or hidden, arrangement shown, and associate
 * session available.
 */
package oracle.live.ui;

interface CallEventListener {

  void showResolutionCode();

  void showArrangement();

  void onAssociateSessionAvailable();

  void hideResolutionCode();
}
