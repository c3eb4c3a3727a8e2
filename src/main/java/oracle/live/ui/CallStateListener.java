/*
 * Puts the app's call on hold when the device's own phone line goes off-hook, and takes it off
 * hold when that line returns to idle. It listens for telephony call-state events only while the
 * app call is sharing video, sharing the screen or connected with audio, and stops listening on
 * disconnect. Two flags link the app-state and phone-state callbacks: wasHeld means the app call
 * was already on hold when the phone call began, so it must not be resumed, and resumePending
 * means this listener placed the hold itself. Nothing happens until setCommunicationService
 * supplies a service, and most other callbacks are empty.
 */
package oracle.live.ui;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.webrtc.VideoTrack;

public class CallStateListener extends PhoneStateListener implements CallEventListener2 {
    private TelephonyManager telephonyManager = null;
    private CommunicationService communicationService = null;
    private boolean wasHeld = false;
    private boolean resumePending = false;

    /**
     * Fetched lazily from the service's application context and then cached; returns null while no
     * service is set, so the app-state callback does nothing until then.
     */
    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null && communicationService != null) {
            telephonyManager = (TelephonyManager)communicationService.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    public static CallStateListener create() {
        CallStateListener listener = new CallStateListener();
        return listener;
    }

    @Override
    public void onCallStateChanged(CommunicationService.CallState3 state) {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            switch (state) {
                case DISCONNECTED:
                    wasHeld = false;
                    resumePending = false;
                    // Flags are cleared before unsubscribing, so a later call starts with no hold
                    // owned by this listener.
                    telephonyManager.listen(this, LISTEN_NONE);
                    break;
                case SHARE_VIDEO:
                case CONNECTED_SCREEN_SHARE:
                case CONNECTED_AUDIO:
                    wasHeld = false;
                    // Only wasHeld is cleared here: resumePending survives so that a hold this
                    // listener started can still be undone when the phone line goes idle.
                    telephonyManager.listen(this, LISTEN_CALL_STATE);
                    break;
                // Leaves both flags untouched, because this state is what the idle handler checks
                // before resuming.
                case HELD:
                    break;
                default:
                    wasHeld = false;
            }
        }
    }
    /**
     * An inactive call drops any pending resume but leaves the telephony subscription as it is.
     */
    public void onCallActiveChanged(boolean isActive) {
        if (!isActive) {
            wasHeld = false;
            resumePending = false;
        }
    }
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (communicationService != null) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Trace: app call connected and not held, phone goes off-hook, so
                    // resumePending is false and the state is not HELD, giving wasHeld false; the
                    // call is connected, so toggleHold holds it and resumePending becomes true. If
                    // the user had held the call first, wasHeld is true and nothing toggles. A
                    // repeated OFFHOOK while resumePending is true yields wasHeld false and no
                    // second toggle.
                    wasHeld = !resumePending && communicationService.getCallState() == CommunicationService.CallState3.HELD;
                    if (!resumePending && !wasHeld && communicationService.isConnected()) {
                        communicationService.toggleHold();
                        resumePending = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    {
                        // Resumes only a hold this listener placed, and only if the call is still
                        // HELD and connected, so a call the user resumed or that dropped meanwhile
                        // is not toggled again.
                        if (resumePending && !wasHeld && communicationService.getCallState() == CommunicationService.CallState3.HELD && communicationService.isConnected()) {
                            communicationService.toggleHold();
                        }
                        // Both flags are cleared on idle whether or not a resume happened.
                        wasHeld = false;
                        resumePending = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns null when no service is set.
        return communicationService != null ? communicationService.getApplicationContext() : null;
    }

    @Override
    public void onCallAccepted() {

    }

    public void onCallBusy() {

    }

    /**
     * Clears the hold bookkeeping without touching the service or the telephony subscription.
     */
    public void reset() {
        wasHeld = false;
        resumePending = false;
    }

    public void onCallHeld() {

    }

    public void onCallResumed() {

    }

    @Override
    public void onCallRejected() {

    }

    @Override
    public void onCallStarted() {

    }

    public void onMessage(String s) {

    }

    public void onVisibilityChanged(boolean flag) {

    }

    @Override
    public void onLocalVideoTrackAdded(VideoTrack videoTrack) {

    }

    public void onDrawPath(CommunicationService.DrawPath path) {

    }

    public void onCallButtonsChanged(int i) {

    }

    public void onNotification(String caller, String title, String content) {

    }

    @Override
    public void onScreenShareStateChanged(CommunicationService.ScreenShareState screenShareState) {

    }

    @Override
    public void onCallEnded() {

    }

    public void onScreenShareTrackAdded(VideoTrack videoTrack) {

    }

    public void onRemoteVideoTrackAdded(VideoTrack videoTrack) {

    }

    public void onConnecting() {

    }

    public void onControlsVisibilityChanged(boolean show) {

    }

    public void onRemoteVideoRemoved() {

    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onReconnected() {

    }

    public void onMuted() {

    }

    public void onUnmuted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoStopped() {

    }

    @Override
    public void onScreenShareStarted() {

    }

    @Override
    public void onScreenShareStopped() {

    }

    public void onAnnotationsCleared() {

    }

    @Override
    public void onSessionExpired() {

    }

    public void onTimedOut() {

    }

    @Override
    public void onPermissionDenied() {

    }

    public void onDismissed() {

    }

    @Override
    public void onDurationChanged(long duration) {}

    public void setCommunicationService(CommunicationService communicationService) {
        // Flags reset only when no service was held before; swapping one service for another keeps
        // any pending resume.
        if (this.communicationService == null) {
            wasHeld = false;
            resumePending = false;
        }
        this.communicationService = communicationService;
    }

    /**
     * With the service gone, phone-state events are ignored by the null check in the phone-state
     * handler.
     */
    public void clearCommunicationService() {
        this.communicationService = null;
        wasHeld = false;
        resumePending = false;
    }


}
