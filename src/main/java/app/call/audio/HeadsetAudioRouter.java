/*
 * Chooses where call audio plays (speaker, earpiece, wired headset or Bluetooth headset) and
 * tracks the microphone mute state. Two broadcast receivers and a Bluetooth profile listener,
 * registered in the constructor, feed plug and connection changes into the Bluetooth and wired
 * handlers, which pick a route and notify HeadsetListeners. Every route change goes through
 * applyAudioRoute: it checks the route against a bit mask of routes now available, sets the
 * AudioManager mode and speakerphone, may show a user message, and tells AudioStateListeners the
 * speaker state. Mute changes go through setMuted, which syncs the cached flag with the device and
 * notifies the same listeners. release() undoes the constructor's registrations.
 */
package app.call.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.live.api.CommunicationFragment;
import oracle.live.ui.MediaType;
import oracle.live.ui.MessagePresenter;

import app.res.ids.StringResourceIds;

/**
 * A headset audio router for Bluetooth and wired headset. Manages Bluetooth and other devices profile.
 */
public class HeadsetAudioRouter {

    private static final String TAG = HeadsetAudioRouter.class.getName();

    // audio routes
    private static final int ROUTE_SPEAKER = 1;
    /**
     * Route values are distinct bits, so getRouteMask can OR the available routes together and
     * applyAudioRoute can test one with &.
     */
    private static final int ROUTE_WIRED_HEADSET = 2;
    private static final int ROUTE_EARPIECE = 4;
    private static final int ROUTE_BLUETOOTH = 8;

    /**
     * An interface to receive headset notifications.
     *
     */
    public interface HeadsetListener {

        /**
         * Notify when headset has been connected.
         */
        void onHeadsetConnected();

        /**
         * Notify when headset has been disconnected.
         */
        void onHeadsetDisconnected();
    }

    /**
     * An interface to receive audio notifications
     *
     */
    public interface AudioStateListener {

        /**
         * Notify external listeners that a speaker change has occurred.
         *
         * @param enabled True if speaker is enabled, false otherwise.
         */
        public void onSpeakerChanged(boolean enabled);

        /**
         * Notify external listeners that a mute change has occurred.
         *
         * @param muted True if muted.
         */
        public void onMuteChanged(boolean muted);
    }

    /**
     * Tracks both the Bluetooth and the wired headset; the wired state only ever uses DISCONNECTED
     * and CONNECTED.
     */
    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Shared instance created by getInstance; the field is public and non-final.
     */
    public static HeadsetAudioRouter instance;

    private final BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver();
    private final BroadcastReceiver wiredReceiver = new WiredHeadsetReceiver();

    private AudioManager audioManager;
    /**
     * Proxy from the Bluetooth service. It is null until onServiceConnected, and again after a
     * service disconnect or release, and the Bluetooth checks treat null as no headset.
     */
    private BluetoothHeadset headset;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothProfileListener profileListener = new BluetoothProfileListener();

    private Context context = null;
    // device state
    private ConnectionState bluetoothState = ConnectionState.DISCONNECTED;
    private ConnectionState wiredState = ConnectionState.DISCONNECTED;;
    /**
     * The route starts at speaker, though getInstance switches it to earpiece right after
     * construction.
     */
    private int audioRoute = ROUTE_SPEAKER;
    /**
     * savedMuteState is the device mute flag captured by initMute; muteInitialised says whether
     * that capture is current, and restoreMute clears it.
     */
    private boolean savedMuteState = false;
    private boolean muteInitialised = false;
    /**
     * Route messages are shown only while this is true.
     */
    private boolean voiceCallActive;
    private boolean muted = false;
    private Set<AudioStateListener> stateListeners = new HashSet<AudioStateListener>();

    // headset status listeners
    private List<HeadsetListener> headsetListeners = new ArrayList<HeadsetListener>();
    /**
     * Target for user-facing route messages; while it is null, no message is shown.
     */
    private MessagePresenter uiCallback = null;


    /**
     * Construct a new instance.
     *
     * @param context
     *            An Android context.
     */
    public HeadsetAudioRouter(Context context) {
        this.context = context;
        // These receivers stay registered until release(). AUDIO_STATE_CHANGED is registered too,
        // but the receiver acts only on connection changes.
        IntentFilter updateFilter =
                new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        updateFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, updateFilter);

        IntentFilter wiredFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(wiredReceiver, wiredFilter);

        audioManager = getAudioManager(context);
        // initMute reads the microphone through audioManager, so it runs after audioManager is
        // fetched.
        initMute();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // The proxy arrives later through profileListener; until then headset is null and
            // Bluetooth is not offered as a route.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        } else {
            Log.w(TAG, "Device dose not support Bluetooth devices.");
        }
    }

    /**
     * Lazily creates the shared router from the first caller's context and routes it to earpiece;
     * later calls return the same object and ignore their context. No message is shown then, since
     * voiceCallActive starts false.
     */
    public static HeadsetAudioRouter getInstance(Context context) {
        if (instance == null) {
            instance = new HeadsetAudioRouter(context);
            instance.setAudioRoute(ROUTE_EARPIECE);
        }
        return instance;
    }


    private class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
                // The plug broadcast's "state" extra is 1 for plugged; any other value, including
                // an absent extra (default 0), counts as unplugged.
                wiredState = intent.getIntExtra("state", 0) == 1 ? ConnectionState.CONNECTED
                        : ConnectionState.DISCONNECTED;

                if (wiredState == ConnectionState.CONNECTED) {
                    onWiredHeadsetPlugged();
                } else {
                    onWiredHeadsetUnplugged();
                }
            }
        }
    }

    private class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // A headset proxy alone triggers routing but leaves bluetoothState as it is, so
                // voice recognition starts only once a connection broadcast has set it to
                // CONNECTED.
                headset = (BluetoothHeadset) proxy;
                onBluetoothConnected();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // The null check means a disconnect after release() has cleared the proxy does not
            // trigger another reroute.
            if (profile == BluetoothProfile.HEADSET && headset != null) {
                headset = null;
                onBluetoothDisconnected();
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // EXTRA_STATE arrives boxed, so equals compares it with the autoboxed int
                // constants; CONNECTING only records the state and does not reroute.
                Object state = intent.getExtras().get(BluetoothProfile.EXTRA_STATE);
                if (state.equals(BluetoothProfile.STATE_CONNECTING)) {
                    bluetoothState = ConnectionState.CONNECTING;
                } else if (state.equals(BluetoothProfile.STATE_CONNECTED)) {
                    bluetoothState = ConnectionState.CONNECTED;
                    onBluetoothConnected();
                } else if (state.equals(BluetoothProfile.STATE_DISCONNECTED)) {
                    bluetoothState = ConnectionState.DISCONNECTED;
                    onBluetoothDisconnected();
                }
            }
        }
    }

    protected AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    private void setAudioRoute(int route) {
        applyAudioRoute(route, true);
    }

    private void applyAudioRoute(int route, boolean notify) {
        // Routes outside the availability mask are ignored, and listeners are not told. Example: a
        // plugged wired headset plus a connected Bluetooth device gives a mask of 1|2|8 = 11, so
        // an earpiece request (4) yields 11 & 4 = 0 and is dropped.
        if ((getRouteMask() & route) == 0) {
            return;
        }
        // The loudspeaker message is shown only when switching from earpiece during an active
        // audio or audio/video call with notify true; useSpeaker passes false to stay silent.
        if(ROUTE_SPEAKER == route) {
            setVoiceRecognitionActive(false);
            setSpeakerphone(true);

            if((MediaType.AUDIO_ONLY.equals(CommunicationFragment.callConfig.mediaType) || MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callConfig.mediaType))
                    && voiceCallActive && ROUTE_EARPIECE == audioRoute) {
                MessagePresenter tempCallback = uiCallback;

                if (tempCallback != null && notify) {
                    tempCallback.showMessage(StringResourceIds.application_universal_message_enable_loudspeaker);
                }
            }
            audioRoute = ROUTE_SPEAKER;
        } else if(ROUTE_BLUETOOTH == route) {
            // Voice recognition is started only on entering the Bluetooth route, not when that
            // route is applied again.
            if (hasConnectedHeadset()) {
                setSpeakerphone(false);
                if (ROUTE_BLUETOOTH != audioRoute) {
                    setVoiceRecognitionActive(true);
                }
                audioRoute = ROUTE_BLUETOOTH;
            }
        } else if(ROUTE_EARPIECE == route) {
            setVoiceRecognitionActive(false);
            setSpeakerphone(false);

            // The message depends on the route being left: headset unplugged after wired or
            // Bluetooth, earpiece enabled after speaker.
            if((MediaType.AUDIO_ONLY.equals(CommunicationFragment.callConfig.mediaType) || MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callConfig.mediaType))
                    && voiceCallActive) {
                MessagePresenter tempCallback = uiCallback;

                if (tempCallback != null && notify) {
                    if (ROUTE_WIRED_HEADSET == audioRoute || ROUTE_BLUETOOTH == audioRoute) {
                        uiCallback.showMessage(StringResourceIds.application_universal_message_headset_unplugged);
                    } else if (ROUTE_SPEAKER == audioRoute) {
                        uiCallback.showMessage(StringResourceIds.application_universal_message_earpiece_enable);
                    }
                }
            }
            audioRoute = route;
        } else if(ROUTE_WIRED_HEADSET == route) {
            setVoiceRecognitionActive(false);
            setSpeakerphone(false);

            audioRoute = route;
        }

        // Listeners hear the speaker state after every route request that passed the mask check,
        // even when the route did not change.
        for(AudioStateListener item : stateListeners) {
            item.onSpeakerChanged(isSpeakerOn());
        }
    }

    // starts or stops voice recognition on the first connected Bluetooth headset device
    private boolean setVoiceRecognitionActive(boolean active) {

        // Returns false when there is no proxy, the last broadcast was not CONNECTED, or no device
        // is connected; otherwise it returns the headset's result. Starting voice recognition on a
        // headset also sets up its audio connection.
        boolean success = false;
        if (headset != null && bluetoothState == ConnectionState.CONNECTED) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                if (active) {
                    success = headset.startVoiceRecognition(device);
                } else {
                    success = headset.stopVoiceRecognition(device);
                }
            }
        }
        return success;
    }

    private void setSpeakerphone(boolean on) {
        if (on) {
            // Speaker uses MODE_IN_COMMUNICATION and every other route MODE_IN_CALL; the mode is
            // set before speakerphone is switched.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        audioManager.setSpeakerphoneOn(on);
    }

    private int getRouteMask() {
        int result;
        // Wired headset and earpiece exclude each other: a plugged headset takes earpiece out of
        // the mask.
        if (isWiredHeadsetPlugged()) {
            result = ROUTE_SPEAKER | ROUTE_WIRED_HEADSET;
        } else {
            result = ROUTE_SPEAKER | ROUTE_EARPIECE;
        }
        if (hasConnectedHeadset()) {
            result |= ROUTE_BLUETOOTH;
        }
        return result;
    }

    private boolean hasConnectedHeadset() {
        boolean result = false;
        // Only the presence of a first connected device matters; the device itself is not used.
        if (headset != null) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                result = true;
            }
        }
        return result;
    }

    private boolean isWiredHeadsetPlugged() {
        return wiredState == ConnectionState.CONNECTED;
    }

    /**
     * Set to use speaker.
     */
    public void useSpeaker() {
        // Skipped when already on speaker; notify is false, so no message is shown.
        if(ROUTE_SPEAKER != audioRoute) {
            applyAudioRoute(ROUTE_SPEAKER, false);
        }

    }

    /**
     * Set to not use speaker.
     */
    public void useEarpiece() {
        // A silent switch that has no effect while a wired headset is plugged, since earpiece is
        // then outside the mask.
        if (ROUTE_EARPIECE != audioRoute) {
            applyAudioRoute(ROUTE_EARPIECE, false);
        }
    }

    private void onBluetoothConnected() {
        // A profile or broadcast event without an actually connected device does nothing, so
        // listeners are not told of a connection.
        if (!hasConnectedHeadset()) {
            return;
        }
        // Request Bluetooth to be used for communication
        setAudioRoute(ROUTE_BLUETOOTH);
        for (HeadsetListener l : headsetListeners) {
            l.onHeadsetConnected();
        }
    }

    private void onBluetoothDisconnected() {
        // If another device is still connected, the route stays Bluetooth and listeners hear of a
        // connection, not a loss.
        if (hasConnectedHeadset()) {
            // (headset has connected second device)
            setAudioRoute(ROUTE_BLUETOOTH);
            for (HeadsetListener l : headsetListeners) {
                l.onHeadsetConnected();
            }
        } else {
            // previousRoute lets the check below avoid a second unplugged message, since
            // applyAudioRoute already shows one when moving from Bluetooth to earpiece during an
            // active call. If a wired headset is plugged, earpiece is refused, audioRoute keeps
            // its old value and the message is shown here.
            int previousRoute = audioRoute;
            setAudioRoute(ROUTE_EARPIECE);
            for (HeadsetListener l : headsetListeners) {
                l.onHeadsetDisconnected();
            }
            // Sent here unless applyAudioRoute already told the user the Bluetooth headset went.
            if (MediaType.AUDIO_ONLY.equals(CommunicationFragment.callConfig.mediaType) || MediaType.AUDIO_VIDEO.equals(CommunicationFragment.callConfig.mediaType)) {
                MessagePresenter tempCallback = uiCallback;
                if (tempCallback != null && !(voiceCallActive && ROUTE_BLUETOOTH == previousRoute
                        && ROUTE_EARPIECE == audioRoute)) {
                    tempCallback.showMessage(StringResourceIds.application_universal_message_headset_unplugged);
                }
            }
        }
    }

    private void onWiredHeadsetPlugged() {
        // Request wired headset to be used for communication
        setAudioRoute(ROUTE_WIRED_HEADSET);
        for (HeadsetListener l : headsetListeners) {
            l.onHeadsetConnected();
        }
    }

    private void onWiredHeadsetUnplugged() {
        // A still-connected Bluetooth device takes over; otherwise audio falls back to earpiece,
        // which is back in the mask once the wired headset is out.
        if (hasConnectedHeadset()) {
            // (headset has connected second device)
            setAudioRoute(ROUTE_BLUETOOTH);
            for (HeadsetListener l : headsetListeners) {
                l.onHeadsetConnected();
            }
        } else {
            setAudioRoute(ROUTE_EARPIECE);
            for (HeadsetListener l : headsetListeners) {
                l.onHeadsetDisconnected();
            }
        }
    }

    /**
     * Add a listener to receive headset updates.
     *
     * @param listener
     *            An implementation of HeadsetListener.
     */
    public void addHeadsetListener(HeadsetListener listener) {
        // A list, so adding the same listener twice gives duplicate callbacks, unlike
        // stateListeners, which is a set.
        headsetListeners.add(listener);
    }

    public void removeStateListener(AudioStateListener listener) {
        stateListeners.remove(listener);
    }

    public void setUiCallback(MessagePresenter uiCallback) {
        this.uiCallback = uiCallback;
    }

    public void setVoiceCallActive(boolean b) {
        voiceCallActive = b;
    }

    public void removeHeadsetListener(HeadsetListener listener) {
        headsetListeners.remove(listener);
    }

    public void addStateListener(AudioStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Set mute state for device.
     *
     * @param mute
     *            True if muted, else false.
     */
    public void setMuted(boolean mute) {
        // Writes to the device when the request differs from either the cached flag or the device
        // flag; otherwise the cache is resynced from the device. Listeners are notified in both
        // cases.
        boolean change = true;
        if (mute == this.muted && mute == audioManager.isMicrophoneMute()) {
            change = false;
        }
        if (change) {
            Log.d(TAG, "MUTE: value before set: "
                    + audioManager.isMicrophoneMute());
            audioManager.setMicrophoneMute(mute);
            this.muted = mute;
            Log.d(TAG, "MUTE: value after set: "
                    + audioManager.isMicrophoneMute());
        } else {
            Log.d(TAG, "MUTE: already set to " + mute);
            this.muted = audioManager.isMicrophoneMute();
        }
        notifyMuteChanged();
    }

    /**
     * Restore the previous mute state. Calling this without a previous initMute will result in
     * an unmute.
     */
    public void restoreMute() {
        // Restoring clears muteInitialised, so the next initMute captures the device state afresh.
        if (muteInitialised) {
            Log.d(TAG, "MUTE: clearing to state: "
                    + savedMuteState);

            setMuted(savedMuteState);
            muteInitialised = false;
        } else {
            Log.d(TAG, "MUTE: clearing to un-muted (since no previous state)");
            setMuted(false);
        }
    }

    /**
     * Remember the current device mute state on first call, otherwise re-apply the remembered state.
     */
    public void initMute() {
        Log.d(TAG, "MUTE: initialise");
        if (!muteInitialised) {
            // The cached flag and the saved state both take the device's current mute flag.
            muted = savedMuteState = audioManager.isMicrophoneMute();
            Log.d(TAG, "MUTE: initialised previous state: "
                    + savedMuteState);
            muteInitialised = true;
            notifyMuteChanged();
        } else {
            // Later calls reapply the state saved by the first call.
            setMuted(savedMuteState);
        }
    }

    private void notifyMuteChanged() {
        for (AudioStateListener l : stateListeners) {
            l.onMuteChanged(this.muted);
        }
    }

    /**
     * Is the device muted.
     */
    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return audioRoute == ROUTE_SPEAKER;
    }

    public boolean isEarpieceRoute() {
        // Depends only on attached devices, not on audioRoute, so it can be true while the speaker
        // is in use.
        return (!hasConnectedHeadset() && !isWiredHeadsetPlugged());
    }

    /**
     * Re-apply the cached mute state to the device.
     */
    public void reapplyMute() {
        setMuted(muted);
    }

    /**
     * Toggle speaker state.
     */
    public void toggleSpeaker() {
        // Only flips between speaker and earpiece; on a wired or Bluetooth route it does nothing.
        if(ROUTE_SPEAKER == audioRoute) {
            setAudioRoute(ROUTE_EARPIECE);
        } else if(ROUTE_EARPIECE == audioRoute) {
            setAudioRoute(ROUTE_SPEAKER);
        }
    }

    /**
     * Toggle mute state.
     */
    public void toggleMute() {
        setMuted(!muted);
    }

    public void release() {
        if (context != null) {
            // Both receivers were registered in the constructor; the IllegalArgumentException that
            // unregistering an unknown receiver throws is logged.
            try {
                context.unregisterReceiver(bluetoothReceiver);
                context.unregisterReceiver(wiredReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "UnRegisterAudioDevices falied");
            }
        }
        if (bluetoothAdapter != null && headset != null) {
            setVoiceRecognitionActive(false);
            // headset is cleared before the proxy is closed, so a following onServiceDisconnected
            // sees null and does not reroute.
            BluetoothHeadset proxy = headset;
            headset = null;
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
        }
    }

}
