package app.call.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.live.view.LiveFragment;
import app.res.ids.StringResourceIds;
import oracle.live.ui.CallCapabilities;
import oracle.live.ui.CallMode;

/** AudioRouter on Robolectric's AudioManager, headset plug broadcasts and Bluetooth headset. */
@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {

    private Application app;
    private AudioManager audio;
    private BluetoothHeadset headset;
    private AudioRouter router;
    private final List<String> events = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        LiveFragment.uiOptions = new CallCapabilities();
        LiveFragment.uiOptions.currentMode = CallMode.AUDIO_ONLY;
        AudioRouter.instance = null;
        router = AudioRouter.getInstance(app);
        router.setCallback(messages::add);
        router.setRouteAutomatically(true);
        router.addAudioListener(new AudioRouter.AudioRouteListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        router.addStateListener(new AudioRouter.AudioStateListener() {
            @Override
            public void onReadyChanged(boolean speaker) {
                events.add("speaker " + speaker);
            }

            @Override
            public void onMuteChanged(boolean muted) {
                events.add("muted " + muted);
            }
        });
    }

    private void plugWired(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOnSpeaker(boolean speaker) {
        assertEquals(speaker, audio.isSpeakerphoneOn());
        assertEquals(speaker ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(speaker, router.isNormalMode());
    }

    @Test
    public void headsetAndBluetoothChangeTheRoute() {
        // a new router starts on the earpiece
        assertOnSpeaker(false);
        assertTrue(router.isNoDeviceConnected());

        plugWired(1);
        assertOnSpeaker(false);
        assertFalse(router.isNoDeviceConnected());
        // the speaker button toggles speaker and earpiece only: on the wired headset it does nothing
        router.switchAudioMode();
        assertOnSpeaker(false);

        // a Bluetooth headset that connects takes the audio from the wired one
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        bluetooth(BluetoothProfile.STATE_CONNECTED);
        assertOnSpeaker(false);
        // unplugging the wired headset leaves the audio on Bluetooth
        plugWired(0);
        router.switchAudioMode();
        assertOnSpeaker(false);
        assertFalse(router.isNoDeviceConnected());
        // plug, Bluetooth, unplug: each a route that is not the speaker, then a device connected
        assertEquals(List.of("speaker false", "connected", "speaker false", "connected", "speaker false",
                "connected"), events.subList(0, 6));
        assertTrue(messages.isEmpty());

        // Bluetooth gone: back to the earpiece, and the user is told the headset went
        shadowOf(headset).removeDevice(device);
        bluetooth(BluetoothProfile.STATE_DISCONNECTED);
        assertOnSpeaker(false);
        assertTrue(router.isNoDeviceConnected());
        assertEquals("disconnected", events.get(events.size() - 1));
        assertTrue(messages.contains(StringResourceIds.application_universal_message_headset_unplugged));
        // on the earpiece the speaker button works again
        router.switchAudioMode();
        assertOnSpeaker(true);

        // the service lets the router go when it stops; the next call's router hears the headset
        router.unregisterReceivers();
        AudioRouter next = AudioRouter.getInstance(app);
        assertNotSame(router, next);
        plugWired(1);
        assertFalse(next.isNoDeviceConnected());
        assertTrue(router.isNoDeviceConnected());
    }

    @Test
    public void theBluetoothHeadsetsAudioLinkIsOpenedAndKept() {
        plugWired(1);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        bluetooth(BluetoothProfile.STATE_CONNECTED);
        assertTrue(headset.isAudioConnected(device));
        // unplugging the wired headset asks for Bluetooth again: the link already open stays open
        plugWired(0);
        assertTrue(headset.isAudioConnected(device));
    }

    @Test
    public void speakerAndEarpieceGiveTheirRoutes() {
        router.routeToSpeaker();
        assertOnSpeaker(true);
        router.routeToEarpiece();
        assertOnSpeaker(false);
        // routeTo... move the audio silently; the speaker button tells the user
        assertTrue(messages.isEmpty());
        router.switchAudioMode();
        assertOnSpeaker(true);
        router.switchAudioMode();
        assertOnSpeaker(false);
        assertEquals(List.of(StringResourceIds.application_universal_message_enable_loudspeaker,
                StringResourceIds.application_universal_message_earpiece_enable), messages);
    }

    @Test
    public void mutesTheMicrophoneAndRestoresIt() {
        assertFalse(router.isMuted());
        router.toggleMute();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(router.isMuted());
        // a mute changed behind the router's back is put right
        audio.setMicrophoneMute(false);
        router.reapplyMute();
        assertTrue(audio.isMicrophoneMute());
        // the state found when the router was made comes back
        router.restoreMute();
        assertFalse(audio.isMicrophoneMute());
        assertFalse(router.isMuted());
        assertEquals(List.of("muted true", "muted true", "muted false"), events);
    }
}
