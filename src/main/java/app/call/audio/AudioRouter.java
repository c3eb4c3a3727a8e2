/*
 * Tracks wired and Bluetooth headset connections and moves call audio between speaker, earpiece,
 * wired headset and Bluetooth in response. Two broadcast receivers and a Bluetooth profile
 * listener update the shared connection state and call handlers that pick a route. applyMode
 * checks that route against a bit mask of the routes now available, switches the AudioManager and
 * the headset's voice recognition, may send a message id to the StatusListener, and tells the
 * state listeners. Route listeners hear whether a headset route was gained or lost. Microphone
 * mute is tracked alongside, with one saved state that initMuteState records and restoreMute
 * brings back.
 */
package app.call.audio;

import app.live.view.LiveFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.res.ids.StringResourceIds;
import oracle.live.ui.CallMode;
import oracle.live.ui.StatusListener;

/**
 * Handles audio routing between speaker, earpiece, wired and Bluetooth headsets.
 */
public class AudioRouter {
    private static final String TAG = AudioRouter.class.getName();
    // Audio routes; also combined as bits in the mask of available routes.
    private static final int ROUTE_SPEAKER = 1;
    private static final int ROUTE_WIRED_HEADSET = 2;
    private static final int ROUTE_EARPIECE = 4;
    private static final int ROUTE_BLUETOOTH = 8;
    /**
     * Assigned by getInstance; cleared by unregisterReceivers, so a router that no longer hears
     * the headsets is not handed out again.
     */
    public static AudioRouter instance = null;

    /**
     * Told after a headset event: onConnected after a handler routes to Bluetooth or a wired
     * headset, onDisconnected after it asks for the earpiece because no Bluetooth device is left.
     */
    public interface AudioRouteListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * onReadyChanged receives isNormalMode() after each route request that applyMode accepts, true
     * only when the route is now the speaker; onMuteChanged receives the current mute flag after
     * every mute update, whether it changed or not.
     */
    public interface AudioStateListener {
        void onReadyChanged(boolean transition);
        void onMuteChanged(boolean muted);
    }

    /**
     * Bluetooth goes through all three states; the wired headset only ever takes CONNECTED or
     * DISCONNECTED.
     */
    enum HeadsetState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Both receivers are registered in the constructor and unregistered in unregisterReceivers.
     */
    private final BroadcastReceiver connectionReceiver = new BluetoothStateReceiver();
    private final BroadcastReceiver headsetReceiver = new HeadsetPlugReceiver();
    /**
     * Receives the headset profile proxy once getProfileProxy has bound it, and later its loss.
     */
    private ProfileListener profileListener = new ProfileListener();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until onServiceConnected runs, and again after the service disconnects or
     * unregisterReceivers closes it; every Bluetooth check goes through it, so while it is null no
     * Bluetooth route is offered.
     */
    private BluetoothHeadset headset;
    /**
     * Set only from connection broadcasts, not from the profile proxy; setVoiceRecognition acts
     * only while it is CONNECTED.
     */
    private HeadsetState headsetState = HeadsetState.DISCONNECTED;
    /**
     * Set from the plug broadcast before the plug handlers run, so computeModeMask already sees
     * the new state.
     */
    private HeadsetState wiredState = HeadsetState.DISCONNECTED;

    /**
     * Gates the routing messages sent to callback; false until setRouteAutomatically is called.
     */
    private boolean routeAutomatically;
    /**
     * The route last applied, one of the route constants; it starts as speaker, so the first
     * earpiece request from getInstance counts as a move away from the speaker.
     */
    private int audioMode = ROUTE_SPEAKER;
    private AudioManager audioManager;
    private Context context = null;
    /**
     * previousMuteState is the snapshot restoreMute returns to; hasSavedMuteState tells whether
     * that snapshot is still pending.
     */
    private boolean previousMuteState = false;
    private boolean hasSavedMuteState = false;
    private boolean muted = false;
    /**
     * A set, so a state listener added twice is notified once; route listeners are a list, where a
     * listener added twice is told twice and removeAudioListener drops one occurrence.
     */
    private Set<AudioStateListener> stateListeners = new HashSet<>();
    private List<AudioRouteListener> audioListeners = new ArrayList<>();
    /**
     * Told, through onStateChanged, the string resource id of each routing message to show.
     */
    private StatusListener callback = null;

    /**
     * Registers both receivers and reads the mute state, then asks for the headset profile proxy,
     * which arrives later through profileListener; until it arrives no Bluetooth route is
     * available.
     */
    public AudioRouter(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(connectionReceiver, filter);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        audioManager = getAudioManager(context);
        // On a fresh router hasSavedMuteState is false, so this records the system mute as the
        // saved state.
        initMuteState();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Proxy object for interacting with the device's headset profile.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } else {
            Log.w(TAG, "Device dose not support Bluetooth devices.");
        }
    }

    private void requestMode(int mode) {
        applyMode(mode, true);
    }

    /**
     * Switches to requestedMode and then notifies the state listeners. callToMode true lets the
     * route change show a message to the user; false changes the route silently. A route that is
     * not available (Bluetooth with no connected device, or the earpiece while a wired headset is
     * plugged in) is refused: nothing changes and no listener is notified.
     */
    private void applyMode(int requestedMode, boolean callToMode) {
        // Example: a plugged wired headset and a connected Bluetooth device give 1|2|8 = 11; an
        // earpiece request (4) masked with 11 gives 0. Every caller passes a single route
        // constant, so the test checks exactly one bit.
        int availableModes = computeModeMask();
        if ((availableModes & requestedMode) == 0) {
            return;
        }
        // Speaker stops Bluetooth voice recognition and turns the speakerphone on. The loudspeaker
        // message goes out only during an audio-only or audio-video call, with automatic routing
        // on, a callback set, callToMode true and the earpiece as the previous route.
        if (ROUTE_SPEAKER == requestedMode) {
            setVoiceRecognition(false);
            setSpeakerphone(true);
            if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) || CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
                if (routeAutomatically && (ROUTE_EARPIECE == audioMode)) {
                    if (callback != null && callToMode) {
                        callback.onStateChanged(StringResourceIds.application_universal_message_enable_loudspeaker);
                    }
                }
            }
            audioMode = ROUTE_SPEAKER;
        } else if (ROUTE_BLUETOOTH == requestedMode) {
            // Same test the mask used; if it fails here the route is left as it was, but the state
            // listeners below are still told.
            if (isHeadsetConnected()) {
                setSpeakerphone(false);
                // Only when moving onto Bluetooth: the headset service stops voice recognition
                // that is already running when it is asked to start it again.
                if (ROUTE_BLUETOOTH != audioMode) {
                    setVoiceRecognition(true);
                }
                audioMode = ROUTE_BLUETOOTH;
            }
        } else if (ROUTE_EARPIECE == requestedMode) {
            setVoiceRecognition(false);
            setSpeakerphone(false);
            if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) || CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
                if (routeAutomatically && (callback != null)) {
                    // cross check previous mode.
                    if (callToMode) {
                        // Read before audioMode is overwritten below. Coming from a wired or
                        // Bluetooth headset sends the unplugged message, coming from the speaker
                        // sends the earpiece message, and staying on the earpiece sends none.
                        int previousMode = audioMode;
                        if ((ROUTE_WIRED_HEADSET == previousMode) ||
                                (ROUTE_BLUETOOTH == previousMode)) {
                            callback.onStateChanged(StringResourceIds.application_universal_message_headset_unplugged);
                        } else if (ROUTE_SPEAKER == previousMode) {
                            callback.onStateChanged(StringResourceIds.application_universal_message_earpiece_enable);
                        }
                    }
                }
            }
            audioMode = requestedMode;
        } else if (ROUTE_WIRED_HEADSET == requestedMode) {
            // The wired route stops voice recognition and the speakerphone and never sends a
            // message.
            setVoiceRecognition(false);
            setSpeakerphone(false);
            audioMode = requestedMode;
        }

        // Runs for every accepted request, even when the route did not change, such as wired to
        // wired.
        for (AudioStateListener listener : stateListeners) {
            listener.onReadyChanged(isNormalMode());
        }
    }

    /**
     * Acts on the first connected headset device only. Without a proxy, before a CONNECTED
     * broadcast, or with no device listed, it returns false without calling the headset; otherwise
     * it returns the headset's own result.
     */
    private boolean setVoiceRecognition(boolean on) {
        if (headset == null || headsetState != HeadsetState.CONNECTED) {
            return false;
        }
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.size() <= 0) {
            return false;
        }
        BluetoothDevice device = devices.get(0);
        return on ? headset.startVoiceRecognition(device) : headset.stopVoiceRecognition(device);
    }

    private void setSpeakerphone(boolean on) {
        // The speaker uses MODE_IN_COMMUNICATION and every other route uses MODE_IN_CALL; the mode
        // is set before the speakerphone flag.
        audioManager.setMode(on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * The speaker is always available. A plugged wired headset replaces the earpiece, giving 1|2 =
     * 3 instead of 1|4 = 5, and a listed Bluetooth device adds 8.
     */
    private int computeModeMask() {
        int mask = isWiredConnected() ?
                ROUTE_SPEAKER | ROUTE_WIRED_HEADSET : ROUTE_SPEAKER | ROUTE_EARPIECE;
        return isHeadsetConnected() ? mask | ROUTE_BLUETOOTH : mask;
    }

    /**
     * Only the first call builds a router and keeps its context; later calls ignore the context
     * argument. The new router starts on the earpiece, and no message can result because callback
     * is still null and routeAutomatically is false.
     */
    public static AudioRouter getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRouter(context);
            instance.requestMode(ROUTE_EARPIECE);
        }
        return instance;
    }

    /**
     * True when the profile proxy lists at least one connected device; without a proxy it is
     * false.
     */
    private boolean isHeadsetConnected() {
        if (headset != null) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                return true;
            }
        }
        return false;
    }

    private boolean isWiredConnected() {
        return wiredState == HeadsetState.CONNECTED;
    }

    /**
     * Shared by the CONNECTED broadcast and the arrival of the profile proxy. It does nothing
     * unless a device is actually listed, so a broadcast that comes before the proxy leaves the
     * route alone until onServiceConnected repeats the check.
     */
    private void onHeadsetConnected() {
        if (isHeadsetConnected()) {
            requestMode(ROUTE_BLUETOOTH);
            for (AudioRouteListener listener : audioListeners) {
                listener.onConnected();
            }
        }
    }

    /**
     * Another Bluetooth device may still be listed; in that case audio stays on Bluetooth and
     * route listeners hear onConnected.
     */
    private void onHeadsetDisconnected() {
        if (isHeadsetConnected()) {
            requestMode(ROUTE_BLUETOOTH);
            for (AudioRouteListener listener : audioListeners) {
                listener.onConnected();
            }
        } else {
            // Saved so the message below is not sent twice. With automatic routing on, a move from
            // Bluetooth to the earpiece has already sent the unplugged message inside applyMode.
            // With routeAutomatically false, a previous Bluetooth route and the earpiece now, the
            // condition holds and the message is sent here.
            int previousMode = audioMode;
            requestMode(ROUTE_EARPIECE);
            for (AudioRouteListener listener : audioListeners) {
                listener.onDisconnected();
            }
            if (CallMode.AUDIO_ONLY.equals(LiveFragment.uiOptions.currentMode) || CallMode.AUDIO_VIDEO.equals(LiveFragment.uiOptions.currentMode)) {
                if (callback != null && !(routeAutomatically && ROUTE_BLUETOOTH == previousMode
                        && ROUTE_EARPIECE == audioMode)) {
                    callback.onStateChanged(StringResourceIds.application_universal_message_headset_unplugged);
                }
            }
        }
    }

    /**
     * wiredState is already CONNECTED, so the mask includes the wired route and the request is
     * accepted.
     */
    private void onWiredPlugged() {
        requestMode(ROUTE_WIRED_HEADSET);
        for (AudioRouteListener listener : audioListeners) {
            listener.onConnected();
        }
    }

    /**
     * Prefers a still-connected Bluetooth device. Otherwise it falls back to the earpiece, which
     * with automatic routing on sends the unplugged message from applyMode.
     */
    private void onWiredUnplugged() {
        if (isHeadsetConnected()) {
            requestMode(ROUTE_BLUETOOTH);
            for (AudioRouteListener listener : audioListeners) {
                listener.onConnected();
            }
        } else {
            requestMode(ROUTE_EARPIECE);
            for (AudioRouteListener listener : audioListeners) {
                listener.onDisconnected();
            }
        }
    }

    private void notifyMuteListeners() {
        for (AudioStateListener listener : stateListeners) {
            listener.onMuteChanged(this.muted);
        }
    }

    public void addAudioListener(AudioRouteListener listener) {
        audioListeners.add(listener);
    }

    public void addStateListener(AudioStateListener listener) {
        this.stateListeners.add(listener);
    }

    public void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    /**
     * Writes the tracked flag back to the system when the system microphone mute has been changed
     * elsewhere.
     */
    public void reapplyMute() {
        setMuted(this.muted);
    }

    public void setRouteAutomatically(boolean routeAutomatically) {
        this.routeAutomatically = routeAutomatically;
    }

    /**
     * When the flag and the system both already equal mute, nothing is written; otherwise the
     * system mute is set and the flag follows. Listeners are notified in both cases.
     */
    public void setMuted(boolean mute) {
        if ((mute == this.muted)
            && (mute == audioManager.isMicrophoneMute())) {
            Log.d(TAG, "MUTE: already set to " + mute);
            this.muted = audioManager.isMicrophoneMute();
        } else {
            Log.d(TAG, "MUTE: value before set: " + audioManager.isMicrophoneMute());
            audioManager.setMicrophoneMute(mute);
            this.muted = mute;
            Log.d(TAG, "MUTE: value after set: " + audioManager.isMicrophoneMute());
        }
        notifyMuteListeners();
    }

    /**
     * Toggles only between speaker and earpiece; on a wired or Bluetooth route it does nothing. It
     * goes through requestMode, so routing messages may be shown.
     */
    public void switchAudioMode() {
        int oldMode = this.audioMode;
        if (oldMode == ROUTE_SPEAKER) {
            requestMode(ROUTE_EARPIECE);
        } else if (oldMode == ROUTE_EARPIECE) {
            requestMode(ROUTE_SPEAKER);
        }
    }

    public void toggleMute() {
        setMuted(!this.muted);
    }

    /**
     * A repeated call makes unregisterReceiver throw IllegalArgumentException, which is caught and
     * logged; if the first unregister throws, the second receiver is not unregistered.
     */
    public void unregisterReceivers() {
        if (context != null) {
            try {
                context.unregisterReceiver(connectionReceiver);
                context.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "UnRegisterAudioDevices falied");
            }
        }
        if (bluetoothAdapter != null && headset != null) {
            // Needs headset still set, so it has to come before the proxy is dropped.
            setVoiceRecognition(false);
            // Cleared before closing: closing calls onServiceDisconnected at once, which then
            // leaves the route, the listeners and the user's messages alone.
            BluetoothHeadset proxy = headset;
            headset = null;
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        }
        // Another router may have been stored since this one; only this router clears the field.
        if (instance == this) {
            instance = null;
        }
    }

    public void removeAudioListener(AudioRouteListener listener) {
        audioListeners.remove(listener);
    }

    /**
     * Moves the audio to the speaker, silently, unless it is already there.
     */
    public void routeToSpeaker() {
        if (this.audioMode != ROUTE_SPEAKER) {
            // The state listeners are still told of the new route.
            applyMode(ROUTE_SPEAKER, false);
        }
    }

    /**
     * Moves the audio to the earpiece, silently, unless it is already there.
     */
    public void routeToEarpiece() {
        if (this.audioMode != ROUTE_EARPIECE) {
            applyMode(ROUTE_EARPIECE, false);
        }
    }

    public void removeStateListener(AudioStateListener listener) {
        this.stateListeners.remove(listener);
    }

    /**
     * Clearing the flag lets the next initMuteState take a fresh snapshot of the system mute; with
     * no saved state this unmutes.
     */
    public void restoreMute() {
        if (this.hasSavedMuteState) {
            Log.d(TAG, "MUTE: clearing to state: " + this.previousMuteState);
            setMuted(this.previousMuteState);
            this.hasSavedMuteState = false;
        } else {
            Log.d(TAG, "MUTE: clearing to un-muted (since no previous state)");
            setMuted(false);
        }
    }

    /**
     * @param context the context for which this object was constructed
     * @return audio manager based on Context
     */
    protected AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The first call, or the first after restoreMute, records the system mute as both the saved
     * and the current state; later calls reapply the saved state through setMuted.
     */
    public void initMuteState() {
        Log.d(TAG, "MUTE: initialise");
        if (!this.hasSavedMuteState) {
            this.previousMuteState = audioManager.isMicrophoneMute();
            this.muted = this.previousMuteState;
            Log.d(TAG, "MUTE: initialised previous state: " + this.previousMuteState);
            this.hasSavedMuteState = true;
            notifyMuteListeners();
        } else {
            setMuted(previousMuteState);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The speaker counts as the normal route; this is the value state listeners get in
     * onReadyChanged.
     */
    public boolean isNormalMode() {
        return audioMode == ROUTE_SPEAKER;
    }

    public boolean isNoDeviceConnected() {
        return !isHeadsetConnected() && !isWiredConnected();
    }

    /**
     * Called on wired headset (un)plugged
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra reads as 0, and any value other than 1 counts as
                // unplugged.
                wiredState = intent.getIntExtra("state", 0) == 1 ?
                        HeadsetState.CONNECTED : HeadsetState.DISCONNECTED;
                if (wiredState == HeadsetState.CONNECTED) {
                    onWiredPlugged();
                } else {
                    onWiredUnplugged();
                }
            }
        }
    }

    /**
     * Called on Bluetooth headset connection state change.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio state broadcasts also arrive through the shared filter but do nothing here.
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                Bundle bundle = intent.getExtras();
                Object value = bundle.get(BluetoothProfile.EXTRA_STATE);
                // 1, 2 and 0 are BluetoothProfile.STATE_CONNECTING, STATE_CONNECTED and
                // STATE_DISCONNECTED; other values, such as disconnecting, are ignored.
                if (value.equals(1)) {
                    // Connecting only records the state; the route waits for CONNECTED.
                    headsetState = HeadsetState.CONNECTING;
                } else if (value.equals(2)) {
                    headsetState = HeadsetState.CONNECTED;
                    onHeadsetConnected();
                } else if (value.equals(0)) {
                    headsetState = HeadsetState.DISCONNECTED;
                    onHeadsetDisconnected();
                }
            }
        }
    }

    /**
     * Called when the profile on Bluetooth is connected and disconnected.
     */
    private class ProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // If a device is already connected when the proxy arrives, audio moves to
                // Bluetooth at once.
                headset = (BluetoothHeadset) proxy;
                onHeadsetConnected();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET && headset != null) {
                headset = null;
                onHeadsetDisconnected();
            }
        }
    }

}
