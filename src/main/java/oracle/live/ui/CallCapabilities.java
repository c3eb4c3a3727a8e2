package oracle.live.ui;

/**
 * What the current call may do and show (LiveFragment.uiOptions).
 *
 * <p>ChatUtils.applyBehaviours fills the flags from the server's behaviours, and CallController
 * sets callbacksConfigured from the callback options. The comment at each field gives the
 * behaviour key it holds. The other line's MediaState holds the same values under other names,
 * and the methods below carry its logic.</p>
 */
public class CallCapabilities {
    /**
     * endUserCanAddAudio, endUserCanAddVideo, endUserCanAddScreenShare.
     */
    public boolean audioEnabled, videoEnabled, screenShareEnabled;
    /**
     * associateCanAddAudio, associateCanAddVideo, associateCanAddScreenShare.
     */
    public boolean audioRequested, videoRequested, screenShareRequested;
    /**
     * associateCanRequestEndUserAudio, associateCanRequestEndUserVideo,
     * associateCanRequestEndUserScreenShare.
     */
    public boolean audioLocked, videoLocked, screenShareLocked;
    /**
     * screenShareHeld is preCallIDCheck (identity check before the call), audioOverride is
     * usingExternalAudio and phoneFieldEnabled is allowCallbackAlternateNumber (the callback may go
     * to a number the user types).
     */
    public boolean screenShareHeld, audioOverride, phoneFieldEnabled;
    /**
     * endUserInitialMedia and associateInitialMedia. Both start as AUDIO_ONLY, not NONE.
     */
    public CallMode currentMode = CallMode.AUDIO_ONLY;
    public CallMode requestedMode = CallMode.AUDIO_ONLY;
    /**
     * callbacksAllowed: callback is not "NONE"; callbackOnly: callback is "CALLBACK_ONLY",
     * callbacks are the only way in; callbacksConfigured: the callback options offer callbacks and
     * a number is known (set by CallController, not from the behaviours).
     */
    public boolean callbacksAllowed, callbackOnly, callbacksConfigured;
    /**
     * videoHeld is meetingsEnabled and audioHeld is shortCodeEnabled.
     */
    public boolean videoHeld, audioHeld;
    /**
     * Read by the service and the video views; nothing in the tree sets them yet, so they stay
     * false.
     */
    public boolean dynamicDataEnabled, fixedPosition;
    /**
     * Display flags of the video views (compact layout, hidden or shown buttons). Nothing in the
     * tree sets them yet, so they stay false.
     */
    public boolean compactLayout, hideHeader, hideBadge, hideControlsPanel;
    public boolean hideSpeakerButton, hideLockButton, hideForwardButton, showStarButton;
    public boolean hideFirstActionButton, hideSecondActionButton, hideCamera, hideShare;

    /**
     * Updates the end user's audio flag and, in audio-video mode, the video flag.
     * @param enable new value of the flags
     */
    // Display and flow flags of the call screens and the service.
    public boolean waitForCall, hideAll, hideEndCall, hideActions, simpleMode, releaseOnlyWhileConnecting;
    public boolean showIncompleteVerification, fullScreenShareEnabled, hiddenShareEnabled, transferEnabled;
    public boolean useFrontCamera = true, hideCallerName, optionEnabled, callbackMandatory;
    public boolean testMode, keepScenarios, conversationKeyPresent, pstnVideoAllowed;

    public void setAudioEnabled(boolean enable) {
        // In SCREEN_SHARE, VIDEO_ONLY or NONE mode this changes neither flag.
        if (CallMode.AUDIO_ONLY == currentMode || CallMode.AUDIO_VIDEO == currentMode) {
            audioEnabled = enable;
        }
        if (CallMode.AUDIO_VIDEO == currentMode) {
            videoEnabled = enable;
        }
    }

    /**
     * True when either side may add audio, the associate may ask for it, or either initial mode
     * includes audio.
     */
    public boolean isAudioAllowed() {
        return audioEnabled || audioRequested || audioLocked
                || CallMode.AUDIO_VIDEO == requestedMode || CallMode.AUDIO_ONLY == requestedMode
                || CallMode.AUDIO_VIDEO == currentMode || CallMode.AUDIO_ONLY == currentMode;
    }

    /**
     * True when video may be part of the call at all: either side may add it, the associate may ask
     * for it, or either initial mode includes video. This is the receiving side of the media
     * direction.
     */
    public boolean isVideoAllowed() {
        return videoEnabled || videoRequested || videoLocked
                || CallMode.AUDIO_VIDEO == requestedMode || CallMode.VIDEO_ONLY == requestedMode
                || CallMode.AUDIO_VIDEO == currentMode || CallMode.VIDEO_ONLY == currentMode;
    }

    /**
     * True when the end user may send video: they may add it, the associate may ask for it, or
     * their initial mode includes video.
     */
    public boolean isVideoCapable() {
        return videoEnabled || videoLocked
                || CallMode.AUDIO_VIDEO == currentMode || CallMode.VIDEO_ONLY == currentMode;
    }

    /**
     * True when screen sharing may be part of the call: either side may add it, the associate may
     * ask for it, or either initial mode is SCREEN_SHARE.
     */
    public boolean isScreenShareAllowed() {
        return screenShareEnabled || screenShareRequested || screenShareLocked
                || CallMode.SCREEN_SHARE == requestedMode || CallMode.SCREEN_SHARE == currentMode;
    }
}
