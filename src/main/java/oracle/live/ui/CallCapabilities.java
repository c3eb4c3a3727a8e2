package oracle.live.ui;

/**
 * What the current call may do and show (LiveFragment.uiOptions).
 */
public class CallCapabilities {
}
