package oracle.live.ui;

import app.call.audio.LocaleManager;
import app.res.ids.StringResourceIds;
import oracle.live.api.CommunicationFragment;

/**
 * Tracks widget state as bit flags and pushes it to the controller.
 */
public class CallControlState {
    /**
     * Used only to look up localized strings.
     */
    protected static LocaleManager LOG = LocaleManager.getInstance();

    /** Current state bits; 0 while the state is parked in savedFlags. */
    private int flags = 1;
    /** State bits kept while flags is 0. */
    private int savedFlags = 1;
    /** Toggled by toggleFreeze; clears bits 2 and 4 while set. */
    private boolean frozen = false;
    /** Notice title. */
    private String statusTitle;
    /** Notice subtitle. */
    private String statusSubtitle;
    /** Receives the state updates. */
    private SettingsController listener;
    /**
     * Checked for null in pushToListener and toggleFreeze.
     */
    private PanelCallback transferController;

    /**
     * Updates bit 4 based on call state.
     *
     * @param service Service to evaluate.
     */
    private void updateAudioFlag(CommunicationService service) {
        // The call state must be non-null. The pending state is read only when the call state is
        // HELD.
        CommunicationService.CallState2 callState = service.getCallState2();
        CommunicationService.CallState2 pendingState = service.getPendingCallState();
        // Because && binds tighter than ||, this lists qualifying states: connected audio;
        // connecting with callbacks pending and no enabled video track; held heading to audio or
        // screen share; or screen share itself. An active camera session disqualifies all of them.
        if ((callState.equals(CommunicationService.CallState2.CONNECTED_AUDIO) ||
                callState.equals(CommunicationService.CallState2.CONNECTING) && service.getCallbackStackSize() > 0
                        && (service.getVideoTrack() == null || !service.getVideoTrack().enabled()) ||
                callState.equals(CommunicationService.CallState2.HELD) && pendingState.equals(CommunicationService
                        .CallState2.CONNECTED_AUDIO)
                ||
                callState.equals(CommunicationService.CallState2.CONNECTED_SCREEN_SHARE) ||
                callState.equals(CommunicationService.CallState2.HELD) && pendingState.equals(CommunicationService
                        .CallState2.CONNECTED_SCREEN_SHARE)) && !service.hasCameraSession()) {
            // While flags is parked at 0, updates go to savedFlags so restoreFlags brings them
            // back.
            if (flags == 0) {
                // A frozen state forces bit 4 off even when the call qualifies.
                if (!frozen) {
                    savedFlags |= 4;
                } else {
                    savedFlags &= ~4;
                }
            } else {
                if (!frozen) {
                    flags |= 4;
                } else {
                    flags &= ~4;
                }
            }
        } else {
            if (flags == 0) {
                savedFlags &= ~4;
            } else {
                flags &= ~4;
            }
        }
    }

    /**
     * Updates bit 8 and the notice texts from the call state.
     *
     * @param service Service to evaluate.
     */
    private void updateStatusText(CommunicationService service) {
        CommunicationService.CallState2 callState = service.getCallState2();
        boolean responsibleOwner = service.isTransferring();
        if (responsibleOwner
                || callState.equals(CommunicationService.CallState2.CONNECTING)) {
            if (flags == 0) {
                savedFlags |= 8;
            } else {
                flags |= 8;
            }
            String txfrText = LOG.getResourceString(StringResourceIds.application_in_app_transferring_message);
            // Transferring text takes precedence over the connecting title.
            statusTitle = (responsibleOwner ? txfrText : CommunicationFragmentImpl.statusTexts.connectingTitle) ;
            if (CommunicationFragment.options.showShortCode){
                statusSubtitle = CommunicationFragment.attributes.get("shortCode");
            }else {
                // With short codes off, the subtitle keeps whatever value it held before.
                return;
            }
        } else {
            // Disconnected also shows the notice, but with the subtitle cleared.
            if (callState.equals(CommunicationService.CallState2.DISCONNECTED)) {
                if (flags == 0) {
                    savedFlags |= 8;
                } else {
                    flags |= 8;
                }
                statusTitle = CommunicationFragmentImpl.statusTexts.disconnectedTitle;
                statusSubtitle = null;
                return;
            }
            if (flags == 0) {
                savedFlags &= ~8;
            } else {
                flags &= ~8;
            }
        }
    }

    /**
     * Updates bit 2 according to call and freeze state.
     *
     * @param service Service to evaluate.
     */
    private void updateVideoFlag(CommunicationService service) {
        CommunicationService.CallState2 callState = service.getCallState2();
        // Bit 2 stays off while transferring, connecting, disconnected or previewing. Otherwise it
        // is set unless frozen.
        if (service.isTransferring() || callState.equals(CommunicationService.CallState2.CONNECTING)
                || callState.equals(CommunicationService.CallState2.DISCONNECTED)
                || callState.equals(CommunicationService.CallState2.PREVIEW_VIDEO)) {
            if (flags == 0) {
                savedFlags &= ~2;
            } else {
                flags &= ~2;
            }
        } else {
            if (flags == 0) {
                if (!frozen) {
                    savedFlags |= 2;
                } else {
                    savedFlags &= ~2;
                }
            } else {
                if (!frozen) {
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
            }
        }
    }

    /**
     * Resets state flags to their defaults.
     */
    public void reset() {
        // frozen and statusSubtitle are kept, and the listener is not notified.
        flags = 1;
        savedFlags = 1;
        statusTitle = CommunicationFragmentImpl.statusTexts.disconnectedTitle;
    }

    /**
     * Updates the status title and notifies listeners.
     *
     * @param status Status text.
     */
    protected void setStatusTitle(String status) {
        statusTitle = status;
        notifyListener();

    }

    /**
     * Parks the flags in savedFlags and hides the controls when the call enters such a state.
     *
     * @param service Service to evaluate.
     */
    public void onServiceChanged(CommunicationService service) {
        if (service == null) {
            return;
        }
        // A second call while parked stops here, so savedFlags is not overwritten with 0.
        if (flags == 0) {
            if (listener != null) listener.setTransferring(false);
            return;
        }
        CommunicationService.CallState2 callState = service.getCallState2();
        CommunicationService.CallState2 pendingState = service.getPendingCallState();
        // && binds tighter than ||: HELD parks only with pending audio or video share, and
        // connected audio only in the big-window layout. A camera session parks in any state.
        if (callState.equals(CommunicationService.CallState2.SHARE_VIDEO) ||
                callState.equals(CommunicationService.CallState2.HELD) && (pendingState.equals(CommunicationService.CallState2.CONNECTED_AUDIO)
                        || pendingState.equals(CommunicationService.CallState2.SHARE_VIDEO)) ||
                callState.equals(CommunicationService.CallState2.PREVIEW_VIDEO) ||
                callState.equals(CommunicationService.CallState2.CONNECTING) ||
                callState.equals(CommunicationService.CallState2.CONNECTED_AUDIO) &&
                        Layouts.Position.BIG_WINDOW == service.getSmallWindowLayout() ||
                callState.equals(CommunicationService.CallState2.DISCONNECTED) || service.hasCameraSession()) {
            savedFlags = flags;
            flags = 0;
            // Pushes flags 0, so the listener sees every setting off and the notice hidden.
            refreshState();
        }
    }

    /**
     * Sets listener.
     *
     * @param listener Listener instance.
     */
    protected void setListener(SettingsController listener) {
        this.listener = listener;
    }

    /**
     * Sets transferController to drive the local button state
     *
     * @param transferController transferController instance.
     */
    protected void setTransferController(PanelCallback transferController) {
        this.transferController = transferController;
    }

    /**
     * Pushes the flags and the notice texts to the listener.
     *
     * @param inverted True to report everything as off.
     */
    protected void applyState(boolean inverted) {
        boolean isOn;
        if (listener != null) {
            // Reports all off but still passes the current texts.
            if (inverted) {
                listener.setTransferring(false);
                listener.setMuted(false);
                listener.setRecording(false);
                listener.updateNotice(isOn = false, statusTitle, statusSubtitle);
                return;
            }
            listener.setTransferring((flags & 1) == 1);
            listener.setMuted((flags & 2) == 2);
            listener.setRecording((flags & 4) == 4);
            listener.updateNotice((flags & 8) == 8, statusTitle, statusSubtitle);
        }
    }

    /**
     * Updates bit 4 and pushes it to the listener.
     *
     * @param service Service to evaluate.
     */
    protected void updateAudio(CommunicationService service) {
        if (service == null) return;
        updateAudioFlag(service);
        if (listener != null) {
            listener.setRecording((flags & 4) == 4);
        }
    }

    /**
     * Returns the frozen state.
     *
     * @return True if frozen, false otherwise.
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Pushes the current state to the listener.
     */
    protected void refreshState() {
        applyState(false);
    }

    /**
     * Updates the status flags from the service.
     *
     * @param service Service to evaluate.
     */
    protected void updateStatus(CommunicationService service) {
        if (service == null) return;
        updateStatusText(service);
        notifyListener();
    }

    /**
     * Updates bit 2 and notifies the listener.
     *
     * @param service Service to evaluate.
     */
    protected void updateVideo(CommunicationService service) {
        if (service == null) return;
        updateVideoFlag(service);
        if (listener != null) {
            listener.setMuted((flags & 2) == 2);
        }
    }

    /**
     * Notifies the notice listener with current status.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.updateNotice((flags & 8) == 8, statusTitle, statusSubtitle);
        }

    }

    /**
     * Dispatches the stored state to the listener.
     */
    protected void pushToListener() {
        if (listener == null) return;
        // Bits 2 and 4 go to setVideoOn and setHeld here, while applyState routes them to setMuted
        // and setRecording. Bit 1 is not reported here.
        listener.setVideoOn((flags & 2) == 2);
        listener.setHeld((flags & 4) == 4);
        listener.updateNotice((flags & 8) == 8, statusTitle, statusSubtitle);
        // frozen reaches the listener only through setScreenShared.
        listener.setScreenShared(frozen);
        if (transferController != null)
            transferController.setReady((flags & 2) == 2);
    }

    /**
     * Restores parked flags and pushes them to the listener.
     *
     * @param service Service to evaluate.
     */
    public void restoreFlags(CommunicationService service) {
        // Only a parked state is restored; otherwise the current flags are pushed again.
        if (flags == 0) flags = savedFlags;
        refreshState();
    }

    /**
     * Toggles the frozen state and reapplies the flags.
     *
     * @param service Service to evaluate.
     */
    public void toggleFreeze(CommunicationService service) {
        if (service == null || listener == null) return;
        if (!listener.canUseControls() || (transferController != null && !transferController.isReady())) return;
        // Flipped before the bits are recomputed, so bits 2 and 4 reflect the new freeze state.
        frozen = !frozen;
        updateAudioFlag(service);
        updateVideoFlag(service);
        pushToListener();
    }
}
