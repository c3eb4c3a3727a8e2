package oracle.live.ui;

import app.call.audio.Localisation;
import app.live.view.AppSettings;
import app.live.view.LiveFragment;
import app.resource.ids.android.values.Strings;
import oracle.live.ui.BaseVideoView.WindowSize;
import oracle.live.ui.CommunicationService.CallState3;

/**
 * Holds a bit set of visible parts: 1 avatar, 2 video panel, 4 audio panel, 8 status text, as read
 * in pushState. While stateFlags is 0 the parts are cleared, and updates go to savedFlags instead
 * so restoreFlags can bring them back. Example: savedFlags 0b0011 and a CONNECTING update give
 * 0b1001, with text on and video off.
 */
public class CallStateController {

    private ControlListener listener;
    private PanelCallback videoListener;

    protected static Localisation localisation = Localisation.getInstance();

    // control variables to toggle with user actions
    private String title;
    private String subtitle;

    /**
     * A value of 1 shows only the avatar at start; reset returns to this value.
     */
    private int stateFlags = 1;
    private int savedFlags = 1;

    //true when call display is hidden, requiring a tap to return
    private boolean hidden = false;

    private void updateAudioFlag(CommunicationService service) {
        CallState3 state = service.getCallState();
        CallState3 prevState = service.getPreviousCallState();
        // && binds tighter than ||. CONNECTED_AUDIO sets the audio bit even with local media,
        // while the other listed states (CONNECTING with an error code above 0 and no enabled
        // remote video, HELD after audio or screen share, screen share) require no local media.
        if (state.equals(CallState3.CONNECTED_AUDIO) ||
                (state.equals(CallState3.CONNECTING) &&
                        service.getErrorCode() > 0 &&
                        (service.getRemoteVideoTrack() == null ||
                                !service.getRemoteVideoTrack().enabled()) ||
                        state.equals(CallState3.HELD) &&
                        prevState.equals(CallState3.CONNECTED_AUDIO)||
                        state.equals(CallState3.CONNECTED_SCREEN_SHARE) ||
                        state.equals(CallState3.HELD) &&
                                prevState.equals(CallState3.CONNECTED_SCREEN_SHARE))&&
                !service.hasLocalMedia()) {
            // Being hidden forces the audio bit off in whichever flag set is active.
            if (stateFlags == 0) {
                if (!hidden) {
                    savedFlags |= 4;
                } else {
                    savedFlags &= ~4;
                }
            } else {
                if (!hidden) {
                    stateFlags |= 4;
                } else {
                    stateFlags &= ~4;
                }
            }
        } else {
            if (stateFlags == 0) {
                savedFlags &= ~4;
            } else {
                stateFlags &= ~4;
            }
        }
    }

    /**
     * Update the status text flag, title and subtitle from the call state.
     * @param service the service providing call state information
     */
    private void updateTextFlag(CommunicationService service) {
        // Only transfer, CONNECTING and DISCONNECTED set the title; other states clear the text
        // bit and keep title and subtitle unchanged.
        CallState3 state = service.getCallState();
        boolean xferring = service.isTransferring();

        // manage title and visibility for transitional states
        if (xferring ||
                state.equals(CallState3.CONNECTING)) {
            // change to show loader string
            if (stateFlags == 0) {
                savedFlags |= 8;
            } else {
                stateFlags |= 8;
            }
            // the label used while transferring
            String label =
                    localisation.getString(Strings.transferringTitle);
            title = !xferring ?
                    AppSettings.messagePair.value : label;
            // Without the short code behaviour the subtitle keeps its previous value.
            if(!LiveFragment.uiOptions.audioHeld) {
                return;
            }
            subtitle = LiveFragment.getDeviceInfo("shortCode");
        } else if (state.equals(CallState3.DISCONNECTED)) {
            if (stateFlags == 0) {
                savedFlags |= 8;
            } else {
                stateFlags |= 8;
            }
            subtitle = null;
            title = AppSettings.messagePair.key;
        } else {
            // turn the text flag off
            if (stateFlags == 0) {
                savedFlags &= ~8;
            } else {
                stateFlags &= ~8;
            }
        }
    }

    private void updateVideoFlag(CommunicationService service) {
        CallState3 state = service.getCallState();
        // Video is off in transitional and preview states; in any other state it follows hidden.
        if ((service.isTransferring() ||
                state.equals(CallState3.CONNECTING) ||
                state.equals(CallState3.DISCONNECTED) ||
                state.equals(CallState3.PREVIEW_VIDEO))) {
            //turn off video container
            if (stateFlags == 0) {
                savedFlags &= ~2;
            } else {
                stateFlags &= ~2;
            }
        } else {
            // turn on video container
            if (stateFlags == 0) {
                if (!hidden) {
                    savedFlags |= 2;
                } else {
                    savedFlags &= ~2;
                }
            } else {
                if (!hidden) {
                    stateFlags |= 2;
                } else {
                    stateFlags &= ~2;
                }
            }
        }
    }

    private void pushTitle() {
        if (listener != null) {
            listener.showStatus((stateFlags & 8) == 8, title, subtitle);
        }
    }

    public void saveAndClear(CommunicationService service) {
        if (service == null) {
            // if the service is invalid, return
            return;
        }
        // Already cleared: savedFlags is left intact, and with a listener set only the avatar is
        // hidden.
        if (stateFlags == 0) {
            if (listener != null) {
                listener.setAvatarVisible(false);
            }
            return;
        }
        CallState3 state = service.getCallState();
        CallState3 prevState = service.getPreviousCallState();
        // && binds tighter here as well: HELD counts only after CONNECTED_AUDIO or SHARE_VIDEO,
        // and CONNECTED_AUDIO only in BIG_WINDOW mode. Local media alone is enough.
        if (state.equals(CallState3.SHARE_VIDEO) ||
                state.equals(CallState3.HELD) &&
                        (prevState.equals(CallState3.CONNECTED_AUDIO) ||
                                prevState.equals(CallState3.SHARE_VIDEO)) ||
                state.equals(CallState3.PREVIEW_VIDEO) ||
                state.equals(CallState3.CONNECTING) ||
                state.equals(CallState3.CONNECTED_AUDIO) &&
                        WindowSize.BIG_WINDOW == service.getSmallWindowMode() ||
                state.equals(CallState3.DISCONNECTED) ||
                service.hasLocalMedia()) {
            // this is the capture state we would like to store
            savedFlags = stateFlags;
            stateFlags = 0;
            notifyListener();
        }
    }

    public void reset() {
        stateFlags = 1;
        savedFlags = 1;
        // Subtitle and hidden are not reset.
        title = AppSettings.messagePair.key;
    }

    public boolean isHidden() {
        return hidden;
    }

    protected void setListener(ControlListener listener) {
        this.listener = listener;
    }

    protected void setVideoListener(PanelCallback listener) {
        this.videoListener = listener;
    }

    protected void applyAudio(CommunicationService service) {
        if (service == null) {
            // if no service, just return
            return;
        }
        // update the audio flag
        updateAudioFlag(service);
        if (listener != null) {
            listener.showAudioPanel((stateFlags & 4) == 4);
        }
    }

    protected void setTitle(String newTitle) {
        title = newTitle;
        pushTitle();
    }

    protected void applyText(CommunicationService service) {
        if (service == null) {
            return;
        }
        updateTextFlag(service);
        pushTitle();
    }

    protected void applyVideo(CommunicationService service) {
        if (service == null) {
            return;
        }
        updateVideoFlag(service);
        if (listener != null) {
            listener.showVideoPanel((stateFlags & 2) == 2);
        }
    }

    /**
     * Brings the status text, audio panel and video panel in line with the service; the status
     * strip calls this after it has shown each new call state.
     */
    public void onServiceAttached(CommunicationService service) {
        applyText(service);
        applyAudio(service);
        applyVideo(service);
    }

    /**
     * Brings the audio and video panels in line with the service when its media change; the
     * status text is left as it is.
     */
    public void refreshStatus(CommunicationService service) {
        applyAudio(service);
        applyVideo(service);
    }

    /**
     * Restores only from the cleared state, so a non-zero stateFlags is kept; listeners are
     * notified either way.
     */
    public void restoreFlags(CommunicationService service) {
        // if there are no flags, restore them
        if (stateFlags == 0) {
            stateFlags = savedFlags;
        }
        // alert the listener to the current state
        notifyListener();
    }

    protected void notifyListener() {
        pushState(false);
    }

    protected void pushState(boolean hide) {
        if (listener != null) {
            // Hiding blanks every part but leaves both flag sets unchanged.
            if (hide) {
                listener.setAvatarVisible(false);
                listener.showVideoPanel(false);
                listener.showAudioPanel(false);
                listener.showStatus(false, title, subtitle);
            } else {
                listener.setAvatarVisible((stateFlags & 1) == 1);
                listener.showVideoPanel((stateFlags & 2) == 2);
                listener.showAudioPanel((stateFlags & 4) == 4);
                listener.showStatus((stateFlags & 8) == 8, title, subtitle);
            }
        }
    }

    protected void applyAll() {
        if (listener == null) return;
        listener.setVideoPanelVisible((stateFlags & 2) == 2);
        listener.setAudioPanelVisible((stateFlags & 4) == 4);
        listener.showStatus((stateFlags & 8) == 8, title, subtitle);
        listener.onHiddenChanged(hidden);
        if(videoListener != null)
            videoListener.setReady((stateFlags & 2) == 2);
    }

    public void toggleHidden(CommunicationService service) {
        // return when there is no service or the listener is not set
        if ((service == null) || (listener == null)) return;
        // videoListener is checked for null, as in applyAll.
        if (!listener.canToggle() || (videoListener != null && !videoListener.isReady())) {
            return;
        }
        hidden = !hidden;
        // Only audio and video are recomputed for the new hidden value; the text bit stays as it
        // was.
        updateAudioFlag(service);
        updateVideoFlag(service);
        applyAll();
    }
}
