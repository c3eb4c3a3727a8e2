// Stand-in for the WebRTC library's class org.webrtc.Camera2Enumerator, written for this project because the native engine cannot be had here; only the members the project calls.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// Two cameras: "0" faces back, "1" faces front.
public class Camera2Enumerator implements CameraEnumerator {
    /**
     * This list is fixed, whereas the library's enumerator reads the camera ids from Android's
     * camera manager through the context. Here the constructor ignores its context.
     */
    private static final String[] NAMES = {"0", "1"};
    private static final int[][] SIZES = {{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}};

    public Camera2Enumerator(Context context) {
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        for (int[] size : SIZES) {
            // The formats come from a fixed table, with the front camera capped at 1280 wide,
            // where the library reads each camera's supported sizes from the device.
            if (isBackFacing(deviceName) || (isFrontFacing(deviceName) && size[0] <= 1280)) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size[0], size[1]));
            }
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName, eventsHandler);
    }

    private final class Capturer extends TimedCapturer implements CameraVideoCapturer {
        private final CameraEventsHandler events;
        private volatile String deviceName;

        Capturer(String deviceName, CameraEventsHandler events) {
            this.deviceName = deviceName;
            this.events = events;
        }

        @Override
        boolean open() {
            boolean known = isFrontFacing(deviceName) || isBackFacing(deviceName);
            if (events != null && known) {
                events.onCameraOpening(deviceName);
            } else if (events != null) {
                events.onCameraError("Unknown camera: " + deviceName);
            }
            return known;
        }

        @Override
        void firstFrameAvailable() {
            if (events != null) {
                events.onFirstFrameAvailable();
            }
        }

        @Override
        void stopped() {
            if (events != null) {
                events.onCameraClosed();
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            String next = null;
            for (String name : NAMES) {
                if (isFrontFacing(name) != isFrontFacing(deviceName)) {
                    next = name;
                }
            }
            String target = next;
            onCaptureThread(() -> {
                if (target == null) {
                    if (handler != null) {
                        handler.onCameraSwitchError("No camera to switch to");
                    }
                    return;
                }
                deviceName = target;
                if (handler != null) {
                    handler.onCameraSwitchDone(isFrontFacing(target));
                }
            });
        }
    }
}
